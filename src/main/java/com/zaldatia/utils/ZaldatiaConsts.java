/*
 * Shared constants: two bundle keys, the platform's outgoing-call and call-button intent action
 * strings, a custom dial-pad action, and a flag fixed at false.
 */
package com.zaldatia.utils;

public interface ZaldatiaConsts {
	
	public static final String STATE_KEY = "state_key";

	public static final String NAME_KEY = "name_key";
    
    public static final String INTENT_FILTER_NEW_OUTGOING_CALL_STR = "android.intent.action.NEW_OUTGOING_CALL";
    public static final String INTENT_FILTER_CALL_BUTTON_ACTION_STR = "android.intent.action.CALL_BUTTON";
    public static final String INTENT_FILTER_ZALDATIA_ALERNATE_DIALPAD_STR = "android.intent.action.ZALDATIA_ALERNATE_DIALPAD";
    public static final boolean OTHER_APP_PRESENCE_MESSAGE_AVAILABLE = false;

}
