/*
 * Collects an email address for a payment account and sends it to the server. The field is
 * prefilled from the first com.google account found, and the address is validated before any
 * request. A valid address starts SaveUserInfoOnServerTask with the stored first and last names. A
 * "200" result moves on to AddCreditScreen, while any other result shows an error alert. The
 * running task is handed to the next instance across configuration changes; its listener is
 * detached in between and reattached in onCreate.
 */
package com.zaldatia.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.zaldatia.R;
import com.zaldatia.log.Logger;
import com.zaldatia.task.SaveUserInfoOnServerTask;
import com.zaldatia.utils.PhoenixUtil;
import com.zaldatia.utils.StringUtils;

public class PaymentAccountSetupScreen extends Activity implements
		SaveUserInfoOnServerTask.SaveUserInfoOnServerTaskListener {

	/**
	 * Dialog ids passed to showDialog and built in onCreateDialog.
	 */
	private static final int ERROR_WRONG_EMAIL_DIALOG = 2;

	private static final int CONNECTING_DIALOG = 1;

	private EditText emailAddress;

	/**
	 * Held across configuration changes through onRetainNonConfigurationInstance; its listener
	 * points at this activity only while attached.
	 */
	private SaveUserInfoOnServerTask saveUserInfoOnServerTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.payment_account_setup);

		emailAddress = (EditText) findViewById(R.id.txtEmailAddress);
		String email = "";

		AccountManager accountManager = (AccountManager) getSystemService(ACCOUNT_SERVICE);
		Account[] list = accountManager.getAccounts();

		// Takes the first account whose type matches com.google, ignoring case; with none, the
		// field keeps its layout text.
		for (Account account : list) {
			if (account.type.equalsIgnoreCase("com.google")) {
				email = account.name;
				break;
			}
		}
		if (!TextUtils.isEmpty(email)) {
			emailAddress.setText(email);
		}

		// Non-null only when a previous instance handed over its task; reattaching the listener
		// lets onResult reach this instance.
		saveUserInfoOnServerTask = (SaveUserInfoOnServerTask) getLastNonConfigurationInstance();
		if (saveUserInfoOnServerTask != null) {
			saveUserInfoOnServerTask.setTaskListener(this);
		}
	}

	public void onSetupNowClicked(View view) {

		String strEmail = emailAddress.getText().toString();

		// An invalid address only shows the error dialog; no task is started.
		if (!StringUtils.isValidEmailAddress(strEmail)) {
			showDialog(ERROR_WRONG_EMAIL_DIALOG);
		} else {

			SharedPreferences sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(this);

			// Names come from the default preferences and default to empty strings when absent.
			String firstName = sharedPreferences.getString("firstName", "");
			String lastName = sharedPreferences.getString("lastName", "");
			String updateUserInfoOnServerUrl = getString(R.string.update_user_info_url,
					getString(R.string.domain));
			String userAgent = PhoenixUtil.getUserAgent(this);

			saveUserInfoOnServerTask = new SaveUserInfoOnServerTask(sharedPreferences,
					updateUserInfoOnServerUrl, firstName, lastName, strEmail, userAgent);

			saveUserInfoOnServerTask.setTaskListener(this);
			saveUserInfoOnServerTask.execute((Void[]) null);
		}
	}

	public void onPreExecute() {
		showDialog(CONNECTING_DIALOG);
	}

	/**
	 * Closes the connecting dialog and detaches the listener first. Failures in either step are
	 * logged and do not stop the result handling. Only the exact string "200" counts as success;
	 * anything else, including null, shows an alert whose OK button closes this screen.
	 */
	public void onResult(String result) {

		try {
			removeDialog(CONNECTING_DIALOG);
			saveUserInfoOnServerTask.setTaskListener(null);
		} catch (Exception e) {
			Logger.e(e.getMessage(), e);
		}

		if ("200".equals(result)) {
			Intent intent = new Intent(this, AddCreditScreen.class);
			startActivity(intent);
			finish();
		} else {
			new AlertDialog.Builder(this).setPositiveButton(getString(R.string.btn_ok),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).setTitle(getString(R.string.error)).setMessage(
					getString(R.string.error_saving_user_info_on_server)).show();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;
		switch (id) {
		case CONNECTING_DIALOG:
			dialog = ProgressDialog.show(PaymentAccountSetupScreen.this, getString(R.string.connecting),
					getString(R.string.please_wait));
			break;
		case ERROR_WRONG_EMAIL_DIALOG:
			dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.error)).setMessage(
					getString(R.string.pleae_enter_valid_email)).setPositiveButton(
					getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int which) {
							// Removing the dialog rather than keeping it lets a later invalid
							// entry build it anew.
							removeDialog(ERROR_WRONG_EMAIL_DIALOG);
						}
					}).show();
			break;
		default:
			break;
		}
		return dialog;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		try {
			removeDialog(CONNECTING_DIALOG);
		} catch (Exception e) {
			Logger.e(e.getMessage(), e);
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		if (saveUserInfoOnServerTask != null) {
			saveUserInfoOnServerTask.setTaskListener(null);
		}
		return saveUserInfoOnServerTask;
	}
}
