/*
 * Parses an invite reply JSON into status code, invite count, message and invited-to text. Any
 * exception is printed and swallowed. isInit is the only signal that the getters hold parsed
 * values; after a failure they keep 0 or null.
 */
package com.zaldatia.data.beans;

import android.util.Log;

import org.json.JSONObject;

public class InviteResponse {
	public static final String THIS_FILE = "InviteResponse";

	private int mStatusCode;
	private int mInviteCount;
	private String mMessage;
	private String mInvitedTO;
	private boolean isInit = false;

	public InviteResponse(String webResponse) {
		try {
			if (webResponse != null && webResponse.length() > 0) {
				JSONObject jObject = new JSONObject(webResponse);
				mStatusCode = jObject.getInt("statuscode");
				mInviteCount = jObject.getInt("invitecount");
				mMessage = jObject.getString("message");
				mInvitedTO = jObject.getString("invitedto");

				// Set only after all four keys are read. A failure partway leaves isInit false,
				// even though earlier fields may already hold values.
				isInit = true;
			} else {
				Log.e(THIS_FILE, "invalid webResponse response");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getStatusCode() {
		return mStatusCode;
	}

	public int getInviteCount() {
		return mInviteCount;
	}

	public String getInvitedTO() {
		return mInvitedTO;
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isInit() {
		return isInit;
	}
}
