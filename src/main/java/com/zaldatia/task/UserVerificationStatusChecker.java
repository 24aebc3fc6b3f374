package com.zaldatia.task;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.zaldatia.R;
import com.zaldatia.data.beans.UserInfo;
import com.zaldatia.http.PhoenixHttpApi;
import com.zaldatia.log.Logger;
import com.zaldatia.utils.CallUtil;
import com.zaldatia.utils.PhoenixPreference;
import com.zaldatia.utils.PhoenixUtil;

import java.io.IOException;
import java.net.ConnectException;

public class UserVerificationStatusChecker {

	/*
	 * This method executes the URL and checks if user is verified or not.
	 * The response comes back as tokens separated by '|': the first token is
	 * the response code (200 on success), the second one is the status of the user.
	 * Returns the status, or an empty string if it could not be read.
	 */
	public String checkVerificationStatus(Context context){
		
		//get user
		UserInfo uInfo = PhoenixPreference.getUserInfo(context);
		
		//get the url
		String url = context.getString(R.string.user_verification_status_url, context.getString(R.string.domain));
		
		ContentValues params = new ContentValues();
		
		// make request params, sent in a POST body so that the password stays out of the URL
		params.put("uname", uInfo.getUsername());
		params.put("passwd", uInfo.getPassword());
		params.put("imei", CallUtil.getDeviceId());
		
		params.put("osv", Build.VERSION.RELEASE);
		params.put("apv", PhoenixUtil.getAppVersion(context));
		
		String message = "";
		PhoenixHttpApi httpApi = new PhoenixHttpApi();
		try{
			String replyMessage = httpApi.doHttpRequest(httpApi.createHttpPost(url, params));
			
			if (replyMessage != null) {
				String[] tokens = replyMessage.split("\\|");
				if ((tokens.length >= 2) && tokens[0].equals("200")) {
					message = tokens[1];
					if(message.equalsIgnoreCase("VERIFIED")){
						//save the preference that user is verified
						SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean("isVerified", true);
						editor.remove("isNonRegd");
						editor.remove("verificationFailed");
						editor.commit();
					}
				}
			}
		} catch (ConnectException e) {
			Logger.e(e.getMessage(), e);
		} catch (IllegalArgumentException e) {
			Logger.e(e.getMessage(), e);
		} catch (IOException e) {
			Logger.e(e.getMessage(), e);
		}
		return message;		
	}
}
