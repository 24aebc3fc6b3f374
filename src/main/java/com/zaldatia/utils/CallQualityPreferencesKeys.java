/*
 * Holds the string names shared by the call-quality preference code: one preferences file name
 * plus the keys used inside it.
 */
package com.zaldatia.utils;

public class CallQualityPreferencesKeys {
	/**
	 * Used as the name of a SharedPreferences file, not as a key inside one.
	 */
	public static final String CALL_QUALITY_FEEDBACK_KEY="call_quality_feedback";
	public static final String CALL_ID="call_id";
	public static final String START_CALL_SIGNAL_STRENGTH="start_call_signal_strength";
	public static final String END_CALL_SIGNAL_STRENGTH="end_call_signal_strength";
	public static final String MAIN_FEEDBACK_ID="main_feedback_id";
	public static final String CALL_FEEDBACK_USER_RESPONSE="call_feedback_user_response";
	public static final String UNCHECKED_OPTIONS= "unchecked_options";
	public static final String CHECKED_OPTIONS= "checked_options";
	
	/**
	 * Stored in the default shared preferences, not in the feedback file above.
	 */
	public static final String CALL_QUALITY_FEEDBACK_SCREEN="call_quality_feedback_screen";
}
