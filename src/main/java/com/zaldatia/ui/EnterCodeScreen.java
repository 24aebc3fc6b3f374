/*
 * Runs the login step where the user enters a code that was sent by SMS. onCreate reads the
 * caller's extras, wires the password field and starts listening for incoming SMS, whose body can
 * fill the field automatically. onGoClicked sends the username and code through
 * CheckUserVerificationStatusTask, and LoginResponseListener handles the reply. On success it
 * saves the login to the default SharedPreferences and clears the previous user's data when the
 * username has changed. redirectToDashboard then picks the next screen. A resend request goes
 * through RequestPasswordTask, and its string result comes back to this activity's own
 * onTaskResult.
 */
package com.zaldatia.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldatia.R;
import com.zaldatia.Zaldatia;
import com.zaldatia.data.beans.LoginRequest;
import com.zaldatia.data.beans.LoginResponse;
import com.zaldatia.log.Logger;
import com.zaldatia.service.ServiceFactory;
import com.zaldatia.syncadapter.ContactsManager;
import com.zaldatia.task.CheckUserVerificationStatusTask;
import com.zaldatia.task.ITaskListener;
import com.zaldatia.task.RequestPasswordTask;
import com.zaldatia.utils.AnalyticsUtils;
import com.zaldatia.utils.CallUtil;
import com.zaldatia.utils.NetworkUtils;
import com.zaldatia.utils.PhoenixPreference;
import com.zaldatia.utils.PhoenixUtil;
import com.zaldatia.utils.ToastNotificationUtil;
import com.zaldatia.utils.country.CurrentLocation;

/**
 * Screen where the user enters the code received by SMS to log in.
 */
public class EnterCodeScreen extends Activity implements View.OnKeyListener,
		ITaskListener<String>, View.OnClickListener {

	/**
	 * Compared with event.getKeyCode() in onKey, together with ACTION_DOWN, to detect the key that
	 * moves focus back between digit fields.
	 */
	private final int BACKSPACE_EVENT = 67;

	/**
	 * Extra key for the username (a phone number). It is read in onCreate and written again
	 * whenever this screen launches DigitSplash or OldStylePwdScreen.
	 */
	public static final String USER_PHONE_NUMBER = "user_phone_number";

	public static final String IS_LOGIN_ROOT = "is_login_root";

	public static final String IS_RESEND_ROOT = "is_resend_root";

	/**
	 * Single-digit fields set up in initialize(). onKey also uses them, and it checks their ids
	 * when backspace is pressed.
	 */
	EditText codeTxt1, codeTxt2, codeTxt3, codeTxt4;

	/**
	 * Taken from the USER_PHONE_NUMBER extra and sent unchanged as the login username and the
	 * resend-request username.
	 */
	private String username;

	/**
	 * Set only in onGoClicked and later written to preferences under "password" after a successful
	 * login.
	 */
	private String password;

	private boolean isLoginRoot = false;

	private boolean isResendRoot = false;

	/**
	 * Set to true on every resend click, even when no network was available and nothing was sent.
	 * The string onTaskResult clears it once it acts on an OK result.
	 */
	private boolean fromResendPwd = false;

	private ImageView goImg;

	private TextView resendSMS;
	/**
	 * Main code field. It is filled either by typing or by regCodeReceiver, and its length alone
	 * enables goImg.
	 */
	private EditText passwordTextView;
	private PasswordTransformationMethod passwordTransformationMethod;

	private TextView oldStylePwdText;
	
	/**
	 * Broadcast action that regCodeReceiver is registered for in onCreate.
	 */
	private static final String REG_CODE_SMS_ACTION = "android.provider.Telephony.SMS_RECEIVED";

	private Zaldatia zaldatia;
	

	/** A zaldatia routing decision used for call routing **/
	private CallUtil.RoutingDecision shouldZaldatiaRout = null;

	/**
	 * When true, a successful login continues into CallSplashScreen with numberToCall,
	 * shouldZaldatiaRout and callType. This flag is checked before every other route in
	 * redirectToDashboard.
	 */
	private boolean loginToCall = false;

	private CallUtil callUtil;
	
	private boolean loginToSms = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Every extra is optional. If the intent carries no Bundle, the flags stay false, username
		// stays null and numberToCall keeps its empty default.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.entercode_screen);
		oldStylePwdText = (TextView) findViewById(R.id.old_style_pwd_text);
		resendSMS = (TextView) findViewById(R.id.resend_sms);
		goImg = (ImageView) findViewById(R.id.go);
		passwordTextView = (EditText) findViewById(R.id.login_password);
		passwordTransformationMethod = new PasswordTransformationMethod();
		passwordTextView.setTransformationMethod(passwordTransformationMethod);
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			username = extras.getString(USER_PHONE_NUMBER);
			isLoginRoot = extras.getBoolean(IS_LOGIN_ROOT);
			isResendRoot = extras.getBoolean(IS_RESEND_ROOT);
			loginToCall = extras.getBoolean("login_to_call_key");
			loginToSms = extras.getBoolean(PromptonSMSActivity.LOGIN_TO_SMS);
			shouldZaldatiaRout = (CallUtil.RoutingDecision) extras
					.getSerializable("should_zaldatia_routing_decision");
			// Bundle.getString returns null for a missing key, so this overwrites the "" default
			// whenever extras exist but carry no number.
			numberToCall = extras.getString(Intent.EXTRA_PHONE_NUMBER);
			callType = extras.getInt("call_type");
		
		}
		// The old-style password link is shown only when the screen was opened as the login root.
		if (!isLoginRoot) {
			oldStylePwdText.setVisibility(View.GONE);
		resendSMS.setText(R.string.resend_code);
		}
		if (isResendRoot) {
			resendSMS.setText(R.string.resend_code);
		}

		// Must stay paired with unregisterReceiver in onDestroy. A receiver registered here and
		// never released would leak the activity.
		registerReceiver(regCodeReceiver, new IntentFilter(REG_CODE_SMS_ACTION));

		oldStylePwdText.setOnClickListener(this);
		
		zaldatia = (Zaldatia) getApplicationContext();
		// Go stays disabled until the watcher below sees at least four characters. For example,
		// "123" keeps it off and "1234" or "12345" turns it on.
		goImg.setEnabled(false);
		passwordTextView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// enable "go" once at least four characters are entered
				if (s.length() >= 4) {
					goImg.setEnabled(true);
				} else {
					goImg.setEnabled(false);
				}

			}
		});

	}

	/**
	 * Gives each digit field the key listener and a text watcher. Go is enabled only when the four
	 * lengths add up to exactly 4, so "12","1","1","" qualifies as well as one digit per field.
	 * Typing into fields 1 to 3 moves focus forward to the next field.
	 */
	private void initialize() {
		codeTxt1 = (EditText) findViewById(R.id.digit_1);
		codeTxt1.setOnKeyListener(this);
		codeTxt2 = (EditText) findViewById(R.id.digit_2);
		codeTxt2.setOnKeyListener(this);
		codeTxt3 = (EditText) findViewById(R.id.digit_3);
		codeTxt3.setOnKeyListener(this);
		codeTxt4 = (EditText) findViewById(R.id.digit_4);
		codeTxt4.setOnKeyListener(this);

		codeTxt1.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if ((codeTxt1.length() + codeTxt2.length() + codeTxt3.length() + codeTxt4.length()) == 4)
					goImg.setEnabled(true);
				else
					goImg.setEnabled(false);

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Advances focus as soon as the field holds any character. Field 4 has no such
				// step because it is the last one.
				if (codeTxt1.length() > 0) {
					codeTxt2.requestFocus();
				}

			}
		});

		codeTxt2.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if ((codeTxt1.length() + codeTxt2.length() + codeTxt3.length() + codeTxt4.length()) == 4)
					goImg.setEnabled(true);
				else
					goImg.setEnabled(false);

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (codeTxt2.length() > 0) {
					codeTxt3.requestFocus();
				}

			}
		});

		codeTxt3.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if ((codeTxt1.length() + codeTxt2.length() + codeTxt3.length() + codeTxt4.length()) == 4)
					goImg.setEnabled(true);
				else
					goImg.setEnabled(false);

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (codeTxt3.length() > 0) {
					codeTxt4.requestFocus();
				}

			}
		});

		codeTxt4.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if ((codeTxt1.length() + codeTxt2.length() + codeTxt3.length() + codeTxt4.length()) == 4)
					goImg.setEnabled(true);
				else
					goImg.setEnabled(false);

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}

		});

	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Logs the raw key code and action of every key event delivered to the digit fields.
		Log.i("keycode", "" + keyCode);
		Log.i("keyevent", "" + event.getAction());
		if ((event.getKeyCode() == BACKSPACE_EVENT)
				&& event.getAction() == KeyEvent.ACTION_DOWN) {

			// digit_1 has no case because there is no earlier field to return to.
			switch (v.getId()) {

			case R.id.digit_4:
				// Backspace in an empty field moves focus to the previous one. The cursor is then
				// placed after that field's character so the next backspace can delete it.
				if (codeTxt4.length() == 0)
					codeTxt3.requestFocus();
				if (codeTxt3.getText().toString().length() >= 1)
					codeTxt3.setSelection(1);

				break;
			case R.id.digit_3:
				if (codeTxt3.length() == 0)
					codeTxt2.requestFocus();
				if (codeTxt2.getText().toString().length() >= 1)
					codeTxt2.setSelection(1);
				break;

			case R.id.digit_2:
				if (codeTxt2.length() == 0)
					codeTxt1.requestFocus();
				if (codeTxt1.getText().toString().length() >= 1)
					codeTxt1.setSelection(1);
				break;

			}

		}
		// Returning false leaves the event unconsumed, so the field's own handling, such as
		// deleting a character, still runs.
		return false;
	}

	public void onResendPasswordClicked(View view) {
		if (NetworkUtils.isDataPlanAvailable()) {
			final String requestPwdUrl = getString(R.string.request_password_url,
					getString(R.string.domain));
			String imei = CallUtil.getDeviceId();
			// The literal "N" and the device id, OS release, app version and language code are
			// passed to RequestPasswordTask. Its result arrives at this activity's
			// onTaskResult(String, Exception).
			new RequestPasswordTask(EnterCodeScreen.this, requestPwdUrl, username, "N",
					imei, Build.VERSION.RELEASE, PhoenixUtil
							.getAppVersion(EnterCodeScreen.this),
					PhoenixUtil.getLanguageCode(EnterCodeScreen.this), this).execute();
		} else {
			ToastNotificationUtil.showMessageTost(EnterCodeScreen.this,
					getString(R.string.gprs_wifi_not_available));
		}
		fromResendPwd = true;
	}

	public void onGoClicked(View view) {

		// An empty field only shows a toast. Any non-empty text is accepted here, even though Go
		// is normally enabled only from four characters.
		if (!passwordTextView.getText().toString().equals("")) {
			password = ""+passwordTextView.getText().toString();
			if (NetworkUtils.isDataPlanAvailable()) {
				LoginRequest loginRequest = new LoginRequest();
				loginRequest.setUsername(username);
				loginRequest.setPassword(password);
				
				// LoginResponseListener shows the progress dialog before the task runs and handles
				// the LoginResponse afterwards.
				CheckUserVerificationStatusTask userVerificationStatusTask = new CheckUserVerificationStatusTask(
						new LoginResponseListener(), loginRequest,
						getApplicationContext());
				userVerificationStatusTask.execute();
				
				// The keyboard is hidden only when a request is actually sent.
				hideSoftKeyboard(view);
			} else {
				ToastNotificationUtil.showMessageTost(EnterCodeScreen.this,
						getString(R.string.gprs_wifi_not_available));
			}
		} else {
			ToastNotificationUtil.showMessageTost(EnterCodeScreen.this,
					getString(R.string.enter_valid_code));
		}
	}

	public void showPasswordText(View view) {
		CheckBox showPasswordCb = (CheckBox) view;
		// Checked shows the code as plain text by removing the transformation, and unchecked masks
		// it again. Afterwards the cursor is moved to the end of the text.
		if (!showPasswordCb.isChecked()) {
			passwordTextView.setTransformationMethod(passwordTransformationMethod);
		} else {
			passwordTextView.setTransformationMethod(null);
		}
		passwordTextView.setSelection(passwordTextView.getText().length());

	}

	public void hideSoftKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public class LoginResponseListener implements ITaskListener<LoginResponse> {

		@Override
		public void onPreExecute() {
			// Dialog id 1 is the progress dialog built in onCreateDialog.
			showDialog(1);
		}

		@Override
		public void onTaskResult(LoginResponse result, Exception e) {
			// removeDialog discards the dialog instead of only hiding it, so the next
			// showDialog(1) builds a fresh one.
			removeDialog(1);
			// The expected status codes come from string resources parsed with Integer.parseInt,
			// so each of those resources must hold a plain integer.
			if (result.isInit()
					&& result.getStatusCode() == Integer
							.parseInt(getString(R.string.srvr_code_ok))) {
				final SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(EnterCodeScreen.this);
				SharedPreferences.Editor settingEditor = settings.edit();
				settingEditor.putBoolean("isVerified", true);
				settingEditor.putBoolean("isLoggedIn", true);

				// An empty default means a first login always counts as a different user and goes
				// through the cleanup below.
				String oldUser = settings.getString("userName", "");
				// a different user logged in: clear the previous user's data
				if (!oldUser.equals(result.getUserName())) {
					settingEditor.remove("firstName");
					settingEditor.remove("lastName");
					settingEditor.remove("email");
					ServiceFactory.getInstance().getLogContentService()
							.deleteCallHistory(EnterCodeScreen.this);
					ServiceFactory.getInstance().getMessageContentService()
							.deleteMessageHistory(EnterCodeScreen.this);
					PhoenixPreference
							.removeLastDialedNumber(EnterCodeScreen.this);

					// Resets the sync flag and calls ContactsManager.updateExpiryTime with the
					// profile MIME type after the user changes.
					settingEditor.putBoolean(getString(R.string.sync_performed_pref_key), false);
					
					String zaldatiaProfileMimeType = getResources().getString(R.string.zaldatia_profile_mime_type);
					ContactsManager.updateExpiryTime(getContentResolver(), zaldatiaProfileMimeType);
					
				}
				settingEditor.putBoolean("shouldPostContacts", true);
				settingEditor.putString("userName", result.getUserName());
				settingEditor.putString("password", password);
				// commit() writes the preferences synchronously, so they are saved before
				// redirectToDashboard starts the next screen.
				settingEditor.commit();
				// Takes the first entry of getHomemCC() and stores its string form as the home
				// country MCC.
				CurrentLocation.getInstance(EnterCodeScreen.this)
						.setHomeCountryMCC(
								""
										+ String.valueOf(result.getHomemCC().get(0)));

			} else if (result.isInit()
					&& result.getStatusCode() == Integer
							.parseInt(getString(R.string.connection_timed_out))) {
				ToastNotificationUtil.showMessageTost(EnterCodeScreen.this,
						getString(R.string.connection_time_out));
			} else if (result.isInit()
					&& result.getStatusCode() == Integer
							.parseInt(getString(R.string.srvr_code_invalid_user))) {
				ToastNotificationUtil.showMessageTost(EnterCodeScreen.this,
						getString(R.string.invalid_user));
			} else {
				// A status outside the handled codes shows the server's own message. A response
				// that was never initialized shows the server-timeout text instead.
				if (result.isInit()) {
					ToastNotificationUtil.showMessageTost(EnterCodeScreen.this,
							result.getMessage());
				} else {
					ToastNotificationUtil.showMessageTost(EnterCodeScreen.this,
							getString(R.string.server_timed_out));
				}
			}
			if (result.isInit()
					&& result.getStatusCode() == Integer
							.parseInt(getString(R.string.srvr_code_ok))) {
				// Every successful login leaves here. The resend branch below only runs when that
				// condition fails.
				redirectToDashboard(result);
				return;
			}
			if (result.isInit()
					&& result.getStatusCode() == Integer
							.parseInt(getString(R.string.srvr_code_ok))
					&& fromResendPwd) {
				fromResendPwd = false;
				Intent intent = new Intent(EnterCodeScreen.this,
						DigitSplash.class);
				intent.putExtra("is_resend_root", true);
				startActivity(intent);
				finish();
			}
		}
	}

	/**
	 * Chooses the next screen in a fixed order: the call flow if loginToCall is set, ZaldatiaMain
	 * if loginToSms is set, TourScreen when not opened as login root, and otherwise ZaldatiaMain.
	 * Each route finishes this activity.
	 */
	private void redirectToDashboard(LoginResponse result) {
		// continue with the call if the login was started for a call
		if (loginToCall) {
			callUtil = new CallUtil(zaldatia,numberToCall);
			Intent callSplashIntent = new Intent(this, CallSplashScreen.class);
			callSplashIntent.putExtra(Intent.EXTRA_PHONE_NUMBER,callUtil.getDialedNumberInInternationalFormat());
			callSplashIntent.putExtra("should_zaldatia_routing_decision", shouldZaldatiaRout);
			callSplashIntent.putExtra("call_type", callType);
			AnalyticsUtils.getInstance(getApplicationContext()).trackEvent("VMCall", "Routed", "UserSelected", 0);
			startActivity(callSplashIntent);
			finish();
		} else if (loginToSms) {
			Intent intent = new Intent();
			intent.setClass(EnterCodeScreen.this, ZaldatiaMain.class);
			startActivity(intent);
			finish();
		} else if (!isLoginRoot) {
			Intent intent = new Intent(EnterCodeScreen.this, TourScreen.class);
			intent.putExtra("showTour", true);
			startActivity(intent);
			finish();
		} else {
			Intent intent = new Intent(EnterCodeScreen.this, ZaldatiaMain.class);
			final SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			// "isFirstTime" defaults to true, so a device that has never saved it initializes
			// rewards for the logged-in user and asks ZaldatiaMain to show dialog 6.
			if (prefs.getBoolean("isFirstTime", true)) {
				((Zaldatia) getApplicationContext()).getModuleInitializer()
						.initializeRewards(this, result.getUserName());
				intent.putExtra("dialogToShow", 6);
			}
			startActivity(intent);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(regCodeReceiver);
	}

	private int callType;
	private String numberToCall = "";
	// fills in the code from an incoming SMS sent by the app's sender name
	private BroadcastReceiver regCodeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			Bundle extras = intent.getExtras();
			if (extras == null) {
				return;
			}
			// The SMS broadcast delivers raw PDUs under "pdus". A missing Bundle or array ends
			// handling without touching the field.
			Object messages[] = (Object[]) extras.get("pdus");
			if (messages == null) {
				return;
			}
			for (Object pdus : messages) {
				SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdus);
				// Only messages whose originating address equals the app_name string, ignoring
				// case, are used. All other messages are skipped.
				if (sms != null && getString(R.string.app_name).equalsIgnoreCase(
						sms.getOriginatingAddress())) {
					int startIndex, stopIndex;
					String str = sms.getMessageBody();
					if (str == null) {
						continue;
					}
					// Without a quote, the code is the four characters beginning 12 past
					// "password". For example, with "password" at index 5 the result is
					// substring(17, 21). With quotes, the code lies between the first quote and
					// the next quote found from startIndex + 1 onward. For example, in ab"1234"c,
					// startIndex is 3 and stopIndex is 7, giving "1234".
					if (!str.contains("\"")) {
						int keyIndex = str.indexOf("password");
						if (keyIndex < 0) {
							continue;
						}
						startIndex = keyIndex + 12;
						stopIndex = keyIndex + 16;
					} else {
						startIndex = str.indexOf("\"") + 1;
						stopIndex = str.indexOf("\"", startIndex + 1);
					}
					// A missing closing quote makes indexOf return -1, which is below startIndex.
					// A message too short for the fixed offsets gives stopIndex past the end. Both
					// cases are skipped instead of throwing from substring.
					if (stopIndex < startIndex || stopIndex > str.length()) {
						continue;
					}
					str = str.substring(startIndex, stopIndex);
					// Setting the text fires the field's watcher, so a four-character code enables
					// Go at once. If several matching PDUs arrive, the last one wins.
					passwordTextView.setText(str);
				}
			}
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only id 1 is known. Any other id returns null.
		Dialog dialog = null;
		switch (id) {
		case 1:
			dialog = ProgressDialog.show(EnterCodeScreen.this, getString(R.string.connecting),
					getString(R.string.please_wait));
			break;
		}
		return dialog;
	}

	@Override
	public void onPreExecute() {
		showDialog(1);
	}

	@Override
	public void onTaskResult(String result, Exception e) {
		// A failure in removeDialog is only logged, so the result handling below still runs.
		try {
			removeDialog(1);
		} catch (Exception exp) {
			Logger.e(exp.getMessage(), exp);
		}
		// The result is a raw string matched with contains against resource codes. A null result
		// would throw here.
		if (result.contains(getString(R.string.srvr_code_ok)) && fromResendPwd) {
			fromResendPwd = false;
			Intent intent = new Intent(EnterCodeScreen.this, DigitSplash.class);
			intent.putExtra(USER_PHONE_NUMBER, username);
			intent.putExtra(IS_RESEND_ROOT, true);
			startActivity(intent);
			finish();
		}
		// This check runs independently of the one above, so one result can trigger both the
		// redirect and the toast.
		if (result.contains(EnterCodeScreen.this
				.getString(R.string.srvr_code_already_exisits))) {

			ToastNotificationUtil.showMessageTost(EnterCodeScreen.this,
					getString(R.string.user_alreay_exists));
		}

	}

	/**
	 * Registered only on oldStylePwdText. It forwards every routing extra, so OldStylePwdScreen
	 * can continue the same call, SMS or dashboard route, always as the login root.
	 */
	@Override
	public void onClick(View v) {
		Intent intent = new Intent(this, OldStylePwdScreen.class);
		intent.putExtra(USER_PHONE_NUMBER, username);
		intent.putExtra(IS_LOGIN_ROOT, true);
		intent.putExtra("login_to_call_key", loginToCall);
		intent.putExtra(PromptonSMSActivity.LOGIN_TO_SMS, loginToSms);
		intent.putExtra("should_zaldatia_routing_decision", shouldZaldatiaRout);
		intent.putExtra(Intent.EXTRA_PHONE_NUMBER, numberToCall);
		intent.putExtra("call_type", callType);
		startActivity(intent);
		finish();		

	}

}
