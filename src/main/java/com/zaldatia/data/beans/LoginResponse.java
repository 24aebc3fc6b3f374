/*
 * Parses a login reply JSON into status, user name, user type, invite count, message, and the
 * "homemcc" integer list. Any exception is printed and swallowed. isInit turns true only when
 * every key, including each array element, reads without error.
 */
package com.zaldatia.data.beans;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginResponse {
	public static final String THIS_FILE = "LoginResponse";

	private int mStatusCode;
	private String mUserName;
	private String mUserType;
	private int mInviteCount;
	private String mMessage;
	private ArrayList<Integer> mHomemCC = new ArrayList<Integer>();
	private boolean isInit = false;

	public LoginResponse(String webResponse) {
		try {
			if (webResponse != null && webResponse.length() > 0) {
				JSONObject jObject = new JSONObject(webResponse);
				mStatusCode = jObject.getInt("statuscode");
				mUserName = jObject.getString("username");
				mUserType = jObject.getString("usertype");
				mInviteCount = jObject.getInt("invitecount");
				mMessage = jObject.getString("message");
				JSONArray tempHCCArr = jObject.getJSONArray("homemcc");

				// A non-integer element throws partway through. mHomemCC then keeps the values
				// added so far while isInit stays false.
				for (int i = 0; i < tempHCCArr.length(); i++) {
					mHomemCC.add(tempHCCArr.getInt(i));
				}
				isInit = true;
			} else {
				Log.e(THIS_FILE, "invalid webResponse response");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setDummyResponse() {
		isInit = true;
		mStatusCode = 200;
		mUserName = "920000000001";
		mUserType = "A";
		mInviteCount = 10;
		mMessage = "dummy message";

		mHomemCC.add(410);
		mHomemCC.add(234);
	}

	public boolean isInit() {
		return isInit;
	}

	public int getStatusCode() {
		return mStatusCode;
	}

	public String getUserName() {
		return mUserName;
	}

	public String getUserType() {
		return mUserType;
	}

	public int getInviteCount() {
		return mInviteCount;
	}

	public String getMessage() {
		return mMessage;
	}

	/**
	 * Returns the internal list itself, so a caller's changes to it alter this object.
	 */
	public ArrayList<Integer> getHomemCC() {
		return mHomemCC;
	}

}
