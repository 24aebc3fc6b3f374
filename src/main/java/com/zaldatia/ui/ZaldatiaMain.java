/*
 * The main tabbed screen of a logged-in user. onCreate leaves for the splash screen when nobody is
 * logged in and quits for non-registered users; otherwise it builds five tabs and starts or binds
 * the SIP service. It also creates the sync account, applies any dialog or tab requested by the
 * launch intent, and starts contact sync when needed. onResume and onNewIntent apply later tab and
 * dialog requests, check whether to prompt for an app rating and look up the home country. The
 * sipService reference is shared by the service connection, bindService, onActivityResult and
 * onDestroy, and the static isChatTab flag is written by onTabChanged for other screens to read.
 */
package com.zaldatia.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TabHost;

import com.zaldatia.R;
import com.zaldatia.Zaldatia;
import com.zaldatia.c2dm.C2DMessaging;
import com.zaldatia.data.beans.LoginRequest;
import com.zaldatia.data.beans.LoginResponse;
import com.zaldatia.im.PresenceIMHandler;
import com.zaldatia.log.Logger;
import com.zaldatia.notifications.ZaldatiaNotificationsService;
import com.zaldatia.service.SipNotifications;
import com.zaldatia.service.SipService;
import com.zaldatia.service.ZaldatiaContactService;
import com.zaldatia.sip.VSipManager;
import com.zaldatia.task.AppRatingInfoGetterTask;
import com.zaldatia.task.CheckUserVerificationStatusTask;
import com.zaldatia.task.ITaskListener;
import com.zaldatia.ui.codec.CodecSettingsActivity;
import com.zaldatia.utils.CallUtil;
import com.zaldatia.utils.NetworkUtils;
import com.zaldatia.utils.PhoenixPreference;
import com.zaldatia.utils.PhoenixUtil;
import com.zaldatia.utils.Resource;
import com.zaldatia.utils.TabsUtil;
import com.zaldatia.utils.Utils;
import com.zaldatia.utils.country.CurrentLocation;

import resource.whitelabel.vender.AppVenderResource;

/**
 * Acts as its own tab-change listener, so onTabChanged runs for every tab switch, including the
 * setCurrentTab calls made from this class.
 */
public class ZaldatiaMain extends TabActivity implements TabHost.OnTabChangeListener {

	/** SIP **/
	private Zaldatia zaldatia;
	SharedPreferences settings;
	private SipStateBroadcastReceiver sipStateBroadcastReceiver;
	public final String PHOENIX_PACKAGE = "com.zaldatia";
	public final String ASHES_PACKAGE = "com.zaldatia.ui";

	/**
	 * Set when the binding connects and cleared when it drops. Null means not connected, so
	 * bindService binds again, onActivityResult skips the SIP restart and onDestroy skips
	 * unbinding. It is volatile because the connection callbacks and the activity methods both
	 * touch it.
	 */
	private volatile SipService sipService;
	/**
	 * Passed to startActivityForResult for the codec screen. onActivityResult does not check it
	 * and restarts SIP for any result.
	 */
	private final int CODEC_SETTINGS_REQUEST_CODE = 1;
	private final int CONFIGURE_SIP_REQUEST_CODE = 2;
	public SipNotifications notificationManager;
	private AlertDialog alert;

	// Extras
	public static final String EXTRA_DIALOG_TO_SHOW = "dialogToShow";
	public static final String EXTRA_TAB_TO_SHOW = "tabToShow";
	public static final String EXTRA_SEND_SMS_NUMBER = "send_sms_number";

	/**
	 * Filled from the Utils.phoneNumber extra. It becomes null when extras exist but hold no
	 * number, which is why it is null-checked before use.
	 */
	private String number = "";

	private TabHost tabHost;
	/**
	 * True after the text message tab is chosen and false after any tab other than text message or
	 * contacts. Choosing contacts leaves it as it was.
	 */
	public static boolean isChatTab;

	public static final String EXTRA_LOGOUT = "loggedOut";

	private PhoenixPreference prefWrapper;
	private boolean shouldPostContacts;

	// Constants For Showing Tab
	public static final int TAB_DASHBOARD = 0;
	public static final int TAB_CONTACTS = 1;
	public static final int TAB_DIALER = 2;
	public static final int TAB_TEXTMESSAGE = 3;
	public static final int TAB_EARNCREDIT = 4;

	/**
	 * Used as the dialer's tab tag and again in onTabChanged to lock portrait orientation, so both
	 * places must use the same value.
	 */
	public static final String DIALER_TAB_TAG = "dialer";

	// Constants For Dialog
	public static final int DIALOG_CALL_NOW = 1;
	public static final int DIALOG_NON_VERIFIED = 2;
	public static final int DIALOG_INVITE_NOW = 3;
	public static final int DIALOG_ABOUT = 4;
	public static final int DIALOG_RATE_APP = 5;
	public static final int DIALOG_WIFI_SETTINGS =6;

	public static final String SHOW_TOUR = "showTour";
	/**
	 * Copied onto the Dashboard tab intent so that screen can decide whether to show the tour.
	 */
	boolean showTour = false;

	private String inviteFriendText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Returning right after finish skips all tab and service setup. In onDestroy the receiver
		// is then still null, so nothing is unregistered.
		if (!PhoenixPreference.isLoggedIn(this)) {
			startActivity(new Intent(this, Splash.class));
			this.finish();
			return;
		}

		if (PhoenixPreference.isNonRegd(this)) {
			this.finish();
			return;
		}

		setContentView(AppVenderResource.layout.zaldatia_main);
		zaldatia = (Zaldatia) getApplicationContext();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			number = extras.getString(Utils.phoneNumber);
			showTour = extras.getBoolean(SHOW_TOUR);
		}

		tabHost = getTabHost();
		tabHost.setup();
		tabHost.setOnTabChangedListener(this);

		WindowManager w = getWindow().getWindowManager();
		Display d = w.getDefaultDisplay();
		int height = d.getHeight();
		// On displays 320 pixels high or less, the tab bar is shrunk to the height of the strip
		// bitmap. The bitmap is decoded only to read its height.
		if (height <= 320) {
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
					AppVenderResource.drawable.black_lines_strip);
			tabHost.getTabWidget().getLayoutParams().height = bitmap
					.getHeight();
		}

		// The receiver is registered only when the app is configurable. onDestroy unregisters only
		// a non-null receiver, which keeps the two in step.
		if (Zaldatia.isConfigurable()) {
			// Register to sip status changes
			sipStateBroadcastReceiver = new SipStateBroadcastReceiver();
			registerReceiver(sipStateBroadcastReceiver, new IntentFilter(
					"com.zaldatia.service.REGISTRATION_CHANGED"));
		}

		Intent tabIntent = null;

		// The constant is compared with itself, so the test holds and the installed broadcast goes
		// out on every create that gets this far.
		if (PHOENIX_PACKAGE.equalsIgnoreCase(PHOENIX_PACKAGE)) {
			sendBroadcast(new Intent("com.zaldatia.ui.action.PHOENIX_INSTALLED"));
		}

		// Dashboard is the only tab intent that carries an extra: the tour flag.
		tabIntent = new Intent(this, Dashboard.class);
		tabIntent.putExtra(SHOW_TOUR, showTour);
		TabsUtil.addTab(
				tabHost,
				getString(AppVenderResource.string.dashboard),
				AppVenderResource.drawable.dashboard_tab,
				"dashboard",
				tabIntent,
				Resource.getTabSelectorDrawable(ZaldatiaMain.this));

		TabsUtil.addTab(
				tabHost,
				getString(AppVenderResource.string.contacts),
				AppVenderResource.drawable.contact_tab,
				"contacts",
				new Intent(ZaldatiaMain.this, ContactsScreen.class),
				Resource.getTabSelectorDrawable(ZaldatiaMain.this));

		TabsUtil.addTab(
				tabHost,
				getString(AppVenderResource.string.dialer_tab_lbl),
				AppVenderResource.drawable.dialer_tab,
				DIALER_TAB_TAG,
				new Intent(ZaldatiaMain.this, Dialer.class),
				Resource.getTabSelectorDrawable(ZaldatiaMain.this));

		TabsUtil.addTab(tabHost,
				getString(AppVenderResource.string.text_message),
				AppVenderResource.drawable.text_message_tab, "textmessage",
				new Intent(ZaldatiaMain.this, MessageHistoryScreen.class),
				Resource.getTabSelectorDrawable(ZaldatiaMain.this));

		TabsUtil.addTab(
				tabHost,
				getString(AppVenderResource.string.earn_credit),
				AppVenderResource.drawable.earn_credit_tab,
				"earncredit",
				new Intent(ZaldatiaMain.this, EarnCreditScreen.class),
				Resource.getTabSelectorDrawable(ZaldatiaMain.this));

		// Starts on the Dashboard. Intent extras or a phone number handled further down may then
		// switch to another tab.
		tabHost.setCurrentTab(0);

		// The first-setup state is read before has_already_setup is written. Reading it afterwards
		// would always find true, and setPrefIfFirstRun would never run.
		boolean isFirstSetup = false;
		prefWrapper = new PhoenixPreference(this);
		if (!prefWrapper.hasAlreadySetup()) {
			isFirstSetup = true;
		}

		// Set has already setup parameter
		prefWrapper.setPreferenceBooleanValue(
				"has_already_setup", true);

		if (isFirstSetup) {
			VSipManager.getInstance().setPrefIfFirstRun();
		}

		// Start SIP service
		if (PhoenixPreference.getWifiCalling(this)
				|| PhoenixPreference.getMobileDataCalling(this)) {
			startService(new Intent(this, SipService.class));
		} else {
			// Initiate notification manager
			SipNotifications notificationManager = new SipNotifications(this);
			notificationManager.notifyAccountRegistration(false);
		}
		// The sync account must exist before contacts can sync. The intent's dialog and tab are
		// applied before binding to SIP.
		addSyncAccount();
		displayDialog(getIntent());
		showTab(getIntent());

		bindService();
		startService(new Intent(this, ZaldatiaNotificationsService.class));

		// Registers for C2DM only once; the registered state is kept by C2DMessaging.
		if (!C2DMessaging.isC2dmRegistered(this)) {
			C2DMessaging.register(this);
		}

		// The number goes into the static destinationNumber before the tab switch, so the text
		// message screen can read it when shown.
		if (number != null && !TextUtils.isEmpty(number) && !number.equals("")) {

			TextMessageScreen.destinationNumber = number;
			switchTab(TAB_TEXTMESSAGE);

		}

		// A launch from recents opens the text message tab with an empty destination. Because this
		// check runs after the number check, it overrides any number set there.
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {

			TextMessageScreen.destinationNumber = "";
			switchTab(TAB_TEXTMESSAGE);
		}

		// A contact sync starts only when a data plan is available, contacts are not yet synced or
		// new ones were added, and no sync is already running.
		if (NetworkUtils.isDataPlanAvailable()) {

			if (!PhoenixPreference.isContactSynced(this)
					|| PhoenixPreference.isContactAdded(this)) {
				if (!PhoenixPreference.isContactSyning(this)) {
					Logger.e("Start contact sync module from on create zaldatia main");
					startSync(getApplicationContext());
				}
			}
		}
		// Compares the stored build number with the installed versionCode. For example, stored 12
		// and installed 13 starts a sync and stores 13. If a sync is already running, nothing is
		// stored, and the check runs again on the next create.
		int build = PhoenixPreference
				.getBuildVersion(getApplicationContext());
		PackageInfo pInfo = null;
		try {
			pInfo = getApplicationContext().getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Sync contacts again after an app update
		if(build<pInfo.versionCode){
			if (!PhoenixPreference.isContactSyning(this)) {
				Logger
						.e("contact sync start in update senior");
				startSync(getApplicationContext());
				SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(this);
				settings.edit().putInt("build_version_number",pInfo.versionCode).commit();
			}
		}

	}

	/**
	 * Runs only when the two package constants match ignoring case and the service flag is on. If
	 * the other package is installed, the service is turned off and its launcher is offered. If
	 * not, a market link is offered, and the service is turned off only when that button is
	 * pressed.
	 */
	private void showAshesDialog() {
		if (PHOENIX_PACKAGE.equalsIgnoreCase(ASHES_PACKAGE)) {
			if (PhoenixPreference.isZaldatiaServiceOn(this)) {
				String appName = getString(AppVenderResource.string.app_name);
				if (PhoenixUtil.isPhoenixInstalled(this, "com.zaldatia")) {

					turnOFF();

					AlertDialog.Builder adb = null;
					adb = new AlertDialog.Builder(this)
							.setTitle(appName)
							.setIcon(AppVenderResource.drawable.info_icon)
							.setMessage(
									getString(
											AppVenderResource.string.app_presence_message,
											appName, appName));
					adb.setPositiveButton(getString(AppVenderResource.string.btn_uninstall, appName),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

										Intent intent = new Intent();
										intent = getPackageManager()
												.getLaunchIntentForPackage(
														"com.zaldatia");
										intent.addCategory(Intent.CATEGORY_LAUNCHER);
										startActivity(intent);

									
								}

							});

					adb.show();

				} else {
					AlertDialog.Builder adb = null;
					String message = getString(
							AppVenderResource.string.other_app_presence_message,
							appName);
					adb = new AlertDialog.Builder(this)
							.setTitle(appName)
							.setIcon(AppVenderResource.drawable.info_icon)
							.setMessage(message);
					adb.setPositiveButton(getString(
							AppVenderResource.string.app_download, appName),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									turnOFF();
									Intent intent = new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("market://details?id=com.zaldatia"));
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
											| Intent.FLAG_ACTIVITY_NO_HISTORY);
									startActivity(intent);

								}

							});
					adb.setNegativeButton(
							getString(
									AppVenderResource.string.request_to_rate_app_alert_no_thanks_lbl,
									appName),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The dialog is reached through the alert field, which is
									// assigned from adb.create() before show.
									alert.dismiss();
								}
							});

					alert = adb.create();
					alert.show();
				}
			}

		}
	}

	/**
	 * Logs out of IM only when logged in and unregisters C2DM only when registered. It writes the
	 * service state as false before starting ZaldatiaNotificationsService.
	 */
	public void turnOFF() {

		// Stop presence service here
		if (PresenceIMHandler.getInstance().isImLoggedIn()) {
			PresenceIMHandler.getInstance().logOutIm();
		}

		// Unregister for C2DM
		if (C2DMessaging.isC2dmRegistered(this)) {
			C2DMessaging.unregister(this);
		}

		PhoenixPreference.setZaldatiaServiceState(this, false);
		startService(new Intent(this, ZaldatiaNotificationsService.class));
	}

	/**
	 * If no account of the vendor type exists, one is requested, and its callback enables
	 * automatic contact sync on the first account before possibly syncing. If an account exists, a
	 * sync starts only when sync_performed_pref_key is still false and the usual sync conditions
	 * hold.
	 */
	private void addSyncAccount() {
		final AccountManager manager = AccountManager.get(this);
		final String zaldatiaAccountType = getResources().getString(
				AppVenderResource.string.zaldatia_account_type);
		final Account[] accounts = manager.getAccountsByType(zaldatiaAccountType);
		if (accounts.length < 1) {

			AccountManagerCallback<Bundle> amc = new AccountManagerCallback<Bundle>() {
				@Override
				public void run(AccountManagerFuture<Bundle> future) {
					// The accounts are queried again here because the earlier array was taken
					// before addAccount and was empty.
					Account[] accounts = manager
							.getAccountsByType(zaldatiaAccountType);
					if (accounts.length > 0) {
						ContentResolver.setSyncAutomatically(accounts[0],
								"com.android.contacts", true);

						if (!PhoenixPreference
								.isContactSynced(getApplicationContext())
								|| PhoenixPreference
										.isContactAdded(getApplicationContext())) {
							if (!PhoenixPreference
									.isContactSyning(getApplicationContext())) {
								Logger
										.e("start contact sync from addsyncaccount if condition is true");
								startSync(getApplicationContext());
							}
						}
					}
				}
			};
			// Passing this activity lets AccountManager start the authenticator's screen from it.
			// A null handler means the callback runs on the main thread.
			manager.addAccount(zaldatiaAccountType, null, null, null, this, amc,
					null);
		} else {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(this);
			if (!pref
					.getBoolean(
							getString(AppVenderResource.string.sync_performed_pref_key),
							false)) {
				if (!PhoenixPreference.isContactSynced(this)
						|| PhoenixPreference.isContactAdded(this)) {
					if (!PhoenixPreference.isContactSyning(this)) {
						Logger
								.e("start contact sync from addsyncaccount if condition is false");
						startSync(getApplicationContext());
					}
				}

			}
		}
	}

	/**
	 * Created at most once per activity instance. The null check in onResume keeps repeated
	 * resumes from starting another fetch.
	 */
	private AppRatingInfoGetterTask appRatingInfoGetterTask = null;

	@Override
	protected void onResume() {
		super.onResume();
		Intent intent = getIntent();
		showTab(intent);
		AppRatingInfoGetterTask.AppRatingInfo appRatingInfo = PhoenixPreference
				.getAppRatingInfo(this);

		// If the rating criteria are not met, the info is fetched. If they are met, the user
		// agreed to rate and nextPromptDate is in the past (for example now minus one
		// millisecond), the rating dialog is shown.
		if (!appRatingInfo.isRatingCriteriaMet) {
			if (appRatingInfoGetterTask == null) {
				appRatingInfoGetterTask = new AppRatingInfoGetterTask(this);
				appRatingInfoGetterTask.execute();
			}
		} else if ((appRatingInfo.isRatingCriteriaMet && appRatingInfo.willUserRateApp && appRatingInfo.nextPromptDate < System.currentTimeMillis())) {
			showDialog(DIALOG_RATE_APP);
		}

		// An empty VOP country preference triggers a verification request with the stored username
		// and password. Its listener then records the home country MCC.
		if (PhoenixPreference.getVOPSelectedCountryPreference(this)
				.equalsIgnoreCase(""))
		{

			LoginRequest loginRequest = new LoginRequest();

			loginRequest.setUsername(PreferenceManager
					.getDefaultSharedPreferences(this).getString("userName",
							""));
			loginRequest.setPassword(PreferenceManager
					.getDefaultSharedPreferences(this).getString("password",
							""));

			// Fire task for finding user's home country mcc.
			new CheckUserVerificationStatusTask(new LoginResponseListener(),
					loginRequest, getApplicationContext()).execute();

		}

	}

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Casts the binder to SipService.SipBinder, so this works only with the local binder
			// that SipService returns.
			sipService = ((SipService.SipBinder) service).getService();

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			sipService = null;
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinds only when the connection has delivered a service. If the binding was requested
		// but never connected, sipService is still null and no unbind happens.
		if (serviceConnection != null && sipService != null) {
			unbindService(serviceConnection);
		}

		if (sipStateBroadcastReceiver != null) {
			unregisterReceiver(sipStateBroadcastReceiver);
		}
	}

	/**
	 * setIntent is not called, so getIntent in onResume still returns the launch intent. Tab and
	 * dialog requests in the new intent are applied only by the calls below.
	 */
	@Override
	protected void onNewIntent(Intent newintent) {
		super.onNewIntent(newintent);
		if (newintent.getExtras() != null) {

			// When the logout flag is set, preferences are cleared and the login screen opens. The
			// dialog and tab handling below still runs on this intent.
			if (newintent.getBooleanExtra(EXTRA_LOGOUT, false))
			{
				PhoenixPreference.clearPref(getApplicationContext());
				Intent intent = new Intent(this, SignupLoginScreen.class);
				startActivity(intent);
				this.finish();

			}
		}
		displayDialog(newintent);
		showTab(newintent);
		// a number (PromptonSMSActivity) reaches the running screen here: its text message tab, as in onCreate
		if (!TextUtils.isEmpty(newintent.getStringExtra(Utils.phoneNumber))) {
			TextMessageScreen.destinationNumber = newintent.getStringExtra(Utils.phoneNumber);
			switchTab(TAB_TEXTMESSAGE);
		}
	}

	/**
	 * Each case builds its dialog and shows it itself. The Wi-Fi case then falls through to
	 * default, so that call returns what the superclass gives.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		switch (dialogId) {
		case DIALOG_CALL_NOW:
			return new AlertDialog.Builder(ZaldatiaMain.this)
					.setPositiveButton(getString(AppVenderResource.string.later),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The dialog is removed rather than dismissed, so each
									// showDialog rebuilds it. The Later button leads on to the
									// invite dialog.
									removeDialog(DIALOG_CALL_NOW);
									showDialog(DIALOG_INVITE_NOW);
								}
							})
					.setNegativeButton(getString(AppVenderResource.string.call_now),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									removeDialog(DIALOG_CALL_NOW);
									switchTab(TAB_DIALER);
								}
							})
					.setTitle(getString(AppVenderResource.string.call_normally_dialog_title))
					.setMessage(
							getString(AppVenderResource.string.call_normally_dialog_text, getString(AppVenderResource.string.app_name)))
					.show();
		case DIALOG_INVITE_NOW:
			// Built on every show because the dialog is removed after each button, so the current
			// reward amount is read each time.
			inviteFriendText = getString(
					AppVenderResource.string.invite_friends_text,
					getString(AppVenderResource.string.app_name),
					PhoenixPreference.getTellFriendRewardInSmallUnits(this),
					getString(AppVenderResource.string.app_name));

			return new AlertDialog.Builder(ZaldatiaMain.this)
					.setPositiveButton(getString(AppVenderResource.string.later),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0,
										int which) {
									removeDialog(DIALOG_INVITE_NOW);

								}
							})
					.setNegativeButton(getString(AppVenderResource.string.invite_now),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0,
										int which) {
									removeDialog(DIALOG_INVITE_NOW);
									// Index 4 is TAB_EARNCREDIT.
									tabHost.setCurrentTab(4);
								}
							}).setTitle(getString(AppVenderResource.string.invite_your_friends))
					.setMessage(inviteFriendText).show();

		case DIALOG_ABOUT:
			return new AlertDialog.Builder(ZaldatiaMain.this)
					.setPositiveButton(getString(AppVenderResource.string.btn_ok),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0,
										int which) {
									removeDialog(DIALOG_ABOUT);

								}
							})
					.setTitle(getString(AppVenderResource.string.about))
					.setMessage(
							getString(AppVenderResource.string.about_zaldatia,
									getString(AppVenderResource.string.app_name),
									PhoenixUtil.getAppVersion(this),
									PhoenixUtil.getAppBuildStamp(this),
									getString(AppVenderResource.string.domain))).show();

		case DIALOG_RATE_APP: {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(getString(
					AppVenderResource.string.request_to_rate_app_alert_title,
					getString(AppVenderResource.string.app_name)));
			adb.setMessage(getString(AppVenderResource.string.request_to_rate_app_alert_body));
			adb.setPositiveButton(
					getString(AppVenderResource.string.request_to_rate_app_alert_no_thanks_lbl),
					new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int which) {
					// No thanks and Yes both store false and Later stores true. onResume shows
					// this prompt again only while the stored info says the user will rate.
					PhoenixPreference.setAppRatingInfo(ZaldatiaMain.this, false);
					removeDialog(DIALOG_RATE_APP);

				}
			});

			adb.setNeutralButton(
					getString(AppVenderResource.string.request_to_rate_app_alert_do_it_later_lbl),
					new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int which) {
					PhoenixPreference.setAppRatingInfo(ZaldatiaMain.this, true);
					removeDialog(DIALOG_RATE_APP);

				}
			});

			adb.setNegativeButton(
					getString(AppVenderResource.string.request_to_rate_app_alert_yes_lbl),
					new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int which) {
					PhoenixPreference.setAppRatingInfo(ZaldatiaMain.this, false);
					startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse("market://details?id=com.zaldatia")));
					removeDialog(DIALOG_RATE_APP);

				}
			});

			AlertDialog diag = adb.show();
			return diag;
		}
		case DIALOG_WIFI_SETTINGS: {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(getString(AppVenderResource.string.wifi_settings_popup_title,getString(AppVenderResource.string.app_name)));
			adb.setIcon(AppVenderResource.drawable.info_icon);
			adb.setMessage(getString(AppVenderResource.string.wifi_settings_popup_message,getString(AppVenderResource.string.app_name)));
			adb.setPositiveButton(
					getString(AppVenderResource.string.no_thanks_lbl),
					new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialong, int which) {

					// Both Wi-Fi buttons lead on to the call-now dialog, but only Use Wi-Fi turns
					// on Wi-Fi calling and marks the popup as shown.
					showDialog(DIALOG_CALL_NOW);

				}
			});

			adb.setNegativeButton(
					getString(AppVenderResource.string.use_wifi_lbl),
					new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialong, int which) {
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ZaldatiaMain.this);
	        		pref.edit().putBoolean(getString(AppVenderResource.string.wifi_calling_key_pref), true).commit();
	        		PhoenixPreference.setSettingsWifiPopupShown(ZaldatiaMain.this, true);
					showDialog(DIALOG_CALL_NOW);

				}
			});

			adb.show();
		}
			
		default:

		}
		return super.onCreateDialog(dialogId);
	}

	/**
	 * Commits contact_syncing as true, then starts ZaldatiaContactService with the postContacts
	 * action. It is static so the account callback can call it with the application context.
	 */
	public static void startSync(Context context) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		// commit() writes the flag synchronously, so it is stored before the contact service
		// starts.
		settings.edit().putBoolean("contact_syncing", true).commit();

		Intent intent = new Intent(context, ZaldatiaContactService.class);
		intent.setAction("postContacts");
		context.startService(intent);
	}

	/*
	 * *****************************
	 * ********************************** *** Managing sip ***********
	 * **********************************
	 * ********************************
	 */
	private class SipStateBroadcastReceiver extends BroadcastReceiver {
		/**
		 * Any registration change tries to bind. bindService binds only when SIP is registered and
		 * not already bound.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("zaldatia main sipRegistrationReceiver",
					"-----------------sip status changed---------");
			bindService();
		}
	}

	/**
	 * Dialogs from intents show only while isFirstTime is still true, default true, and the extra
	 * is positive. isFirstTime is then set to false, so only one such dialog is ever shown this
	 * way. For example, a value of 6 opens the Wi-Fi prompt.
	 */
	private void displayDialog(Intent intent) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		boolean showDialogs = prefs.getBoolean("isFirstTime", true);
		if (!showDialogs || intent.getExtras() == null
				|| intent.getExtras().getInt(EXTRA_DIALOG_TO_SHOW, 0) <= 0) {
			return;
		}
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putBoolean("isFirstTime", false).commit();
		showDialog(intent.getExtras().getInt(EXTRA_DIALOG_TO_SHOW));
		// Removing the extra keeps a later pass over the same intent from showing the dialog
		// again.
		intent.removeExtra(EXTRA_DIALOG_TO_SHOW);

		showAshesDialog();

	}

	/**
	 * A value of -1 means no tab was requested. The extra is removed after use because onResume
	 * calls this with getIntent on every resume, and keeping it would undo the user's later tab
	 * choice each time.
	 */
	private void showTab(Intent intent) {
		if (intent.getExtras() != null) {
			int tabToShow = intent.getExtras().getInt(EXTRA_TAB_TO_SHOW, -1);
			if (tabToShow >= 0) {
				tabHost.setCurrentTab(intent.getExtras().getInt(
						EXTRA_TAB_TO_SHOW));
				intent.removeExtra(EXTRA_TAB_TO_SHOW);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater menuInflater = new MenuInflater(this);

		// The configurable build uses the optional menu resource; other builds use the main menu.
		if (!Zaldatia.isConfigurable()) {
			menuInflater.inflate(AppVenderResource.menu.main_menu, menu);
		} else {
			menuInflater.inflate(AppVenderResource.menu.main_menu_optional, menu);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = true;

		switch (item.getItemId()) {

		case R.id.help:
			String url = getString(AppVenderResource.string.app_help_url,
					getString(AppVenderResource.string.domain));
			if (!url.startsWith("http://") && !url.startsWith("https://")) {
				url = "http://" + url;
			}
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(i);
			break;
		case R.id.about:
			showDialog(DIALOG_ABOUT);
			break;

		case R.id.codec_settings:
			Intent codecSettingActivity = new Intent(this,
					CodecSettingsActivity.class);
			startActivityForResult(codecSettingActivity,
					CODEC_SETTINGS_REQUEST_CODE);
			break;
		default:
			processed = super.onOptionsItemSelected(item);
		}

		return processed;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i("onActivityResult---------------" + sipService, ">>>"
				+ requestCode);
		// Restarts SIP for every request and result code, but only when the service is connected.
		if (sipService != null) {
			sipService.reStartSip();
		}
	}

	private void bindService() {

		// Binds only in the configurable build, only after the app reports SIP as registered, and
		// only when not already connected.
		if (Zaldatia.isConfigurable()) {
			if (zaldatia.isSipRegisterd()) {
				if (sipService == null) {
					bindService(new Intent(this, SipService.class),
							serviceConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onTabChanged(String tabId) {
		// Leaving for any tab other than text message or contacts clears the chat flag and logs
		// out of IM if logged in.
		if (!tabId.equals("textmessage") && !tabId.equals("contacts")) {
			isChatTab = false;
			if (PresenceIMHandler.getInstance().isImLoggedIn()) {

				PresenceIMHandler.getInstance().logOutIm();
			}
		} else if (tabId.equals("textmessage")) {
			isChatTab = true;
		}
		// The dialer forces portrait. Every other tab goes back to the default orientation, so the
		// lock is removed as soon as the user leaves the dialer.
		if (DIALER_TAB_TAG.equals(tabId)) {
			// Locks phone in portrait mode when dialer tab is selected.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	public void switchTab(int tab) {
		tabHost.setCurrentTab(tab);
	}

	/**
	 * Acts only on initialized responses and ignores the exception argument. An OK status stores
	 * the first home MCC as a string, a timeout does nothing, and an invalid-user status logs the
	 * user out.
	 */
	public class LoginResponseListener implements ITaskListener<LoginResponse> {

		@Override
		public void onTaskResult(LoginResponse result, Exception ex) {

			if(result.isInit()){
				if (result.getStatusCode() == Integer
						.parseInt(getString(AppVenderResource.string.srvr_code_ok))) {
	
					CurrentLocation.getInstance(
							zaldatia.getApplicationContext()).setHomeCountryMCC(""+result.getHomemCC().get(0));
	
				}else if(result.getStatusCode() ==Integer.parseInt(
						getString(AppVenderResource.string.connection_timed_out))) {
					
	
				} else if (result
						.getStatusCode() == Integer
						.parseInt(getString(AppVenderResource.string.srvr_code_invalid_user))) {
	
					CallUtil.logout(getApplicationContext());
	
				}
			}
		}

		@Override
		public void onPreExecute() {

		}
	}


}
