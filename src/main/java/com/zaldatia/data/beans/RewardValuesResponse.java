/*
 * Parses a pipe-separated reward reply into nine strings and stores them under fixed keys in the
 * app's default SharedPreferences. Instances come only from parseFromString, so saveToPreferences
 * always follows a successful parse.
 */
package com.zaldatia.data.beans;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class RewardValuesResponse {

	private String tellAFriendRewardInBigUnits;
	private String fbRewardInBigUnits;
	private String twitterRewardInBigUnits;
	private String tellAFriendInSmallUnits;
	private String earnCreditRewardInSmallUnits;
	private String smallUnitsSymbol;
	private String bigCurrency;
	private String freeMin;
	private String freeSms;

	private RewardValuesResponse() {
	}

	/**
	 * Returns null when the input is null, lacks the "200|" prefix, or splits into fewer than ten
	 * tokens. Token 0 is the status, and tokens 1 to 9 fill the fields in the order below, which
	 * differs from the order of the declarations.
	 */
	public static RewardValuesResponse parseFromString(String responseString) {
		RewardValuesResponse result = null;
		if (responseString != null && responseString.startsWith("200|")) {
			// "[|]" is a regex character class matching a literal pipe. String.split drops
			// trailing empty tokens, so a reply whose last fields are empty can fall under ten
			// tokens and yield null.
			String[] responseTokens = responseString.split("[|]");
			if (responseTokens.length > 9) {
				result = new RewardValuesResponse();
				result.tellAFriendRewardInBigUnits = responseTokens[1];
				result.fbRewardInBigUnits = responseTokens[2];
				result.twitterRewardInBigUnits = responseTokens[3];
				result.bigCurrency = responseTokens[4];
				result.freeMin = responseTokens[5];
				result.freeSms = responseTokens[6];
				result.tellAFriendInSmallUnits = responseTokens[7];
				result.earnCreditRewardInSmallUnits = responseTokens[8];
				result.smallUnitsSymbol = responseTokens[9];
			}
		}
		return result;
	}

	public void saveToPreferences(Context context) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString("tell_friend_reward_key",
				tellAFriendRewardInBigUnits);
		editor.putString("facebook_reward_key", fbRewardInBigUnits);
		editor.putString("twitter_reward_key", twitterRewardInBigUnits);
		editor.putString("big_currency_symbol_key", bigCurrency);
		editor.putString("free_minutes_key", freeMin);
		editor.putString("free_sms_key", freeSms);
		editor.putString("tell_friend_reward_in_small_units",
				tellAFriendInSmallUnits);
		editor.putString("earn_credit_reward_in_small_units_key",
				earnCreditRewardInSmallUnits);
		editor.putString("small_units_symbol_key", smallUnitsSymbol);
		// commit writes synchronously; its boolean result is not checked.
		editor.commit();

	}
}
