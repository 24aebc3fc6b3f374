/*
 * Stand-in for com.sponsorpay.sdk.android.advertiser.SponsorPayAdvertiser of the SponsorPay
 * advertiser SDK, an ad service that cannot be reached here: no network. register(Context)
 * reported the app's installation to the ad service, once per installation. The stand-in keeps
 * what the SDK kept on the device, in its own preferences: that this installation was reported
 * and when (the first call); later calls find it reported and send nothing again.
 */
package com.sponsorpay.sdk.android.advertiser;

import android.content.Context;
import android.content.SharedPreferences;

public class SponsorPayAdvertiser {

	private static final String PREFERENCES_NAME = "SponsorPayAdvertiserState";
	private static final String KEY_INSTALL_REPORTED_AT = "install_reported_at";

	public static void register(Context context) {
		SharedPreferences state = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (!state.contains(KEY_INSTALL_REPORTED_AT)) {
			state.edit().putLong(KEY_INSTALL_REPORTED_AT, System.currentTimeMillis()).commit();
		}
	}
}
