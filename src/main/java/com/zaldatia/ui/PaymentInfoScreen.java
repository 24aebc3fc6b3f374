/*
 * Explains payment setup before an account exists. If an "email" value is already stored in the
 * default preferences, it jumps straight to AddCreditScreen. Otherwise it offers account setup or
 * postponing.
 */
package com.zaldatia.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zaldatia.R;

public class PaymentInfoScreen extends Activity {

	private TextView bullet3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);

		String email = sharedPreferences.getString("email", "");

		// finish does not return from onCreate, so the layout below is still set before the
		// activity closes.
		if (!TextUtils.isEmpty(email)) {
			Intent intent = new Intent(this, AddCreditScreen.class);
			startActivity(intent);
			finish();
		}
		setContentView(R.layout.pre_payment_info);

		bullet3 = (TextView) findViewById(R.id.bullet3Text);

		bullet3.setText(getString(R.string.payment_info_screen_bullet3_text,
				getString(R.string.app_name)));

	}

	/**
	 * Closes the screen without saving anything.
	 */
	public void onDoItLaterClicked(View view) {
		finish();
	}

	/**
	 * Finishes this screen, so Back from account setup does not return here.
	 */
	public void onSetupAccountClicked(View view) {
		Intent intent = new Intent(this, PaymentAccountSetupScreen.class);
		startActivity(intent);
		finish();
	}
}
