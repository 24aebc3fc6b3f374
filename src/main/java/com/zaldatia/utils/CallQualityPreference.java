/*
 * Stores call-quality feedback on the device between app runs, in two places. The feedback screen
 * number goes in the default shared preferences. The feedback record (call id, start and end
 * signal strength, main feedback id) goes in a separate private file named by
 * CALL_QUALITY_FEEDBACK_KEY. Saving, restoring and clearing the record all act on that same file.
 * Clearing it leaves the screen number untouched.
 */
package com.zaldatia.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zaldatia.data.beans.CallFeedbackRequest;

public class CallQualityPreference {

	/**
	 * Writes synchronously with commit, so the value is on disk before the method returns.
	 */
	public static void setCallQualityFeedbackScreen(Context context,int screen){
		SharedPreferences sharePref = PreferenceManager.getDefaultSharedPreferences(context);
		sharePref.edit().putInt(CallQualityPreferencesKeys.CALL_QUALITY_FEEDBACK_SCREEN, screen).commit();
	}
	
	public static int getCallQualityFeedbackScreen(Context context){
		SharedPreferences sharePref = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns -1 when no screen has ever been stored.
		return sharePref.getInt(CallQualityPreferencesKeys.CALL_QUALITY_FEEDBACK_SCREEN, -1);
	}
	
	public static boolean saveCallQualityFeedback(CallFeedbackRequest callFeedbackRequest,Context context){
		// Opens the dedicated feedback file rather than the default preferences, so clear() can
		// wipe the record without touching other settings.
		SharedPreferences.Editor editor = context.getSharedPreferences(CallQualityPreferencesKeys.CALL_QUALITY_FEEDBACK_KEY, Context.MODE_PRIVATE).edit();
		editor.putString(CallQualityPreferencesKeys.CALL_ID, callFeedbackRequest.getCallId());
		editor.putString(CallQualityPreferencesKeys.START_CALL_SIGNAL_STRENGTH, callFeedbackRequest.getScss());
		editor.putString(CallQualityPreferencesKeys.END_CALL_SIGNAL_STRENGTH, callFeedbackRequest.getEcss());
		editor.putString(CallQualityPreferencesKeys.MAIN_FEEDBACK_ID, callFeedbackRequest.getOf());
		// Returns the commit result, which is false if the write to disk failed.
		return editor.commit();
	}

	/**
	 * Always returns a new object; any field never saved (or wiped by clear) comes back as null.
	 */
	public static CallFeedbackRequest restoreCallQualityFeedback(Context context){
		CallFeedbackRequest callFeedbackRequest = new CallFeedbackRequest(); 
		SharedPreferences pref = context.getSharedPreferences(CallQualityPreferencesKeys.CALL_QUALITY_FEEDBACK_KEY, Context.MODE_PRIVATE);
		callFeedbackRequest.setCallId(pref.getString(CallQualityPreferencesKeys.CALL_ID, null));
		callFeedbackRequest.setScss( pref.getString(CallQualityPreferencesKeys.START_CALL_SIGNAL_STRENGTH, null));
		callFeedbackRequest.setEcss( pref.getString(CallQualityPreferencesKeys.END_CALL_SIGNAL_STRENGTH, null));
		callFeedbackRequest.setOf(pref.getString(CallQualityPreferencesKeys.MAIN_FEEDBACK_ID, null));
		return callFeedbackRequest;
	}
	
	public static void clear(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(CallQualityPreferencesKeys.CALL_QUALITY_FEEDBACK_KEY, Context.MODE_PRIVATE).edit();
		editor.clear();
		editor.commit();
	}
}
