/*
 * Checks a PIN typed by the user with VerifyPinTask, and offers a "Call Me" fallback that starts
 * CallMeForVerificationTask instead. The result is stored in the default SharedPreferences as
 * isVerified, verificationFailed and isNonRegd. Success opens the main screen, failure shows a
 * toast, and the screen finishes either way. A running PIN task outlives configuration changes:
 * onRetainNonConfigurationInstance detaches its listener and onCreate attaches it again. The
 * Logout menu item clears the login flags and returns to LoginSignUp.
 */
package com.zaldatia.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldatia.R;
import com.zaldatia.task.CallMeForVerificationTask;
import com.zaldatia.task.ITaskListener;
import com.zaldatia.task.VerifyPinTask;
import com.zaldatia.utils.PhoenixPreference;
import com.zaldatia.utils.PhoenixUtil;
import com.zaldatia.utils.country.CurrentLocation;

public class PinVerificationScreen extends Activity implements
VerifyPinTask.VerifyPinTaskListener, ITaskListener<Boolean> {

	VerifyPinTask verifyPinTask;
	public static final int DIALOG_CONNECTING = 1;
	public static final int DIALOG_SMS_NOT_RECEIVED = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.pin_verification_screen);
		// A task kept over a configuration change gets this instance as its listener, so its
		// result still reaches the screen.
		verifyPinTask = (VerifyPinTask) getLastNonConfigurationInstance();
		if (verifyPinTask != null) {
			verifyPinTask.setTaksListener(this);
		}		
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// The number shown is the stored userName, or blank if no login has been stored.
		String userName = PreferenceManager.getDefaultSharedPreferences(this)
		.getString("userName", "");

		TextView phoneNumber = (TextView) findViewById(R.id.tvPhoneNumber);
		phoneNumber.setText(userName);
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	public void onVerifyNowClicked(View v) {
		// Taps are ignored while a task runs. An AsyncTask runs only once, so a missing or
		// finished task is replaced by one built from the current PIN text. A pending kept task
		// runs with the PIN it was built with.
		if (verifyPinTask != null && verifyPinTask.getStatus() == AsyncTask.Status.RUNNING) {
			return;
		}
		if (verifyPinTask == null || verifyPinTask.getStatus() == AsyncTask.Status.FINISHED) {
			verifyPinTask = getNewVeirfyPinTask();
		}		
		verifyPinTask.execute(new String[] { "" });
	}

	public void onPreExecute() {
		showDialog(DIALOG_CONNECTING);
	}

	/**
	 * DIALOG_CONNECTING is a progress dialog and DIALOG_SMS_NOT_RECEIVED offers Later or Call Me;
	 * any other id gives null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		Context context = this;

		switch (id) {

		case DIALOG_CONNECTING: {
			dialog = ProgressDialog.show(context, "Connecting",
					"Please Wait...");
			break;
		}

		case DIALOG_SMS_NOT_RECEIVED: {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			dialog = builder.setPositiveButton("Later",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface arg0, int arg1) {
							PinVerificationScreen.this.finish();

						}
					}).setNegativeButton("Call Me",
							new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface arg0, int arg1) {						
							// The country code comes from CurrentLocation's selected country and
							// the user name from the stored user info. The call task is started
							// with no listener and the screen finishes at once, without waiting
							// for it.
							String countryCode = CurrentLocation.getInstance(PinVerificationScreen.this)
							.getSelectedCountry().getCountryCC();

							String imei = ((TelephonyManager) PinVerificationScreen.this
									.getSystemService(Context.TELEPHONY_SERVICE))
									.getDeviceId();
							String url = getString(
									R.string.call_me_for_verification_url,
									getString(R.string.domain));
							String username = PhoenixPreference.getUserInfo(
									PinVerificationScreen.this).getUsername();
							new CallMeForVerificationTask(url, username,
									countryCode, imei, PhoenixUtil.getUserAgent(PinVerificationScreen.this)).execute((Void[]) null);
							PinVerificationScreen.this.finish();
						}
					}).setTitle("SMS not received?")
					.setMessage(
							"If you have not received the SMS, Click Call Me to veriry your account now. Tellcall will call your phone number, when prompted press '1'.")
							.show();
			break;
		}
		default:
			break;
		}

		return dialog;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Clears a connecting dialog that may be left over from before the activity was stopped.
		removeDialog(DIALOG_CONNECTING);
	}

	public void onVerificationResult(boolean result) {

		// The listener and reference are cleared first, so a later rotation does not keep the
		// finished task.
		verifyPinTask.setTaksListener(null);
		verifyPinTask = null;
		removeDialog(DIALOG_CONNECTING);		
		SharedPreferences settings = PreferenceManager
		.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		Log.i("onVerificationResult--------", ">>>>" + result);
		// Success clears the failure and NONREGD flags, sets verified and opens the main screen.
		// Failure shows a toast and sets verificationFailed. Both paths commit and then finish.
		if (result) {
			editor.remove("verificationFailed");
			editor.remove("isNonRegd");
			editor.putBoolean("isVerified", true);
			editor.commit();
			Intent dashBoardIntent = new Intent(this, ZaldatiaMain.class);
			startActivity(dashBoardIntent);			

		} else {
			Toast toast = Toast
			.makeText(this, "Verification Failed", Toast.LENGTH_LONG);
			toast.show();

			editor.putBoolean("verificationFailed", true);
			editor.commit();
		}
		this.finish();
	}

	public Object onRetainNonConfigurationInstance() {
		// Detaching keeps the outgoing instance from getting the result; onCreate attaches the new
		// one.
		if (verifyPinTask != null) {
			verifyPinTask.setTaksListener(null);
		}
		return verifyPinTask;
	}
	
	private VerifyPinTask getNewVeirfyPinTask() {
		// The PIN is read when the task is built, so later edits need a new task.
		EditText txtPin = (EditText) findViewById(R.id.txtPin);
		String message = txtPin.getText().toString();
		return new VerifyPinTask(PinVerificationScreen.this,
				PinVerificationScreen.this, message);
	}

	public void smsNotReceivedClicked(View view) {
		showDialog(DIALOG_SMS_NOT_RECEIVED);

	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 1 is the id matched in onOptionsItemSelected.
		menu.add(0, 1, 0, "Logout");
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case 1: {
			// Logout clears only the logged-in and verified flags, keeping the stored user name
			// and other values. It clears notifications and sends the user back to LoginSignUp.
			SharedPreferences settings = PreferenceManager
			.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor settingsEditor = settings.edit();
			settingsEditor.putBoolean("isLoggedIn",
					false);
			settingsEditor.putBoolean("isVerified",
					false);
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancelAll();
			settingsEditor.commit();
			Intent loginSignUpIntent = new Intent(this, LoginSignUp.class);
			startActivity(loginSignUpIntent);
			this.finish();
			return true;
		}
		}
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Generic task callback: only a true result acts, marking the user verified, clearing NONREGD
	 * and opening the main screen. Otherwise only the progress dialog is removed, and the
	 * exception argument is not used.
	 */
	public void onTaskResult(Boolean result, Exception ex) {
		removeDialog(DIALOG_CONNECTING);
		if (result) {
			SharedPreferences settings = PreferenceManager
			.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor settingEditor = settings.edit();
			settingEditor.putBoolean("isVerified",
					true);
			settingEditor.remove("isNonRegd");
			settingEditor.commit();
			Intent mainIntent = new Intent(PinVerificationScreen.this,
					ZaldatiaMain.class);
			startActivity(mainIntent);			
			PinVerificationScreen.this.finish();
		}

	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// do nothing just to ignore the orientation change
		super.onConfigurationChanged(newConfig);
	}

}
