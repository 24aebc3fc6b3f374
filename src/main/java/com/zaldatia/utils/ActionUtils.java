/*
 * Holds string constants used as broadcast intent action names, plus one intent extra key, shared
 * across the app. Most actions append a suffix to APP_PACKAGE. The rest are fixed strings
 * beginning with "android.". Because they are static final strings built only from constants, they
 * are compile-time constants, so classes that use them must be rebuilt when one changes.
 */
package com.zaldatia.utils;

public class ActionUtils {

    /**
     * Prefix shared by the app-specific actions below; changing it renames all of them at once.
     */
    public static final String APP_PACKAGE = "com.zaldatia";
    
    public static final String ACTION_MESSAGE_EVENT = APP_PACKAGE + ".ui.chat.message.EVENT";
    public static final String ACTION_INVALID_USER = APP_PACKAGE + ".ui.im.INVALID_USER" ;
    public static final String ACTION_IM_STATE_CHANGED = APP_PACKAGE + ".ui.im.STATE_CHANGED" ;
    public static final String ACTION_NETWORK_STATE_CHANGED = APP_PACKAGE +".ui.network.STATE_CHANGED";
	/**
	 * A fixed string, not built on APP_PACKAGE.
	 */
	public static final String ACTION_SYNC_COMPLETION = "android.intent.action.SYNC_COMPLETION";
	public static final String ACTION_REWARD_VALUES_EVENT = APP_PACKAGE + ".ui.reward.values.EVENT";
	public static final String ACTION_USER_ONLINE_STATUS = APP_PACKAGE +".ui.user.online.status.EVENT";
    public static final String ACTION_CALL_FEEDBACK_OPTION = APP_PACKAGE + ".action.call.FEEDBACK_OPTION";
    public static final String ACTION_FINISH_CALL_SPLASH = APP_PACKAGE + ".CALL_SPLASH";
    public static final String ACTION_SIP_REGISTRATION_COMPLETE = APP_PACKAGE + ".service.SIP_REGISTRATION_COMPLETE";
    public static final String ACTION_CALL_PROGRESS = APP_PACKAGE + ".action.CALL_PROGRESS";
    public static final String ACTION_CALL_OPTIONS=APP_PACKAGE + ".action.OUTGOING_CALL_OPTIONS";
    public static final String ACTION_VERIFICATION_ON_CALL=APP_PACKAGE + ".action.VERIFICATION_ON_OUTGOING_CALL";
    public static final String ACTION_FINISH_SELF = APP_PACKAGE +".ui.screen.FINISH_EVENT";
    public static final String ACTION_ZRTP_SHOW_SAS = APP_PACKAGE + ".service.SHOW_SAS";
    
    public static final String ACTION_SIP_REGISTRATION_CHANGED = APP_PACKAGE+".service.REGISTRATION_CHANGED";
    public static final String ACTION_SIP_ACCOUNT_ACTIVE_CHANGED = APP_PACKAGE+".service.ACCOUNT_ACTIVE_CHANGED";
    public static final String ACTION_SIP_MEDIA_CHANGED = APP_PACKAGE+".service.MEDIA_CHANGED";
	/**
	 * Key for an intent extra, not an action name, so no prefix is added.
	 */
	public static final String EXTRA_SIP_ACCOUNT_REGISTRATION_STATUS = "sipAccountRegistrationStatus";

	public static final String ACTION_SIP_CAN_BE_STOPPED = APP_PACKAGE + ".service.ACTION_SIP_CAN_BE_STOPPED";


	/**
	 * These three hold platform broadcast action strings; ACTION_WIFI_STATE holds the
	 * connectivity-change action.
	 */
	public static final String ACTION_SCREEN_ON = "android.intent.action.SCREEN_ON";
	public static final String ACTION_SCREEN_OFF = "android.intent.action.SCREEN_OFF";
	public static final String ACTION_WIFI_STATE = "android.net.conn.CONNECTIVITY_CHANGE";

	 public static final String ACTION_PHOENIX_INSTALLED = APP_PACKAGE + ".ui.action.PHOENIX_INSTALLED";
}
