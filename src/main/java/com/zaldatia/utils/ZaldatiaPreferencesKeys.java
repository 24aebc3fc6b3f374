/*
 * Names the shared-preference keys the app stores its settings under. Covering login,
 * verification, user profile, call signal data, contact syncing, country data, currency and
 * rewards, feedback options, push registration and invite counts. The string values, not the
 * constant names, are what is written to storage, so a constant can be renamed freely, but
 * changing a value leaves any previously saved entry unreadable under the new key.
 */
package com.zaldatia.utils;

public interface ZaldatiaPreferencesKeys {	
	
	public static final String USER_NAME = "userName";
	public static final String PASSWORD = "password";
	public static final String REGION_KEY_NAME = "RegionName";
	/**
	 * Stores the home country's mobile country code, the same kind of value
	 * `CountryListParser.getCountry` looks countries up by.
	 */
	public static final String HOME_COUNTRY_COUNTRY_MCC_KEY_NAME = "home_country_country_mcc_key_name";
	public static final String APP_FIRST_TIME = "isFirstTime";
	public static final String IS_LOGGED_IN = "isLoggedIn";
	public static final String VERIFICATION_FAILED = "verificationFailed";
	public static final String IS_VERIFIED = "isVerified";

	public static final String FIRST_NAME = "firstName";
	public static final String LAST_NAME = "lastName";
	public static final String EMAIL = "email";
	public static final String CALL_ID = "call_id";

	public static final String START_CALL_SIGNAL_STRENGTH = "start_call_signal_strength";
	public static final String END_CALL_SIGNAL_STRENGTH = "end_call_signal_strength";
	public static final String USER_NAME_COUNTRY_CODE = "user_name_country_code";
	public static final String USER_NAME_WITHOUT_COUNTRY_CODE = "user_name_without_country_code";
	public static final String IS_NATIVE_DIALER_AVAIABLE = "is_native_dialer_available";
	public static final String IS_SETTINGS_WIFI_POPUP_SHOWN = "is_settings_wifi_popup_shown";
	/**
	 * The constant name and its stored string differ ("told" versus "asked"); the stored string is
	 * what must stay unchanged.
	 */
	public static final String HAS_ALREADY_TOLD_ABOUT_USE_WIFI_ON_ROAMING = "has_already_asked_about_use_wifi_on_roaming";
	public static final String USER_ACCOUNT_TYPE = "user_account_type";
	/**
	 * The stored value is spelled "on_of" and must keep that exact spelling to find existing data.
	 */
	public static final String ZALDATIA_ON_OFF_KEY = "zaldatia_on_of_key";
	public static final String LAST_DIALED_NUMBER = "last_dialed_number";
	public static final String CONTACTS_CONFIGURED = "contacts_configured";	
	public static final String CONTACT_SYNCING = "contact_syncing";
	public static final String CONTACT_HASH_MAP = "contact_hash_map";
	public static final String SHOULD_SIP_BE_ENABLED_BASED_ON_HARDWARE_SEPCS = "should_sip_be_enabled_based_on_hardware_sepcs";
	public static final String COUNTRY_NAME = "countryName";
	public static final String SHOULD_POST_CONTACTS = "shouldPostContacts";
	/**
	 * The constant name says expiry while the stored key says update time stamp; both refer to the
	 * same single entry.
	 */
	public static final String COUNTRY_LIST_EXPIRY_TIME_STAMP = "country_list_update_time_stamp";
	public static final String SMALL_UNITS_SYMBOL_KEY = "small_units_symbol_key";
	/**
	 * Written without modifiers, yet as an interface field it is still implicitly public, static
	 * and final like the rest.
	 */
	String BIG_CURRRENCY_SYMBOL = "big_currency_symbol_key";
	public static final String FREE_MINUTES_KEY = "free_minutes_key" ;
	public static final String FREE_SMS_KEY = "free_sms_key" ;
	public static final String TELL_FRIEND_REWARD_IN_SMALL_UNITS = "tell_friend_reward_in_small_units";
	public static final String EARN_CREDIT_REWARD_IN_SMALL_UNITS_KEY = "earn_credit_reward_in_small_units_key";

	/**
	 * The stored key string is used exactly as spelled here; correcting it would lose an already
	 * saved token.
	 */
	public static final String TWITTER_AUTH_TOKEN = "tiwitter_auth_token";
    
	public static final String MAIN_FEEDBACK_ID = "main_feedback_id";
	public static final String CHECKED_OPTIONS = "checked_options";
	public static final String UNCHECKED_OPTIONS = "unchecked_options";
	public static final String CONTACTS_SYNCHED_PREF_KEY_NAME = "contacts_synched_pref_key_name";
	public static final String TOTAL_CONTACT = "total_contact";
	
	public static final String BUILD_VERSION_NUMBER = "build_version_number";
	public static final String C2DM_REGISTERED = "c2dm_registered";
	/**
	 * Unlike most keys here, the stored string does not mirror the constant name.
	 */
	public static final String C2DM_REGISTRATION_ID = "dm_registration";
	public static final String USER_TYPE = "user_type";
	public static final String IS_CONTACT_SYNCED = "is_contact_synced";
	public static final String GA_FIRST_LAUNCH_PREF = "ga_first_launch_key";
	public static final String TWITTER_REWARD_KEY = "twitter_reward_key";
	public static final String FACEBOOK_REWARD_KEY = "facebook_reward_key";
	public static final String TELL_FRIEND_REWARD_KEY = "tell_friend_reward_key";
	public static final String IS_NON_REGD = "isNonRegd";
	public static final String NEW_CONTACT_ADDED = "new_contact_added";
	public static final String IS_SPONSER_PAY_REGISTERED_ONCE = "is_sponser_pay_registered_once";
	public static final String REMAINING_INVITE_COUNT = "remaining_invite_count";
	
}
