/*
 * Keeps one lazily created instance that calls SponsorPay advertiser registration only while a
 * preference flag is unset. `saveSuccessOfRegistration` sets that flag, after which `register` no
 * longer calls the SDK.
 */
package com.zaldatia.utils;

import android.content.Context;

import com.sponsorpay.sdk.android.advertiser.SponsorPayAdvertiser;

public class VOPSponsorPay{
	private static VOPSponsorPay vopSponsorPay = null;
	private Context context = null;
	
	private VOPSponsorPay(Context pContext) {
		this.context = pContext;
	}
	
	public static VOPSponsorPay getInstance(Context pContext) {
		// Only the first caller's context is kept; contexts passed on later calls are ignored.
		if(vopSponsorPay == null) {
			vopSponsorPay = new VOPSponsorPay(pContext);
		}
		return vopSponsorPay;
	}
	
	public final void register() {
		if(!PhoenixPreference.isSponserPayRegisteredOnce(context)) {
			SponsorPayAdvertiser.register(context.getApplicationContext());
		}
	}
	
	public void saveSuccessOfRegistration() {
		PhoenixPreference.setSponserPayRegisteredOnce(context, true);
	}
}
