/*
 * Routes a dialed number by first stripping one international prefix (00, + or 011) and then the
 * selected country's code; if what remains is no longer than the country's minimum length, it
 * places an ordinary call. Otherwise CallUtil supplies a routing decision and call type, and the
 * activity forwards to ContactInfoScreen when the user is logged out, when the service is off, or
 * when the call is not routable, and to CallSplashScreen when it is routable. Every path through
 * onCreate ends in finish(), so the activity only hands the number on.
 */
package com.zaldatia.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.zaldatia.Zaldatia;
import com.zaldatia.data.beans.country.Country;
import com.zaldatia.utils.AnalyticsUtils;
import com.zaldatia.utils.CallUtil;
import com.zaldatia.utils.PhoenixPreference;
import com.zaldatia.utils.PhoenixUtil;
import com.zaldatia.utils.country.CurrentLocation;

public class PromptOnCallActivity extends Activity {

	private String phoneNumber;
	private Zaldatia zaldatia;
	CallUtil.RoutingDecision routingDecision;
	/**
	 * Short-number threshold taken from the selected country in onCreate; it stays 0 when no
	 * country is selected, which skips the short-number check.
	 */
	int minLength = 0;
	final int DEFAULT_EMERGENCY_LENGTH = 4;
	
	private String callRate;
	int callType = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		zaldatia = (Zaldatia) getApplicationContext();
		phoneNumber = getPhoneNumber();
		if (phoneNumber == null) {
			finish();
			return;
		}

		CurrentLocation currentLocation = CurrentLocation.getInstance(zaldatia);
		if (currentLocation != null && currentLocation.getSelectedCountry() != null) {
			minLength = currentLocation.getSelectedMinLength();
			// A missing or non-positive country minimum falls back to 4.
			if (minLength <= 0) minLength = DEFAULT_EMERGENCY_LENGTH;
			Country country = currentLocation.getSelectedCountry();
	
			// Get country code
			String cc = "";
			if (country != null) {
				if (country.getCountryCC() != null) {
					cc = country.getCountryCC();
				}
			}
	
			String actualPhoneNumber = phoneNumber;
			
			// Only the first matching prefix is removed, e.g. "+44123" becomes "44123", and "00"
			// and "011" cannot both match.
			if(actualPhoneNumber.startsWith("00")){
				actualPhoneNumber = actualPhoneNumber.substring(2);
			}else if (actualPhoneNumber.startsWith("+")) {
				actualPhoneNumber = actualPhoneNumber.substring(1);
			} else if (actualPhoneNumber.startsWith("011")) {
				actualPhoneNumber = actualPhoneNumber.substring(3);
			}
	
			// If we know the country code, and the phone number starts with it we could probably assume it's international
			if (cc.length() > 0 && actualPhoneNumber.startsWith(cc) && actualPhoneNumber.length() > cc.length()) {
				actualPhoneNumber = actualPhoneNumber.substring(cc.length());
			}
	
			// see if it's an operator call
			if (actualPhoneNumber.length() <= minLength) {
				// The stripped form replaces phoneNumber because fireNormalCallIntent builds its
				// tel: URI from this field.
				phoneNumber = actualPhoneNumber;
				AnalyticsUtils.getInstance(getApplicationContext()).trackEvent("NonVMCall", "OperatorRouted", phoneNumber, 0);
				fireNormalCallIntent();
				finish();
				return;
			}
		}
		CallUtil callUtil = new CallUtil(zaldatia, phoneNumber);
		routingDecision = callUtil.shouldZaldatiaRout();
		// The call type is computed from the international form, whether the call came from the
		// app, and routability, which counts as false when no decision was returned.
		callType = callUtil.calculateCallType(zaldatia, callUtil.getDialedNumberInInternationalFormat(), zaldatia.isCallFromApp(), routingDecision != null && routingDecision.isRoutable());
		
		if (!PhoenixPreference.isLoggedIn(this) || !PhoenixPreference.isZaldatiaServiceOn(this)) {
			Intent contactInfoIntent = new Intent();
			contactInfoIntent.setClass(PromptOnCallActivity.this, ContactInfoScreen.class);
			contactInfoIntent.putExtra(Intent.EXTRA_PHONE_NUMBER, phoneNumber);
			contactInfoIntent.putExtra("should_zaldatia_routing_decision", routingDecision);
			contactInfoIntent.putExtra("call_type", callType);
			startActivity(contactInfoIntent);
			finish();

		} else {
			if (PhoenixPreference.isZaldatiaServiceOn(this)) {

				if (routingDecision.isRoutable()) {
					Intent callSplash = new Intent();
					callSplash.setClass(PromptOnCallActivity.this, CallSplashScreen.class);
					// The splash screen receives the international form rather than the raw
					// number, and rate, currency and call_state are copied from the launching
					// intent, with call_state defaulting to false.
					callSplash.putExtra(Intent.EXTRA_PHONE_NUMBER, callUtil.getDialedNumberInInternationalFormat());
					callSplash.putExtra("should_zaldatia_routing_decision", routingDecision);
					callSplash.putExtra("call_type", callType);
					callSplash.putExtra("call_rate", getIntent().getStringExtra("call_rate"));
					callSplash.putExtra("currency_symbol", getIntent().getStringExtra("currency_symbol"));
					callSplash.putExtra("call_state", getIntent().getBooleanExtra("call_state", false));
					AnalyticsUtils.getInstance(getApplicationContext()).trackEvent("VMCall", "Routed", "AutoDecision", 0);
					startActivity(callSplash);
					finish();
					return;
				} else {
					Intent contactInfoIntent = new Intent();
					contactInfoIntent.setClass(PromptOnCallActivity.this, ContactInfoScreen.class);
					contactInfoIntent.putExtra(Intent.EXTRA_PHONE_NUMBER, phoneNumber);
					routingDecision.setRoutable(routingDecision.isRoutable());
					contactInfoIntent.putExtra("should_zaldatia_routing_decision", routingDecision);
					startActivity(contactInfoIntent);
				}
			}
			finish();
		}
	}

	/**
	 * Sets the application's capture-call flag to false, then dials the current phoneNumber with
	 * ACTION_CALL in a new task, because the caller finishes right after starting it.
	 */
	public void fireNormalCallIntent() {
		zaldatia.setCaptureCall(false);
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
		+ phoneNumber));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		startActivity(intent);
	}

	/**
	 * Reads the intent data first and falls back to the EXTRA_PHONE_NUMBER extra only when that is
	 * null or empty. It returns null when neither source has a number, and onCreate then finishes
	 * without doing anything.
	 */
	private String getPhoneNumber() {
		String pn = PhoenixUtil.getPhoneNumberFromIntentData(this, getIntent(), false);
		if (TextUtils.isEmpty(pn)) {
			pn = getPhoneNumberFromExtras();
		}
		return pn;
	};

	private String getPhoneNumberFromExtras() {
		String phoneNumber = null;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			phoneNumber = extras.getString(Intent.EXTRA_PHONE_NUMBER);
		}
		return phoneNumber;
	}
}
