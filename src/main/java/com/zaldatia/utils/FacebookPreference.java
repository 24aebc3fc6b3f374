package com.zaldatia.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.facebook.android.Facebook;

/**
 * Keeps the Facebook session (access token and its expiry) in the default preferences, so a later
 * screen can post without signing in again.
 */
public class FacebookPreference {
	private static final String ACCESS_TOKEN = "facebook_access_token";
	private static final String ACCESS_EXPIRES = "facebook_access_expires";

	/**
	 * Stores the session's token and expiry; a null session clears them (logout). Returns whether
	 * the preferences were written.
	 */
	public static boolean saveFacebookAccessToken(Facebook session, Context context) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		if (session == null) {
			editor.remove(ACCESS_TOKEN);
			editor.remove(ACCESS_EXPIRES);
		} else {
			editor.putString(ACCESS_TOKEN, session.getAccessToken());
			editor.putLong(ACCESS_EXPIRES, session.getAccessExpires());
		}
		return editor.commit();
	}

	/**
	 * Puts the stored token and expiry into the session; returns whether the session is valid.
	 */
	public static boolean restoreFacebookAccessToken(Facebook session, Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		session.setAccessToken(settings.getString(ACCESS_TOKEN, null));
		session.setAccessExpires(settings.getLong(ACCESS_EXPIRES, 0));
		return session.isSessionValid();
	}
}
