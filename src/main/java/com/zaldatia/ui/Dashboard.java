/*
 * Runs the home screen that shows the signed-in user's name, number, picture and balance, a
 * missed-call badge, and a switch that turns the calling service on or off. onCreate binds the
 * views, starts the picture fetch, fetches user details when any are missing, and registers the
 * SIP-registration receiver, the message observer and the preference listener. onDestroy
 * unregisters those three. Each onResume re-registers the call-log observer, syncs the switch with
 * the stored service state, refreshes the badge, requests the balance and may ask about Wi-Fi
 * while roaming. onPause removes the call-log observer again, so the badge is only updated live
 * while the screen is visible.
 */
package com.zaldatia.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zaldatia.R;
import com.zaldatia.Zaldatia;
import com.zaldatia.c2dm.C2DMessaging;
import com.zaldatia.data.beans.CheckBalanceRequest;
import com.zaldatia.data.beans.CheckBalanceResponse;
import com.zaldatia.data.beans.UserInfo;
import com.zaldatia.im.PresenceIMHandler;
import com.zaldatia.listeners.MessageStateListner;
import com.zaldatia.log.Logger;
import com.zaldatia.notifications.ZaldatiaNotificationsService;
import com.zaldatia.observer.PhoenixMessageObserver;
import com.zaldatia.providers.CallLog;
import com.zaldatia.providers.MessageInfo;
import com.zaldatia.service.ServiceFactory;
import com.zaldatia.service.SipService;
import com.zaldatia.sip.VSipManager;
import com.zaldatia.task.BalanceTask;
import com.zaldatia.task.ITaskListener;
import com.zaldatia.task.UserImageFetcherTask;
import com.zaldatia.task.UserInfoGetterFromPaymentService;
import com.zaldatia.utils.CallUtil;
import com.zaldatia.utils.CompetitorList;
import com.zaldatia.utils.PhoenixPreference;
import com.zaldatia.utils.PhoenixUtil;
import com.zaldatia.utils.Resource;
import com.zaldatia.utils.devicespecs.HardwareSpecsUtil;
import com.zaldatia.widget.DontPressWithParentLayout;

public class Dashboard extends Activity implements MessageStateListner,
		SharedPreferences.OnSharedPreferenceChangeListener {

	private RelativeLayout userInfoContainer;
	private DontPressWithParentLayout dashboardRightActionButton;
	private TextView missCallCountView;
	private TextView userName;
	private TextView userStatus;
	private PhoenixLogContentObserver phoenixLogContentObserver;
	/**
	 * Divisor for the package duration in CheckBalanceTaskListener, which shows a package line
	 * only above this value and divides by it, so 300 shows as 5.
	 */
	private final long ONE_MINUTE = 1 * 60;
	private TextView balanceView;
	private CheckBalanceTaskListener checkBalanceTaskListener;
	private SharedPreferences settings;
	private ToggleButton zaldatiaOnOffButton;
	private UserImageFetcherTask userImageFetcher;
	private Bitmap photo;
	private ImageView userImage;
	/**
	 * Static, so it is shared by every Dashboard instance; it is true only between onResume and
	 * onPause, and onZaldatiaOnOfClicked uses it to choose between the confirmation dialog and an
	 * immediate turnOFF.
	 */
	private static boolean isResumedAlready = false;
	public static final int CALL_QUALITY_FEEDBACK = 1;
	public static final int CALL_QUALITY_OPTIONS = 2;
	public static final int FEEDBACK_RATING = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dashboard);
		// Created here, once, because every onResume hands this same listener to a new
		// BalanceTask.
		checkBalanceTaskListener = new CheckBalanceTaskListener();
		userInfoContainer = (RelativeLayout) findViewById(R.id.user_info_container);
		dashboardRightActionButton = (DontPressWithParentLayout) findViewById(R.id.dashboardRightActionButton);
		missCallCountView = (TextView) findViewById(R.id.miss_call_count);
		zaldatiaOnOffButton = (ToggleButton) findViewById(R.id.zaldatiaOnOffButton);
		balanceView = (TextView) findViewById(R.id.lblUserBalanceDashboard);
		userImage = (ImageView) findViewById(R.id.userImageDashboard);
		settings = PreferenceManager.getDefaultSharedPreferences(this
				.getApplicationContext());
		// The same "userName" preference is later shown as the phone number label in onResume and
		// is passed here to the picture fetch.
		String userNameString = settings.getString("userName", "");
		ImageFetcherTaskListener imageFetcherTaskListener = new ImageFetcherTaskListener();
		userImageFetcher = new UserImageFetcherTask(this,
				imageFetcherTaskListener, userNameString);
		userImageFetcher.execute((Void[]) null);
		String firstName = settings.getString("firstName", "");
		String lastName = settings.getString("lastName", "");
		String email = settings.getString("email", "");
		userName = (TextView) findViewById(R.id.lblUserName);
		// Contacts the payment service only when at least one of first name, last name or email is
		// empty. The task is given the shared preferences, and if the names change there,
		// onSharedPreferenceChanged refreshes the name label.
		if (TextUtils.isEmpty(firstName) || TextUtils.isEmpty(lastName)
				|| TextUtils.isEmpty(email)) {
			SharedPreferences settings1 = settings;
			String userInfoServiceAPI = this
			.getString(R.string.get_user_info_url, getString(R.string.domain));
			String userAgent = PhoenixUtil.getUserAgent(this);
			UserInfoGetterFromPaymentService userInfoGetterFromPaymentService = new UserInfoGetterFromPaymentService(
					settings1, userInfoServiceAPI, userAgent);
			userInfoGetterFromPaymentService.execute((Void[]) null);
		}

		// Paired with the guarded unregisterReceiver in onDestroy; the broadcast re-enables the
		// switch once SIP registration finishes.
		registerReceiver(sipRegistrationReceiver, new IntentFilter(
				"com.zaldatia.service.SIP_REGISTRATION_COMPLETE"));

		userInfoContainer.setBackgroundDrawable(Resource
				.getUserInfoSelectorDrawable(this));
		dashboardRightActionButton.setBackgroundDrawable(Resource
				.getBalanceSelectorDrawable(this));

		// Observes the message provider and all its descendant URIs; messageHandler does nothing
		// in handleMessage, so it only supplies the thread. The observer is unregistered in
		// onDestroy.
		phoenixMessageObserver = new PhoenixMessageObserver(this,
				messageHandler);
		getContentResolver().registerContentObserver(
				MessageInfo.PhoenixMessageInfo.CONTENT_URI, true,
				phoenixMessageObserver);

		// The activity itself is the listener, which keeps it registered until onDestroy removes
		// it.
		SharedPreferences defaultPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		defaultPreferences.registerOnSharedPreferenceChangeListener(this);
		// The competitor lookup runs off the main thread, and its result goes to
		// CompetitorFetcher, whose onTaskResult does nothing.
		CompetitorFetcher competitorFetcher = new CompetitorFetcher();
		new CompetitorFetcherTask(competitorFetcher).execute((Void[]) null);
	}

	/**
	 * The positive button carries the "no" label and puts the switch back to on. The negative
	 * button carries "yes" and calls turnOFF.
	 */
	private void showZaldatiaTurnOffAlert() {
		new AlertDialog.Builder(this)
				.setTitle(
						getString(R.string.zaldatia_turn_off_alert_title,
								getString(R.string.app_name)))
				.setIcon(R.drawable.info_icon)
				.setMessage(
						getString(R.string.zaldatia_turn_off_alert_message,
								getString(R.string.app_name)))
				.setPositiveButton(getString(R.string.no_lbl),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The click has already unchecked the switch, so the check, icon
								// and enabled state are restored by hand.
								zaldatiaOnOffButton.setChecked(true);
								zaldatiaOnOffButton
										.setBackgroundResource(R.drawable.zaldatia_on_button_icon);
								zaldatiaOnOffButton.setEnabled(true);
								zaldatiaOnOffButton.invalidate();
							}
						})
				.setNegativeButton(getString(R.string.yes_lbl),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								turnOFF();
							}
						}).show();
	}

	/**
	 * Undoes onZaldatiaOnOfClicked in reverse: it logs out of IM, unregisters C2DM when either
	 * C2DM flag is set and unregisters SIP. Only then does it store the off state, stop SipService
	 * and start the notifications service.
	 */
	public void turnOFF() {
		if (PresenceIMHandler.getInstance().isImLoggedIn()) {
			PresenceIMHandler.getInstance().logOutIm();
		}
		if (C2DMessaging.isC2dmRegistered(this)
				|| PhoenixPreference.isC2DMRegistered(this)) {
			C2DMessaging.unregister(this);
		}
		if (VSipManager.getInstance().isSipRegistered()) {
			VSipManager.getInstance().unRegisterSip();
		}
		zaldatiaOnOffButton.setBackgroundResource(R.drawable.zaldatia_off_button_icon);
		PhoenixPreference.setZaldatiaServiceState(this, false);
		stopService(new Intent(this, SipService.class));
		this.zaldatiaOnOffButton.setEnabled(true);
		startService(new Intent(this, ZaldatiaNotificationsService.class));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The observer is created once and reused; it is registered on every resume and
		// unregistered in onPause.
		if (phoenixLogContentObserver == null) {
			phoenixLogContentObserver = new PhoenixLogContentObserver(
					phoenixLogHanlder);
		}
		getContentResolver().registerContentObserver(
				CallLog.PhoenixCallLog.CONTENT_URI, true,
				phoenixLogContentObserver);

		// The stored service state, not the switch's last position, decides what is shown after
		// every return to the screen.
		if (PhoenixPreference.isZaldatiaServiceOn(this)) {
			zaldatiaOnOffButton.setChecked(true);
			zaldatiaOnOffButton.setBackgroundResource(R.drawable.zaldatia_on_button_icon);
		} else {
			zaldatiaOnOffButton.setChecked(false);
			zaldatiaOnOffButton.setBackgroundResource(R.drawable.zaldatia_off_button_icon);
		}
		zaldatiaOnOffButton.invalidate();
		checkAndUpdateMessageCount();
		// Badge rule, repeated in PhoenixLogContentObserver: a count above 9 shows "9+", 1 to 9
		// shows the digit, and 0 or less hides the view. For example, 12 gives "9+" and 3 gives
		// "3".
		int missedCallCount = ServiceFactory.getInstance()
				.getLogContentService().getMissedCallCount(this);
		if (missedCallCount > 0) {
			missCallCountView.setVisibility(View.VISIBLE);
			if (missedCallCount > 9) {
				missCallCountView.setText("9+");
			} else if (missedCallCount > 0 && missedCallCount < 10) {
				missCallCountView.setText(String.valueOf(missedCallCount));
			} else {
				missCallCountView.setVisibility(View.VISIBLE);
			}

		} else {
			missCallCountView.setVisibility(View.INVISIBLE);
		}
		// Sends a new balance request on every resume, built from the stored credentials; the
		// result arrives in CheckBalanceTaskListener on the main thread.
		UserInfo userInfo = PhoenixPreference.getUserInfo(this);
		CheckBalanceRequest checkBalanceRequest = new CheckBalanceRequest();
		String url = getString(R.string.check_balance_url, getString(R.string.domain));
		checkBalanceRequest.setUrl(url);
		checkBalanceRequest.setUserName(userInfo.getUsername());
		checkBalanceRequest.setPassword(userInfo.getPassword());
		checkBalanceRequest.setUserAgent(PhoenixUtil.getUserAgent(this));
		checkBalanceRequest.setMultilang(getString(R.string.multilang));
		checkBalanceRequest.setLanguage(getString(R.string.language));
		new BalanceTask(checkBalanceTaskListener, checkBalanceRequest).execute();
		// userStatus is assigned in the same main-thread pass that started BalanceTask, so it is
		// set before onTaskResult can use it.
		userStatus = (TextView) findViewById(R.id.userStatus);
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this.getApplicationContext());
		TextView lblUserPhoneNumber = (TextView) findViewById(R.id.lblUserPhoneNumber);
		lblUserPhoneNumber.setText(settings.getString("userName", ""));
		userName.setText(settings.getString("firstName", "") + " "
				+ settings.getString("lastName", ""));

		isResumedAlready = true;
		
		// The roaming Wi-Fi question is only considered when the hardware checks mark SIP as
		// enabled.
		if(PhoenixPreference.shouldSipBeEnabledBasedOnHardwareSepcs(this) == HardwareSpecsUtil.ShouldEnableSip.STATE_ENABLED){
			useWifiOnRoaming();
		}
		
	}

	/**
	 * While roaming, asks at most once, and only if Wi-Fi calling is off. Both buttons record that
	 * the question was asked, and "use Wi-Fi" also turns Wi-Fi calling on and starts SipService.
	 * When not roaming, the flag is cleared so the next roaming period asks again.
	 */
	private void useWifiOnRoaming() {
		if (CallUtil.isNetworkRoaming()) {
			if (!PhoenixPreference.getWifiCalling(this)
					&& !PhoenixPreference
							.hasAlreadyAskedAboutUseWifiOnRoaming(this)) {
				new AlertDialog.Builder(this).setTitle(getString(R.string.use_wifi_on_roaming_alert_title))
						.setIcon(R.drawable.info_icon)
						.setMessage(getString(R.string.use_wifi_on_roaming_alert_message, getString(R.string.app_name)))
						.setNeutralButton(getString(R.string.no_thanks_lbl),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										PhoenixPreference
												.setHasAlreadyAskedAboutUseWifiOnRoaming(
														Dashboard.this, true);
									}
								})
						.setPositiveButton(getString(R.string.use_wifi_lbl),
								new android.content.DialogInterface.
								OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										PhoenixPreference.setWifiCalling(
												Dashboard.this, true);
										PhoenixPreference
											.setHasAlreadyAskedAboutUseWifiOnRoaming(
													Dashboard.this, true);
										startService(new Intent(Dashboard.this, SipService.class));
									}
								}).show();
			}
		} else {
			PhoenixPreference.setHasAlreadyAskedAboutUseWifiOnRoaming(this, false);
		}
	}

	/**
	 * Has no message handling; it is only the Handler given to PhoenixMessageObserver.
	 */
	private Handler messageHandler = new Handler() { // messageHandler
		public void handleMessage(Message msg) {

		}
	};

	/**
	 * Fires on "com.zaldatia.service.SIP_REGISTRATION_COMPLETE"; it re-enables the switch and
	 * matches its icon to its current checked state.
	 */
	private BroadcastReceiver sipRegistrationReceiver = new BroadcastReceiver() { // broadcastReceiver
		@Override
		public void onReceive(Context context, Intent intent) {
			zaldatiaOnOffButton.setEnabled(true);
			if (zaldatiaOnOffButton.isChecked()) {
				zaldatiaOnOffButton
						.setBackgroundResource(R.drawable.zaldatia_on_button_icon);
			} else {
				zaldatiaOnOffButton
						.setBackgroundResource(R.drawable.zaldatia_off_button_icon);
			}
		}
	};

	class CheckBalanceTaskListener implements ITaskListener<CheckBalanceResponse> {

		public CheckBalanceTaskListener() {
		}

		@Override
		public void onPreExecute() {
			Logger.v("CheckBalanceTaskListener.onPreExecute()");
		}

		@Override
		public void onTaskResult(CheckBalanceResponse result, Exception e) {
			// A null result leaves status and balance untouched, and the exception argument is
			// never read.
			if (result != null) {
				// Order matters: a package longer than ONE_MINUTE wins over the unverified notice,
				// which wins over the plain balance label; for example, a duration of 120 shows
				// the package text with 2.
				if (result.getPackageDuration() > ONE_MINUTE) {
					userStatus.setText(getString(R.string.packages_info, result
							.getPackageDuration()
							/ ONE_MINUTE));
					userStatus.setSelected(true);
				} else if (!settings.getBoolean("isVerified", false)) {
					userStatus.setText(getString(R.string.unverified));
					userStatus.setSelected(true);
				} else {
					userStatus.setText(getString(R.string.balance_lbl));
					userStatus.setSelected(true);
				}
				// Pads a one-digit fraction with "0", so "4.5" becomes "4.50" and "5.0" becomes
				// "5.00", while "4.25" stays as is. The text form of the amount needs a '.' for
				// index 1 to exist.
				String[] amountSplitted = String
						.valueOf(result.getAmount()).split(
								("[.]"));
				balanceView
						.setText(result.getCurrency()
								+ (amountSplitted[1].length() > 1 ? result
										.getAmount() : (result.getAmount()
										+ "0")));
				// Amounts below 5 are red, and 5 or more are green, so 4.99 is red and 5.00 is
				// green.
				if(result.getAmount() < 5){
					balanceView.setTextColor(getResources().
							getColor(R.color.text_color_red));
				}else{
					balanceView.setTextColor(getResources().
							getColor(R.color.balance_green_text_color));
				}
			}
		}
	}

	@Override
	protected void onPause() {
		// Balances the registration in onResume, so call-log changes are not observed while the
		// screen is in the background.
		getContentResolver().unregisterContentObserver(
				phoenixLogContentObserver);
		isResumedAlready = false;
		super.onPause();
	}

	public void onCallHistoryClicked(View v) {

		Intent callHistoryIntent = new Intent(this, CallHistory.class);
		startActivity(callHistoryIntent);
	}

	public void onMessageHistoryClicked(View view) {
		Intent messageHistoryIntent = new Intent(this,
				MessageHistoryScreen.class);
		startActivity(messageHistoryIntent);

	}

	public void onMyInfoClicked(View view) {
		Intent myInfoIntent = new Intent(this, MyInfo.class);
		startActivity(myInfoIntent);
	}

	public void onTopUpClicked(View view) {
		Intent paymentInfoIntent = new Intent(this, PaymentInfoScreen.class);
		startActivity(paymentInfoIntent);
	}

	public void onShowTourClicked(View view) {
		Intent tourScreenIntent = new Intent(this, TourScreen.class);
		// Tells TourScreen it was opened from this screen.
		tourScreenIntent.putExtra("fromDashboard", true);
		startActivity(tourScreenIntent);
	}

	public void onCallNowClicked(View view) {
		Intent zaldatiaMainIntent = new Intent(this, ZaldatiaMain.class);
		zaldatiaMainIntent.putExtra("tabToShow", 2);
		startActivity(zaldatiaMainIntent);
	}

	/**
	 * By the time this runs, the ToggleButton has already flipped its checked state, so checked
	 * means the user is turning the service on. C2DM registration is requested unless both C2DM
	 * flags are already set.
	 */
	public void onZaldatiaOnOfClicked(View view) {
		if (zaldatiaOnOffButton.isChecked()) {
			if (!C2DMessaging.isC2dmRegistered(this)
					|| !PhoenixPreference.isC2DMRegistered(this)) {
				C2DMessaging.register(this);
			}
			zaldatiaOnOffButton.setBackgroundResource(R.drawable.zaldatia_on_button_icon);
			PhoenixPreference.setZaldatiaServiceState(this, true);
			this.startService(new Intent(this, SipService.class));
			this.startService(new Intent(this, ZaldatiaNotificationsService.class));
		} else {
			// The confirmation dialog is shown only while the screen is resumed; otherwise the
			// service is turned off at once.
			if(isResumedAlready){
				showZaldatiaTurnOffAlert();
			}else{
				this.turnOFF();
			}
		}
	}

	public void onSettingsClicked(View view) {
		Intent myInfoIntent = new Intent(this, MainSettings.class);
		startActivity(myInfoIntent);
	}

	public void onSendFeedbackClicked(View view) {
		// Sends through a chooser; the body is filled with the username, app version and user
		// agent for support.
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@mail.example"});
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(
				R.string.support_email_text, getString(R.string.app_name)));
		emailIntent
				.putExtra(
						Intent.EXTRA_TEXT,
						getString(
								R.string.support_email_txt,
								PhoenixPreference.getUserInfo(this)
										.getUsername(),
								PhoenixUtil.getAppVersion(this),
								PhoenixUtil.getUserAgent(this)));
		startActivity(Intent.createChooser(emailIntent,
				getString(R.string.send_email)));
	}

	/**
	 * Set in onCreate and unregistered in onDestroy.
	 */
	private PhoenixMessageObserver phoenixMessageObserver;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getContentResolver().unregisterContentObserver(phoenixMessageObserver);
		PreferenceManager.getDefaultSharedPreferences(this)
				.unregisterOnSharedPreferenceChangeListener(this);
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; the exception is caught and logged so teardown still finishes.
		try {
			unregisterReceiver(sipRegistrationReceiver);
		} catch (IllegalArgumentException e) {
			Logger.e("sipRegistrationReceiver Receiver not registered");
		}
	}

	/**
	 * Called from onResume and onMessageReceived but has an empty body, so message counts are not
	 * shown.
	 */
	private void checkAndUpdateMessageCount() {
	}

	@Override
	public void onMessageReceived() {
		checkAndUpdateMessageCount();
	}

	/**
	 * Because the Handler passed in is created on the main thread, onChange runs there, which lets
	 * it update missCallCountView directly; it recomputes the badge from the log service on every
	 * change.
	 */
	class PhoenixLogContentObserver extends ContentObserver {

		public PhoenixLogContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			int missedCallCount = ServiceFactory.getInstance()
					.getLogContentService().getMissedCallCount(Dashboard.this);
			if (missedCallCount > 0) {
				missCallCountView.setVisibility(View.VISIBLE);
				if (missedCallCount > 9) {
					missCallCountView.setText("9+");
				} else if (missedCallCount > 0 && missedCallCount < 10) {
					missCallCountView.setText(String.valueOf(missedCallCount));
				} else {
					missCallCountView.setVisibility(View.VISIBLE);
				}
			} else {
				missCallCountView.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Looks up which installed components handle outgoing-call and call-button intents. The result
	 * is delivered to the listener on the main thread, always with a null exception.
	 */
	public class CompetitorFetcherTask extends
			AsyncTask<Void, Void, CompetitorList> {

		private ITaskListener<CompetitorList> iListener;

		public CompetitorFetcherTask(
				ITaskListener<CompetitorList> listener) {
			this.iListener = listener;
		}

		@Override
		protected CompetitorList doInBackground(Void... params) {
			CompetitorList competitorList = PhoenixUtil
					.getCompetitorReceiversAndActivityNames(Dashboard.this,
							Intent.ACTION_NEW_OUTGOING_CALL,
							"android.intent.action.CALL_BUTTON", false);
			return competitorList;
		}

		@Override
		protected void onPostExecute(CompetitorList nameList) {
			super.onPostExecute(nameList);
			// The listener is only called from onPostExecute, so it always runs on the main
			// thread.
			iListener.onTaskResult(nameList, null);
		}
	}

	/**
	 * Receives the competitor list but currently ignores it.
	 */
	public class CompetitorFetcher implements ITaskListener<CompetitorList> {

		public CompetitorFetcher() {
		}

		public void onPreExecute() {

		}

		@Override
		public void onTaskResult(CompetitorList nameList, Exception e) {
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Only first and last name changes refresh the label; other keys, including "userName",
		// are ignored here until the next onResume.
		if ("firstName".equals(key) || "lastName".equals(key)) {
			userName.setText(sharedPreferences.getString("firstName", "") + " "
					+ sharedPreferences.getString("lastName", ""));
		}
	}

	/**
	 * Has no message handling; it only sets the thread on which PhoenixLogContentObserver.onChange
	 * runs.
	 */
	private Handler phoenixLogHanlder = new Handler() {
		public void handleMessage(android.os.Message msg) {

		};
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private class ImageFetcherTaskListener implements
			ITaskListener<Bitmap> {

		@Override
		public void onPreExecute() {
			Logger.v("ImageFetcherTaskListener.onPreExecute()");
		}

		@Override
		public void onTaskResult(Bitmap result, Exception e) {
			// Applies the image only when both the bitmap and the view exist. The cast requires
			// the application object to be a Zaldatia.
			if (result != null && userImage != null) {
				((Zaldatia) getApplicationContext()).setMyBitmap(result);
				// Keeps the bitmap in a field in addition to storing it on the application object.
				photo = result;
				userImage.setImageBitmap(photo);
			}
		}
	}
}
