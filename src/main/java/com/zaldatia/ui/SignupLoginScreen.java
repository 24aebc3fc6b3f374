/*
 * Takes a phone number and either signs the user up by requesting a password in the background, or
 * logs in by forwarding the number to the code-entry screen together with any call or SMS context
 * from the launching intent. On create the field is prefilled from the stored "userName"
 * preference. If no name is stored and the user profile lists at least one possible phone number,
 * an email fetcher task starts instead, and its result fills the field unless signup was already
 * pressed. During the password request this activity's onPreExecute shows the connecting dialog,
 * and onTaskResult dismisses it and matches the reply against server code strings. A success with
 * a new number wipes the previous user's local data before saving the number and moving on.
 */
package com.zaldatia.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zaldatia.Zaldatia;
import com.zaldatia.listeners.IDialogManagerListener;
import com.zaldatia.log.Logger;
import com.zaldatia.service.ServiceFactory;
import com.zaldatia.syncadapter.ContactsManager;
import com.zaldatia.task.EmailFetcherTask;
import com.zaldatia.task.ITaskListener;
import com.zaldatia.task.RequestPasswordTask;
import com.zaldatia.utils.AccountUtils;
import com.zaldatia.utils.CallUtil;
import com.zaldatia.utils.NetworkUtils;
import com.zaldatia.utils.PhoenixPreference;
import com.zaldatia.utils.PhoenixUtil;
import com.zaldatia.utils.ToastNotificationUtil;
import com.zaldatia.utils.country.CountryCodesUtil;
import com.zaldatia.utils.devicespecs.HardwareSpecsUtil;

import resource.whitelabel.vender.AppVenderResource;

/**
 * This screen is for user 1) Signup and 2) Login
 */
public class SignupLoginScreen extends Activity implements IDialogManagerListener, ITaskListener<String>
{

	private EditText loginNumber;
	public static final int DIALOG_CONNECTING = 1;
	/**
	 * Id of the hardware-check dialog, shown and dismissed through the IDialogManagerListener
	 * callbacks; it differs from DIALOG_CONNECTING so onCreateDialog can build the right dialog.
	 */
	private static final int PROGRESS_DIALOG_HARDWARE_CHECK = 100001;
	private Zaldatia zaldatia;
	/**
	 * Preference key marking that a password was requested for the stored number
	 */
	public static final String IS_PASSWORD_REQUESTED = "is_password_requested";


	/**
	 * These four fields and callType are copied from the launching intent's extras in
	 * onLoginClicked and passed on unchanged to EnterCodeScreen; without extras they keep their
	 * defaults.
	 */
	private CallUtil.RoutingDecision shouldZaldatiaRout = null;
	private boolean loginToCall = false;
	private boolean loginToSms = false;
	public String number;
	private SharedPreferences settings;
	public CallUtil callUtil;
	/**
	 * Set by a signup click and read by MyTaskListener, so a fetcher result that arrives late no
	 * longer overwrites the field.
	 */
	private boolean logedIn = false;
	private String numberToCall = "";

	private int callType;
	private String myNumber = "";
	private MyTaskListener listener;
	private EmailFetcherTask task;
	/**
	 * Filled from CountryCodesUtil in MyTaskListener; while it stays empty, no local leading zero
	 * is replaced by a country prefix.
	 */
	private String countryCode = "";

	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		setContentView(AppVenderResource.layout.signup_login_screen);

		loginNumber = (EditText) findViewById(AppVenderResource.id.login_number);
		zaldatia = (Zaldatia) getApplicationContext();
		settings = PreferenceManager.getDefaultSharedPreferences(this);

		if (settings != null)
		{
			String username = settings.getString("userName", "");
			// A stored number always wins; the fetcher only runs when nothing is stored.
			if (!username.equalsIgnoreCase(""))
			{
				loginNumber.setText(username);
			}
			else
			{

				// The fetcher starts only when the profile offers at least one number; its result
				// arrives in MyTaskListener, not in this activity's onTaskResult.
				if (AccountUtils.getUserProfile(this).possiblePhoneNumbers().size() >= 1)
				{
					listener = new MyTaskListener();
					task = new EmailFetcherTask(listener, this);
					task.execute();
				}

			}
		}

		TextView terms = (TextView) findViewById(AppVenderResource.id.terms);
		terms.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The terms URL is built by formatting the domain string into the terms URL
				// template.
				Uri uri = Uri.parse(getString(AppVenderResource.string.terms_conditions_url, getString(AppVenderResource.string.domain)));
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(i);
			}
		});

	}

	public void onSignupClicked(View v)
	{
		// This is set before the empty check, so even a signup attempt with an empty field stops
		// later fetcher results from filling it.
		logedIn = true;
		if (loginNumber.getText().length() == 0)
		{
			ToastNotificationUtil.showMessageTost(this, getString(AppVenderResource.string.enter_phone_number));
		}
		else
		{
			if (NetworkUtils.isDataPlanAvailable())
			{
				String url = getString(AppVenderResource.string.signup_url, getString(AppVenderResource.string.domain));
				String userId = loginNumber.getText().toString();
				String isFlash = getResources().getString(AppVenderResource.string.is_flash);
				String deviceId = CallUtil.getDeviceId();
				String deviceOs = Build.VERSION.RELEASE;
				String appVersion = PhoenixUtil.getAppVersion(this);
				String loc = PhoenixUtil.getLanguageCode(this);
				// The activity is handed to the task as its ITaskListener<String>, so its
				// onPreExecute shows DIALOG_CONNECTING and its onTaskResult handles the reply.
				new RequestPasswordTask(this, url, userId, isFlash, deviceId, deviceOs, appVersion, loc, this).execute();
			}
			else
			{
				ToastNotificationUtil.showMessageTost(this, getString(AppVenderResource.string.gprs_wifi_not_available));
			}
		}
	}

	public void onLoginClicked(View v)
	{
		if (loginNumber.getText().length() == 0)
		{
			ToastNotificationUtil.showMessageTost(this, getString(AppVenderResource.string.enter_phone_number));
		}
		else
		{
			// Extras are optional; when they are absent the routing fields keep their defaults or
			// the values from an earlier click.
			final Bundle bundleFromContactInfo = getIntent().getExtras();
			if (bundleFromContactInfo != null)
			{
				loginToCall = bundleFromContactInfo.getBoolean("login_to_call_key");
				loginToSms = bundleFromContactInfo.getBoolean(PromptonSMSActivity.LOGIN_TO_SMS);
				shouldZaldatiaRout = (CallUtil.RoutingDecision) bundleFromContactInfo
						.getSerializable("should_zaldatia_routing_decision");
				numberToCall = bundleFromContactInfo.getString("android.intent.extra.PHONE_NUMBER");
				callType = bundleFromContactInfo.getInt("call_type");
			}

			Intent enterCodeIntent = new Intent(this, EnterCodeScreen.class);
			enterCodeIntent.putExtra("user_phone_number", loginNumber.getText().toString());
			enterCodeIntent.putExtra("is_login_root", true);

			enterCodeIntent.putExtra("login_to_call_key", loginToCall);
			enterCodeIntent.putExtra(PromptonSMSActivity.LOGIN_TO_SMS, loginToSms);
			enterCodeIntent.putExtra("should_zaldatia_routing_decision", shouldZaldatiaRout);
			enterCodeIntent.putExtra("android.intent.extra.PHONE_NUMBER", numberToCall);
			enterCodeIntent.putExtra("call_type", callType);
			startActivity(enterCodeIntent);
		}
	}

	@Override
	public void onTaskResult(String response, Exception exception)
	{
		try
		{
			// A failure while removing the connecting dialog is only logged, so the reply is still
			// handled.
			removeDialog(DIALOG_CONNECTING);
		}
		catch (Exception exp)
		{
			Logger.e(exp.getMessage(), exp);
		}
		Logger.i("here in ontask result ---" + response);
		if (response != null)
		{

			// Codes are matched by substring containment and checked in this order, with the first
			// match winning, so a reply that contains several code strings takes the earliest
			// branch.
			if (response.contains(getString(AppVenderResource.string.srvr_code_ok)))
			{
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor settingEditor = settings.edit();
				String username = settings.getString("userName", "");
				// Example: stored "123" and entered "456" wipes names, email, call and message
				// history, the last dialed number and the sync flag, and updates the profile
				// contact expiry. Entering "123" again keeps all of it.
				if (!username.equals(loginNumber.getText().toString()))
				{

					settingEditor.remove("firstName");
					settingEditor.remove("lastName");
					settingEditor.remove("email");
					ServiceFactory.getInstance().getLogContentService().deleteCallHistory(this);
					ServiceFactory.getInstance().getMessageContentService().deleteMessageHistory(this);
					PhoenixPreference.removeLastDialedNumber(SignupLoginScreen.this);
					settingEditor
							.putBoolean(getString(AppVenderResource.string.sync_performed_pref_key), false);
					String profileRawContactMimeType = getResources().getString(AppVenderResource.string.zaldatia_profile_mime_type);
					ContactsManager.updateExpiryTime(getContentResolver(), profileRawContactMimeType);

				}
				// Saving the number here makes the next onCreate prefill it; commit writes
				// synchronously before the next screen starts.
				settingEditor.putString("userName", loginNumber.getText().toString());
				settingEditor.putBoolean(IS_PASSWORD_REQUESTED, true);
				settingEditor.commit();

				Intent crewPage = new Intent(this, DigitSplash.class);
				crewPage.putExtra("user_phone_number", loginNumber.getText().toString());
				startActivity(crewPage);
				// Finishing removes this screen from the back stack after a successful request.
				finish();
			}
			else if (response.contains(getString(AppVenderResource.string.srvr_code_already_exisits)))
			{
				ToastNotificationUtil.showMessageTost(SignupLoginScreen.this, getString(AppVenderResource.string.user_alreay_exists));
			}
			else if (response.contains(getString(AppVenderResource.string.srvr_code_invalid_user))
					|| response.contains(getString(AppVenderResource.string.srvr_code_invalid_invitee)))
			{
				ToastNotificationUtil.showMessageTost(SignupLoginScreen.this, getString(AppVenderResource.string.invalid_user));
			}
			else if (response.contains(getString(AppVenderResource.string.connection_time_out)))
			{
				ToastNotificationUtil.showMessageTost(SignupLoginScreen.this, getString(AppVenderResource.string.connection_time_out));
			}
			else
			{
				ToastNotificationUtil.showMessageTost(SignupLoginScreen.this, getString(AppVenderResource.string.unable_to_process_request));
			}

		}
		else
		{
			// A null reply, with or without an exception, is reported as a server timeout.
			ToastNotificationUtil.showMessageTost(SignupLoginScreen.this, getString(AppVenderResource.string.server_timed_out));
		}

	}

	@Override
	public void showProgressDialog()
	{
		try
		{
			// This is a managed dialog, so the actual ProgressDialog is built in onCreateDialog.
			showDialog(PROGRESS_DIALOG_HARDWARE_CHECK);
		}
		catch (Exception e)
		{
			Logger.e(e.getMessage(), e);

		}

	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		ProgressDialog dialog;
		switch (id)
		{
			case DIALOG_CONNECTING:

				dialog = ProgressDialog.show(SignupLoginScreen.this, getString(AppVenderResource.string.connecting),
						getString(AppVenderResource.string.please_wait));

				break;
			case PROGRESS_DIALOG_HARDWARE_CHECK:

				// Indeterminate and not cancelable, so the user cannot dismiss the hardware check.
				dialog = ProgressDialog.show(SignupLoginScreen.this, "", getString(AppVenderResource.string.checking_hardware_message), true, false);
				break;

			default:
				// Unknown ids return null, so no dialog is shown for them.
				dialog = null;
		}
		return dialog;
	}

	@Override
	public void closeDialog()
	{
		try
		{
			// dismissDialog throws if this dialog was never shown; the exception is caught and
			// logged.
			dismissDialog(PROGRESS_DIALOG_HARDWARE_CHECK);
		}
		catch (Exception e)
		{
			Logger.e(e.getMessage(), e);

		}

	}

	@Override
	protected void onPause()
	{
		try
		{
			// Dismissing before pausing keeps the hardware-check dialog from lingering across the
			// pause.
			closeDialog();
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}

		super.onPause();
	}

	@Override
	protected void onResume()
	{
		// The hardware-check singleton is initialised only while the stored SIP decision is
		// STATE_INVALID, which avoids repeating the check on every resume.
		if (PhoenixPreference.shouldSipBeEnabledBasedOnHardwareSepcs(this) == HardwareSpecsUtil.ShouldEnableSip.STATE_INVALID)
		{
			HardwareSpecsUtil.initSingletonInstance(SignupLoginScreen.this);
		}

		super.onResume();
	}

	@Override
	public void onPreExecute()
	{
		showDialog(DIALOG_CONNECTING);
	}

	/**
	 * Receives the email fetcher's result and normalises it into an international number for the
	 * field.
	 */
	protected class MyTaskListener implements ITaskListener<String>
	{

		@Override
		public void onPreExecute()
		{

		}

		@Override
		public void onTaskResult(String result, Exception e)
		{
			if (!logedIn)
			{
				if (result != null && !result.equalsIgnoreCase(""))
				{
					String myNumber = result;
					if (!myNumber.equalsIgnoreCase(""))
					{
						// A null country code leaves countryCode at its previous value, initially
						// "".
						if (CountryCodesUtil.getInstance(SignupLoginScreen.this).getCurrentCC() != null)
						{
							countryCode = CountryCodesUtil.getInstance(SignupLoginScreen.this).getCurrentCC();
						}

						Log.v("countrycode", "" + countryCode);

						// Example: "+44-20-1234" becomes "44-20-1234", and "0044..." becomes
						// "44..."; each is shown after PhoenixUtil.excludeDashesFromNumber.
						if (myNumber.startsWith("00"))
						{
							myNumber = myNumber.substring(2);
							loginNumber.setText(PhoenixUtil.excludeDashesFromNumber(myNumber));

						}
						else
						{
							if (myNumber.startsWith("+"))
							{
								myNumber = myNumber.substring(1);
								loginNumber.setText(PhoenixUtil.excludeDashesFromNumber(myNumber));
							}

						}
						// Example: "020-1234" with countryCode "44" becomes "4420-1234" before
						// display. A number with no "00", "+" or leading zero never reaches the
						// field.
						if (!countryCode.equalsIgnoreCase(""))
						{
							if (myNumber.startsWith("0"))
							{
								myNumber = myNumber.substring(1);
								myNumber = countryCode + myNumber;
								loginNumber.setText(PhoenixUtil.excludeDashesFromNumber(myNumber));
							}
						}

					}

				}
			}
		}

	}

}
