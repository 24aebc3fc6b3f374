/*
 * Lets a user request a password reset by phone number: onRetrieveClicked checks the input and
 * data connectivity, then starts RetrievePasswordTask. The task shows the connecting dialog, posts
 * the number with device and language details to the reset URL off the UI thread, and toasts the
 * server's message when it returns. A user already marked as logged in in the default shared
 * preferences is sent straight to ZaldatiaMain, and this screen is closed. The task and the dialog
 * are tied together through DIALOG_CONNECTING, which is shown in onPreExecute and removed in
 * onPostExecute.
 */
package com.zaldatia.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zaldatia.http.PhoenixHttpApi;
import com.zaldatia.log.Logger;
import com.zaldatia.utils.AnalyticsUtils;
import com.zaldatia.utils.CallUtil;
import com.zaldatia.utils.NetworkUtils;
import com.zaldatia.utils.PhoenixUtil;
import com.zaldatia.utils.ToastNotificationUtil;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.StringTokenizer;

import org.apache.http.conn.ConnectTimeoutException;

import resource.whitelabel.vender.AppVenderResource;

/**
 * Forgot password screen with a phone number input field.
 * 
 */
public class ForgotPasswordScreen extends Activity {

	private static AnalyticsUtils GAUtils;

	/**
	 * Id passed to showDialog and removeDialog; onCreateDialog builds a dialog only for this id.
	 */
	public static final int DIALOG_CONNECTING = 1;

	EditText usernameTextView;
	Button retrievePassword;

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(AppVenderResource.layout.forgot_password_screen);

		usernameTextView = (EditText) findViewById(AppVenderResource.id.username);

		retrievePassword = (Button) findViewById(AppVenderResource.id.RetrievePassword);

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);

		GAUtils = AnalyticsUtils.getInstance(getApplicationContext());

		// Defaults to false, so a missing preference keeps the user on this screen.
		boolean isLoggedIn = settings.getBoolean("isLoggedIn", false);

		if (isLoggedIn) {
			redirectToDashboard();
		}
	}

	/*
	 * when user clicks Retrieve Password
	 */
	public void onRetrieveClicked(View v) {

		// Only emptiness is checked here; any non-empty text, with or without a leading plus, is
		// sent to the server.
		if (usernameTextView.getText().length() == 0) {
			ToastNotificationUtil.showMessageTost(this, getString(AppVenderResource.string.enter_phone_number));
		} else {

			if (NetworkUtils.isDataPlanAvailable()) {
				new RetrievePasswordTask().execute();
			} else {
				ToastNotificationUtil.showMessageTost(this, getString(AppVenderResource.string.gprs_wifi_not_available));
			}

		}
	}

	/**
	 * Creates the connecting progress dialog.
	 * @param id
	 * @return
	 */
	protected Dialog onCreateDialog(int id) {
		// Any id other than DIALOG_CONNECTING falls through and returns null.
		Dialog dialog = null;
		switch (id) {
		case DIALOG_CONNECTING: {
			dialog = android.app.ProgressDialog.show(this, getString(AppVenderResource.string.connecting),
                    getString(AppVenderResource.string.please_wait));
			break;
		}
		}

		return dialog;
	}

	/**
	 * Task for call background operation(Call server API).
	 */
	public class RetrievePasswordTask extends
			AsyncTask<Void, Void, String/* Sync task return type */> {

		@Override
		protected String doInBackground(Void... arg0) {
			// Starts empty so that a failure which is only logged (connect, argument or other I/O
			// errors) returns an empty string, which onPostExecute reports as a server timeout.
			String response = "";
			String getResetPasswordUrl = getString(AppVenderResource.string.vop_forgot_password_url,
                    getString(AppVenderResource.string.domain));
			// device id
			String imei = CallUtil.getDeviceId();

			ContentValues nameValuePairs = new ContentValues();

			// Phone number
			String phoneNumber = usernameTextView.getText().toString().replaceAll("\\+", "");
            // All plus signs have been stripped, so "+4412345" is sent as "4412345".
            nameValuePairs.put("phoneno", phoneNumber);
			nameValuePairs.put("imei", imei);
			nameValuePairs.put("osv", Build.VERSION.RELEASE); 
			nameValuePairs.put("apv", PhoenixUtil.getAppVersion(ForgotPasswordScreen.this));
			nameValuePairs.put("useragent", PhoenixUtil.getUserAgent(ForgotPasswordScreen.this));
			nameValuePairs.put("multilang", getString(AppVenderResource.string.multilang));
			nameValuePairs.put("language",
					getString(AppVenderResource.string.language));
			PhoenixHttpApi httpClient = new PhoenixHttpApi();
			// ConnectException and both timeout exceptions are IOException subclasses, so they
			// must be caught before the final IOException clause to get their own handling.
			try {
				// Post the reset request and read the http response
				response = httpClient.doHttpRequest(httpClient.createHttpPost(
						getResetPasswordUrl, nameValuePairs));

			} catch (ConnectException ce) {
				Logger.e(ce.getMessage(), ce);// Server not connected
			} catch (IllegalArgumentException iae) {
				Logger.e(iae.getMessage(), iae);
			} catch (ConnectTimeoutException cte) {
				cte.printStackTrace();
				// Timeouts are encoded as "408| message" so that onPostExecute's split on "|"
				// yields the code first and then the text to show.
				response = "408| " + cte.getMessage();

			} catch (SocketTimeoutException ste) {
				ste.printStackTrace();
				response = "408| " + ste.getMessage();

			} catch (IOException ioe) {
				Logger.e(ioe.getMessage(), ioe);
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result/* Sync Task Return Type */) {

			super.onPostExecute(result);
			// Removes rather than dismisses, so the next showDialog call builds a fresh dialog
			// through onCreateDialog.
			removeDialog(DIALOG_CONNECTING);
			// A non-empty response is expected in the form "code|message"; for "408| Read timed
			// out" the tokens are "408" and " Read timed out", and the second one, leading space
			// included, is toasted.
			if (result != null && result.length() > 0) {

				StringTokenizer st = new StringTokenizer(result, "|");
				// callback result identifiers
				if (st.countTokens() > 1) {
					st.nextToken();
					// callback result
					ToastNotificationUtil.showMessageTost(ForgotPasswordScreen.this, st.nextToken());

				}

			} else {
				ToastNotificationUtil.showMessageTost(
						ForgotPasswordScreen.this, ForgotPasswordScreen.this.getString(AppVenderResource.string.server_timed_out));
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(DIALOG_CONNECTING);
		}

	}

	/**
	 * Finishing removes this screen from the back stack, so pressing Back on the dashboard does
	 * not return here.
	 */
	private void redirectToDashboard() {
		Intent intent = new Intent(this, ZaldatiaMain.class);
		startActivity(intent);
		finish();
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}
