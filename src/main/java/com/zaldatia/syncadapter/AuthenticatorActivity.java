package com.zaldatia.syncadapter;

import android.accounts.AccountAuthenticatorActivity;
import android.os.Bundle;
import android.view.View;

import com.zaldatia.R;

/**
 * Shown when an account of the app's type is added before the user has signed in to the app: it
 * says so and opens the app, where signing in adds the account.
 */
public class AuthenticatorActivity extends AccountAuthenticatorActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.syncadapter_login);
	}

	public void onLoginClicked(View view) {
		startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
		finish();
	}
}
