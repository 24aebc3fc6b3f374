/*
 * Runs the login and sign-up flow inside a WebView. On creation it starts a GetEncryptionSeedTask,
 * or takes back the one kept over a configuration change. Its onResult callback splits the
 * colon-separated reply and loads the login page with device, version and last-user parameters.
 * The page ends the flow by going to one of two exit URLs whose colon-separated parts carry status
 * and credentials; the WebViewClient writes them to the default SharedPreferences and starts the
 * next screen by status. Page alerts that mark the terms or forgot-password pages arm the Back key
 * so it calls a page script instead of leaving.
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
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zaldatia.R;
import com.zaldatia.Zaldatia;
import com.zaldatia.log.Logger;
import com.zaldatia.task.GetEncryptionSeedTask;
import com.zaldatia.utils.PhoenixPreference;
import com.zaldatia.utils.PhoenixUtil;

import java.util.StringTokenizer;

public class LoginSignUp extends Activity implements GetEncryptionSeedTask.GetEncryptionSeedTaskListener {

	/**
	 * Set by the chrome client when a marker alert arrives and cleared by onKeyDown after use, so
	 * each marker intercepts at most one Back press.
	 */
	private volatile boolean loginSignUpCanGoBack = false;
	/**
	 * These two are matched case-insensitively against JavaScript alert text in onJsAlert; such
	 * alerts never reach the user.
	 */
	private static final String TERMS_PAGE_HAS_LOADED_MESSAGE = "terms_activated";
	private static final String FORGOT_PASSWORD_PAGE_HAS_LOADED_MESSAGE = "forgotpass_activated";	
	WebView loginSignUpWebView = null;	
	GetEncryptionSeedTask encryptionSeedTask;
	public static final int CONNECTING_DIALOG = 5;
	public static final int CONNECTION_ERROR_DIALOG = 6;
	public static final int SEED_LENGTH_ERROR_DIALOG = 7;
	public static final String RESPONSE_TOKEN_VERIFIED = "VERIFIED";
	public static final String RESPONSE_TOKEN_UNVERIFIED = "UNVERIFIED";
	public static final String RESPONSE_TOKEN_NONREGD = "NONREGD";	

	/**
	 * The prefix checks lowercase both sides, so any casing of these exit URLs matches.
	 */
	private static final String LOGIN_DONE_URL = "http://signinexiturl";
	private static final String SIGNUP_DONE_URL = "http://signupexiturl";

	/**
	 * Filled from an exit URL and returned by getUserName; it stays empty until an exit URL has
	 * been handled.
	 */
	private String userName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_signup);
		loginSignUpWebView = (WebView) findViewById(R.id.loginSignUpWebView);
		LoginSignUpWebViewClient webViewClient = new LoginSignUpWebViewClient();
		loginSignUpWebView.setWebViewClient(webViewClient);

		ChromeWebClient chromeWebClient = new ChromeWebClient();
		loginSignUpWebView.setWebChromeClient(chromeWebClient);

		loginSignUpWebView.getSettings().setJavaScriptEnabled(true);
		loginSignUpWebView.getSettings().setGeolocationEnabled(true);
		loginSignUpWebView.getSettings().setCacheMode(
				WebSettings.LOAD_NO_CACHE);
		loginSignUpWebView.setFocusable(true);
		TelephonyManager telMgr = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		final String iMei = telMgr.getDeviceId();
		// A task kept over a configuration change is handed back here and its listener is pointed
		// at this instance. Only when none was kept is a new task built and run, so a rotation
		// does not start a second request.
		encryptionSeedTask = (GetEncryptionSeedTask) this
				.getLastNonConfigurationInstance();
		if (encryptionSeedTask != null) {
			encryptionSeedTask.setListener(this);
		} else {
			encryptionSeedTask = new GetEncryptionSeedTask(this,
					getString(R.string.inithbr_url, getString(R.string.domain)),
					iMei, Build.VERSION.RELEASE, PhoenixUtil
							.getAppVersion(this), "Android");
			encryptionSeedTask.execute((Void[]) null);
		}

		// Clears every notification this app has shown, each time the screen is created.
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}

	@Override
	protected void onRestart() {		
		super.onRestart();
		try{
			// The connecting dialog may still be registered from before the activity was stopped.
			// Any error from removing it is logged and not passed on.
			removeDialog(CONNECTING_DIALOG);
		}catch(Exception e){
			Logger.e(e.getMessage(), e);
		}	
	}	

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Detaching the listener keeps the outgoing instance from getting callbacks; the next
		// onCreate attaches the new one.
		if (encryptionSeedTask != null) {
			encryptionSeedTask.setListener(null);
		}
		return encryptionSeedTask;
	}

	@Override
	protected void onResume() {	
		super.onResume();

	}

	/**
	 * Only CONNECTING_DIALOG and CONNECTION_ERROR_DIALOG build a dialog; any other id,
	 * SEED_LENGTH_ERROR_DIALOG included, returns null. OK on the error dialog removes it and
	 * closes the activity.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;
		Context context = this;

		switch (id) {
		case CONNECTING_DIALOG: {
			dialog = ProgressDialog.show(context, "Connecting", "Please Wait..."
					);
			break;
		}

		case CONNECTION_ERROR_DIALOG: {			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			dialog = builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {					
				public void onClick(DialogInterface arg0, int arg1) {					
					removeDialog(CONNECTION_ERROR_DIALOG);
					LoginSignUp.this.finish();
				}
			}).setTitle("Error").setMessage("Cannot connect to Tellcall due to problem with internet or our service").show();
			break;
		}

		}

		return dialog;
	}

	/**
	 * Called by the seed task before it starts its work.
	 */
	public void onPreExecute() {
		showDialog(CONNECTING_DIALOG);
	}

	/**
	 * The task reference is cleared first, so a later rotation keeps nothing. A null or empty
	 * result shows the connection error. Otherwise, for "abc:42" the seed is "abc" and fid is
	 * "42". If the result has no colon, the second nextToken throws; the catch block logs it and
	 * no page is loaded.
	 */
	public void onResult(String result) {
		try {
			encryptionSeedTask = null;
			removeDialog(CONNECTING_DIALOG);
			if (result == null || "".equalsIgnoreCase(result)) {				
				showDialog(CONNECTION_ERROR_DIALOG);			
			} else {

				StringTokenizer tkzr = new StringTokenizer(result, ":");
				String encryptedSeed = tkzr.nextToken();
				String fid = tkzr.nextToken();

				StringBuffer url2 = new StringBuffer();

				Logger.d("encrypted seed: " + encryptedSeed);
				url2.append(getString(R.string.login_signup_url, getString(R.string.domain)));   
				url2.append("?imei=").append(
						((TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE))
						.getDeviceId());			

				url2.append("&osv=").append(Build.VERSION.RELEASE);
				url2.append("&apv=").append(PhoenixUtil.getAppVersion(this));
				url2.append("&useragent=").append(PhoenixUtil.getUserAgent(this));
				// The seed alone is URI-encoded; the other values are appended as they are.
				url2.append("&es=").append(Uri.encode(encryptedSeed));
				url2.append("&fid=").append(fid);
				url2.append("&lastcc=").append(
						PhoenixPreference.getUserNameCC(this));
				url2.append("&lastlogin=").append(
						PhoenixPreference.getUserNameWithoutCC(this));


				Logger.d("Loading login url: " + url2.toString());
				Logger.d(url2.toString());
				loginSignUpWebView.loadUrl(url2.toString());
			}
		} catch (Exception e) {			
			Logger.e(e.getMessage(), e);
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Check if the key event was the Back button and if there's history
		if (loginSignUpCanGoBack && (keyCode == KeyEvent.KEYCODE_BACK)
				&& loginSignUpWebView.canGoBack()
				&& loginSignUpWebView.getUrl().contains("tellcall.example")) {

			// Back is intercepted only when it is armed, the WebView has history and the current
			// URL contains a fixed host text. The page's __apphardback function is then run and
			// the flag is disarmed, so the next press needs a new marker alert.
			loginSignUpWebView.loadUrl("javascript:__apphardback()");
			loginSignUpCanGoBack = false;
			return true;
		}
		// If it wasn't the Back key or there's no web page history, bubble up
		// to the default
		// system behavior (probably exit the activity)
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Error callback of the seed task: shows the message and closes the activity when OK is
	 * pressed.
	 */
	public void onError(String mesg) {
		AlertDialog dialog = new AlertDialog.Builder(this)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface arg0, int arg1) {

				LoginSignUp.this.finish();

			}
		}).setTitle("Error").setMessage(mesg).show();
	}



	/**
	 * Decides for every navigation whether it is an exit URL to parse or a page to load in this
	 * same WebView.
	 */
	private class LoginSignUpWebViewClient extends WebViewClient {		

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url) {

			StringTokenizer tkzr = new StringTokenizer(url, ":");

			// SIGNUP or login_done exit url:
			// http://signupexiturl:STATUS:USERNAME:PWD:COUNTRYNAME[:CC[:NUMBER_WITHOUT_CC]]

			String lowerCaseUrl = url.toLowerCase();
			if (lowerCaseUrl.startsWith(SIGNUP_DONE_URL.toLowerCase())
					|| lowerCaseUrl.startsWith(LOGIN_DONE_URL.toLowerCase())) {
				// An exit URL counts only when the current page's host equals the host of the
				// configured login URL. Otherwise the navigation is dropped by returning true, and
				// nothing loads.
				if (!isFromLoginPage(view)) {
					Logger.d("exit url ignored");
					return true;
				}
				Logger.d("exit url received");
				// skip the protocol and host tokens
				tkzr.nextToken();
				tkzr.nextToken();
				String status = tkzr.nextToken();
				// VERIFIED and NONREGD are the two recognised statuses. NONREGD is checked only
				// when the status is not VERIFIED, and any other value leaves both false, which is
				// the unverified path.
				boolean isVerified = RESPONSE_TOKEN_VERIFIED
				.equalsIgnoreCase(status);
				boolean isNonRegd = false;
				if(!isVerified){
					isNonRegd = RESPONSE_TOKEN_NONREGD.equalsIgnoreCase(status);					
				}
				userName = tkzr.nextToken();
				String password = tkzr.nextToken();
				String countryName = tkzr.nextToken();
				String countryCode = "";
				// The country code and the number without it are optional trailing tokens and
				// default to empty.
				if (tkzr.hasMoreTokens()) {
					countryCode = tkzr.nextToken();
				}
				String userNameWithoutCountryCode = "";
				if (tkzr.hasMoreTokens()) {
					userNameWithoutCountryCode = tkzr.nextToken();
				}				

				Zaldatia zaldatia = (Zaldatia)getApplicationContext();
				zaldatia.updateRewardValues(userName);
				
				SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor settingsEditor = settings.edit();

				// When a different user name arrives, the previous user's profile and status keys
				// are dropped and contacts are flagged to be posted again. The same user keeps
				// them.
				if (!settings.getString("userName", "")
						.equals(userName)) {
					settingsEditor.remove("firstName");
					settingsEditor.remove("lastName");
					settingsEditor
					.remove("verificationFailed");
					settingsEditor.remove("email");
					settingsEditor.remove("isVerified");		
					settingsEditor.remove("isNonRegd");
					settingsEditor.putBoolean("shouldPostContacts",true);					
				}

				settingsEditor.putBoolean("isVerified",
						isVerified);
				settingsEditor.putBoolean("isNonRegd",
						isNonRegd);
				settingsEditor.putString("userName",
						userName);
				settingsEditor.putString("password",
						password);
				settingsEditor.putString("countryName",
						countryName);
				settingsEditor.putString(
						"user_name_country_code",
						countryCode);
				settingsEditor
				.putString(
						"user_name_without_country_code",
						userNameWithoutCountryCode);					
				// Logged-in is set for every status, not only for verified users.
				settingsEditor.putBoolean("isLoggedIn",true);
				// VERIFIED opens the main screen with dialogToShow 1, NONREGD opens
				// PreVerificationScreen2, and any other status opens PreVerificationScreen.
				if (isVerified) {					
					Intent showDashboardIntent = new Intent(LoginSignUp.this,
							ZaldatiaMain.class);
					showDashboardIntent.putExtra("dialogToShow", 1);
					startActivity(showDashboardIntent);					
				} else if(isNonRegd){
					Intent showInvitePageIntent = new Intent(LoginSignUp.this,
							PreVerificationScreen2.class);
					startActivity(showInvitePageIntent);
				} else {					
					Intent showVerificationPageIntent = new Intent(LoginSignUp.this,
							PreVerificationScreen.class);
					startActivity(showVerificationPageIntent);
				}
				// All edits are written in one synchronous commit before the activity finishes.
				settingsEditor.commit();
				LoginSignUp.this.finish();

				return true;
			}

			// Every other URL is loaded in this WebView instead of an outside browser, and each
			// such navigation clears the app's notifications again.
			view.loadUrl(url);
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancelAll();

			return true;
		}

		/**
		 * Returns false when no page is loaded yet. A null host on either side never matches.
		 */
		private boolean isFromLoginPage(WebView view) {
			String currentUrl = view.getUrl();
			if (currentUrl == null) {
				return false;
			}
			String loginHost = Uri.parse(getString(R.string.login_signup_url,
					getString(R.string.domain))).getHost();
			String pageHost = Uri.parse(currentUrl).getHost();
			return loginHost != null && loginHost.equalsIgnoreCase(pageHost);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Each page start shows the connecting dialog and onPageFinished removes it, so
			// redirects show and remove it in turn.
			showDialog(CONNECTING_DIALOG);
		}

		@Override
		public void onPageFinished(WebView view, String url) {		
			super.onPageFinished(view, url);
			try{
				removeDialog(CONNECTING_DIALOG);
			}catch(Exception e){
				Logger.e(e.getMessage(), e);
			}		
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Any SSL error cancels the load, so the page is not shown.
			handler.cancel();
		}
	}

	private class ChromeWebClient extends WebChromeClient {

		/**
		 * The two marker messages arm Back handling and are confirmed at once. Any other text is
		 * shown in a native dialog and confirmed on OK. Returning true tells the WebView that the
		 * alert was handled here.
		 */
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {

			try {
				if (message
						.equalsIgnoreCase(TERMS_PAGE_HAS_LOADED_MESSAGE)
						|| message
						.equalsIgnoreCase(FORGOT_PASSWORD_PAGE_HAS_LOADED_MESSAGE)) {
					loginSignUpCanGoBack = true;
					result.confirm();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							LoginSignUp.this);
					builder
					.setTitle("Alert")
					.setMessage(message)
					.setPositiveButton(
							"OK",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									result.confirm();
								}
							});
					AlertDialog d = builder.create();
					d.show();
				}
			} catch (Exception e) {
				Logger.e(e.getMessage(), e);
			}
			return true;
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin,
				GeolocationPermissions.Callback callback) {
			super.onGeolocationPermissionsShowPrompt(origin, callback);
			// The origin is allowed through the shared GeolocationPermissions store; the callback
			// is left to the parent implementation.
			GeolocationPermissions.getInstance().allow(origin);
		}

	}


	public String getUserName() {
		return userName;
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// do nothing just to ignore the orientation change
		super.onConfigurationChanged(newConfig);
	}	

}
