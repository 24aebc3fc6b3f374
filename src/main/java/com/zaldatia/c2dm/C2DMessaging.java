package com.zaldatia.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.zaldatia.utils.ZaldatiaPreferencesKeys;

import resource.whitelabel.vender.AppVenderResource;

/**
 * Registration for push messages (C2DM). register and unregister ask Google's push service, which
 * answers with a REGISTRATION broadcast to C2DMBroadcastReceiver; C2dmService then stores the
 * registration id here once the app server has taken it. The id and the retry back-off are kept in
 * the default preferences.
 */
public class C2DMessaging {
	private static final String REQUEST_REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTER";
	private static final String REQUEST_UNREGISTRATION_INTENT = "com.google.android.c2dm.intent.UNREGISTER";
	private static final String GSF_PACKAGE = "com.google.android.gsf";
	private static final String EXTRA_SENDER = "sender";
	private static final String EXTRA_APPLICATION_PENDING_INTENT = "app";
	private static final String BACKOFF = "c2dm_backoff";
	// C2dmService starts the back-off again at this value after a registration id arrives.
	private static final long DEFAULT_BACKOFF = 4000L;

	/**
	 * Asks the push service for a registration id for the sender c2dm_sender_id.
	 */
	public static void register(Context context) {
		Intent registrationIntent = new Intent(REQUEST_REGISTRATION_INTENT);
		registrationIntent.setPackage(GSF_PACKAGE);
		registrationIntent.putExtra(EXTRA_APPLICATION_PENDING_INTENT,
				PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		registrationIntent.putExtra(EXTRA_SENDER, context.getString(AppVenderResource.string.c2dm_sender_id));
		context.startService(registrationIntent);
	}

	/**
	 * Asks the push service to drop this app's registration; its answer is a REGISTRATION
	 * broadcast with "unregistered".
	 */
	public static void unregister(Context context) {
		Intent unregIntent = new Intent(REQUEST_UNREGISTRATION_INTENT);
		unregIntent.setPackage(GSF_PACKAGE);
		unregIntent.putExtra(EXTRA_APPLICATION_PENDING_INTENT,
				PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		context.startService(unregIntent);
	}

	/**
	 * True when a registration id is stored, which C2dmService does only after the app server
	 * accepted it.
	 */
	public static boolean isC2dmRegistered(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return !TextUtils.isEmpty(prefs.getString(ZaldatiaPreferencesKeys.C2DM_REGISTRATION_ID, ""));
	}

	public static void setRegistrationId(Context context, String registrationId) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putString(ZaldatiaPreferencesKeys.C2DM_REGISTRATION_ID, registrationId).commit();
	}

	public static void clearRegistrationId(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().remove(ZaldatiaPreferencesKeys.C2DM_REGISTRATION_ID).commit();
	}

	/**
	 * Milliseconds to wait before the next registration retry.
	 */
	public static long getBackoff(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getLong(BACKOFF, DEFAULT_BACKOFF);
	}

	public static void setBackoff(Context context, long backoff) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putLong(BACKOFF, backoff).commit();
	}
}
