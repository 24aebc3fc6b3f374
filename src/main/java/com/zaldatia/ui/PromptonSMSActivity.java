/*
 * Takes the number from the launching intent's data, or from its EXTRA_PHONE_NUMBER extra, and
 * builds a CallUtil routing decision for it. It then hands off by login state as the class comment
 * describes, and the SMS text field is never filled.
 */
package com.zaldatia.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.zaldatia.Zaldatia;
import com.zaldatia.utils.CallUtil;
import com.zaldatia.utils.PhoenixPreference;
import com.zaldatia.utils.PhoenixUtil;
import com.zaldatia.utils.Utils;

/**
 * Relay for SMS. A logged-out user goes to sign-up/login; otherwise ZaldatiaMain gets the number. It
 * finishes on both paths.
 */
public class PromptonSMSActivity extends Activity {

	private String phoneNumber;
	private String messageText;
	private Zaldatia zaldatia;
	CallUtil.RoutingDecision routingDecision;

	public static String LOGIN_TO_SMS = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		zaldatia = (Zaldatia) getApplicationContext();
		phoneNumber = getPhoneNumber();

		CallUtil callUtil = new CallUtil(zaldatia, phoneNumber);

		routingDecision = callUtil.shouldZaldatiaRout();

		if (!PhoenixPreference.isLoggedIn(this) ) {
			Intent contactInfoIntent = new Intent(this,SignupLoginScreen.class);
			contactInfoIntent.putExtra(LOGIN_TO_SMS, true);
			startActivity(contactInfoIntent);
			
			finish();

		} else {
			Intent contactInfoIntent = new Intent();
			contactInfoIntent.setClass(PromptonSMSActivity.this, ZaldatiaMain.class);
			// The number is passed on as read, so it is null when neither the intent data nor the
			// extras held one.
			contactInfoIntent.putExtra(Utils.phoneNumber, phoneNumber);
			startActivity(contactInfoIntent);

			finish();
		}
	}

	/**
	 * The lookup order is intent data, then the EXTRA_PHONE_NUMBER extra, and the result is null
	 * when the intent carries no extras.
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
