/*
 * Brings up a SIP registration when the service is started for one incoming or outgoing call, and
 * tears it down afterwards. onStart reads the start intent into fields such as the number,
 * termination type, call rate and auto-answer flag. If the connection preferences and account
 * checks pass, it queues StartRunnable on VSipManager's executor, which registers the profile from
 * getVSipProfile and registers the receivers. The VSipListener callbacks then drive the call.
 * onRegistrationDone queues MakeCallRunnable and arms a one-minute alarm, and onCallEnd writes the
 * call log entry and queues FinalizeDestroyRunnable. Fields written on the main thread in onStart
 * are read later by runnables on the executor.
 */
package com.zaldatia.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.zaldatia.R;
import com.zaldatia.Zaldatia;
import com.zaldatia.c2dm.C2DMessaging;
import com.zaldatia.data.beans.CallRateRequest;
import com.zaldatia.data.beans.CallRateResponse;
import com.zaldatia.data.beans.UserInfo;
import com.zaldatia.log.Logger;
import com.zaldatia.notifications.ZaldatiaNotificationsService;
import com.zaldatia.service.interfaces.ILogContentService;
import com.zaldatia.service.interfaces.ISipService;
import com.zaldatia.sip.SipCallTerminationType;
import com.zaldatia.sip.VSipCall;
import com.zaldatia.sip.VSipManager;
import com.zaldatia.sip.api.VSipProfile;
import com.zaldatia.ui.NoConnectionScreen;
import com.zaldatia.ui.SipCallScreen;
import com.zaldatia.utils.CallUtil;
import com.zaldatia.utils.NetworkUtils;
import com.zaldatia.utils.PhoenixPreference;
import com.zaldatia.utils.PhoenixUtil;
import com.zaldatia.utils.SystemServicesUtil;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

// sip manager
public class SipService extends Service implements ISipService,
		SharedPreferences.OnSharedPreferenceChangeListener, VSipManager.VSipListener {

	/**
	 * Action that onStart matches to set startedForIncommingCall; such a start sets the rate to
	 * the free string and reads EXTRA_AUTO_ANSWER_CALL.
	 */
	public static final String ACTION_START_SERVICE_FOR_INCOMMING_CALL = "com.zaldatia.service.SipService.START_FOR_INCOMMING_CALL";

	/**
	 * Action that onStart matches to set startedForOutgingCall; such a start reads the number,
	 * termination type and rate extras.
	 */
	public static final String ACTION_START_SERVICE_FOR_OUTGOING_CALL = "com.zaldatia.service.SipService.START_FOR_OUTGOING_CALL";

	public static final String APP_PACKAGE = "com.zaldatia";

	public static final String EXTRA_OUTGOING_CALL_NUMBER = "outgoingCallNumber";

	/**
	 * Read by onStart into currentCallRate for outgoing starts; the call gets this text in
	 * onMakeCallSuccess.
	 */
	public static final String EXTRA_OUTGING_CALL_RATE_INFO = "outgoingCallRateInfo";

	public static final String EXTRA_OUTGOING_CALL_TERMINATION_TYPE = "outgoingCallTerminationType";

	/**
	 * makeAudioCall compares the termination type with this value and with
	 * CALL_TERMINATION_TYPE_GSM, ignoring case; any other value, including BOTH, selects
	 * SipCallTerminationType.BOTH.
	 */
	public static final String CALL_TERMINATION_TYPE_SIP = "SIP";

	public static final String CALL_TERMINATION_TYPE_GSM = "GSM";

	public static final String CALL_TERMINATION_TYPE_BOTH_SIP_GSM = "BOTH";

	/**
	 * Read from incoming start intents and copied by launchCallActivity into the SipCallScreen
	 * intent under the same key.
	 */
	public static final String EXTRA_AUTO_ANSWER_CALL = "autoAnswerCall";

	public static final String CALL_NETWORK_TYPE_WIFI = "WIFI";

	public static final String CALL_NETWORK_TYPE_MOBILE_DATA = "MOBILE-DATA-NETWORK";

	public static final String BROADCAST_CALL_STATE_RINGING = "RINGING";

	public static final String BROADCAST_CALL_STATE_IDLE = "IDLE";

	public static final String BROADCAST_CALL_STATE_OFFHOOK = "OFFHOOK";

	/**
	 * Key of the serializable extra in the VPN broadcast; onReceiveInternal compares its string
	 * form with "CONNECTED", ignoring case.
	 */
	private static final String BROADCAST_CONNECTION_STATE = "connection_state";

	private static final String ACTION_VPN_CONNECTIVITY = "vpn.connectivity";
	
	/**
	 * Action of the alarm broadcast armed by startTimoutSipRegistrationTimer and handled by
	 * TimeoutSipRegistrationReceiver.
	 */
	private static String ACTION_TIMEOUT_SIP_REGISTRATION = "com.zaldatia.sip.action.TIMEOUT_SIP_REGISTRATION";

	private ConnectivityManager connectivityManager;

	private ServicePhoneStateReceiver phoneConnectivityReceiver;

	private ServiceDeviceStateReceiver deviceStateReceiver;

	private TelephonyManager telephonyManager;

	public PhoenixPreference prefsWrapper;

	public SipNotifications notificationManager;

	private PowerManager.WakeLock wakeLock;

	private WifiManager.WifiLock wifiLock;

	/**
	 * Static, so one thread is shared by every instance; createLooper creates it on first use.
	 */
	private static HandlerThread executorThread;

	private VSipManager mSipManager;
	
	private TimeoutSipRegistrationReceiver timeoutSipRegistrationReceiver ;
	
	private AlarmManager alarmManager;

	SipBinder sipBinder = new SipBinder();

	/**
	 * Makes acquireResources run its setup once, until releaseResources clears it.
	 */
	private boolean holdsResources = false;

	/**
	 * A VPN broadcast queues RestartRunnable only when its state differs from this value.
	 */
	private boolean lastKnownVpnState = false;

	private String oldIPAddress = "0.0.0.0";

	/**
	 * Acquired once for each connectivity task scheduled by ServiceDeviceStateReceiver.onChanged,
	 * and released when that task is cancelled or runs.
	 */
	private SipWakeLock sipWakeLock;

	private int makeCallStatus = -1;

	private int hangUpStatus = -1;

	/**
	 * Set from the outgoing start intent, from the free string for incoming starts, or by makeCall
	 * and setCurrentCallRate. makeAudioCall passes it on, and onMakeCallSuccess copies it onto the
	 * call.
	 */
	private String currentCallRate = "";

	public Zaldatia zaldatia;

	/**
	 * These two flags decide whether StartRunnable is queued, whether onRegistrationDone places a
	 * call, and which branch startSipStack takes.
	 */
	private boolean startedForIncommingCall = false;

	private boolean startedForOutgingCall = false;

	private String outgoingCallNumber = "";

	/**
	 * Replaced by the intent extra on every outgoing start.
	 */
	private String outgoingCallTerminationType = CALL_TERMINATION_TYPE_SIP;

	private boolean autoAnswerCall = false;
	
	/**
	 * Built in onCreate and again in startTimoutSipRegistrationTimer with the same action and
	 * request code 0. Both destroy runnables cancel the alarm through it.
	 */
	PendingIntent checkCallTimeoutIntent ;

	List<String> mediaServerIPs = new ArrayList<>();

	private static final int TOAST_MESSAGE = 0;

	/**
	 * Shows toast messages posted from worker threads.
	 */
	private Handler serviceHandler = new Handler() {

		// A nonzero arg1 is a string resource id and is shown as a short toast; otherwise obj must
		// be a String, shown as a long toast. For example, startSipStack puts
		// R.string.connection_not_valid in arg1, while onStatusCodeReceived sends "User busy" as
		// obj with arg1 0.
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {

			case TOAST_MESSAGE:

				if (message.arg1 != 0) {

					Toast.makeText(SipService.this, message.arg1, Toast.LENGTH_SHORT).show();

				} else {
					Toast
							.makeText(SipService.this, (String) message.obj, Toast.LENGTH_LONG)
							.show();
				}

				break;
			default:
				break;
			}

		}

	};

	@Override
	public void onCreate() {

		super.onCreate();

		prefsWrapper = new PhoenixPreference(getApplicationContext());

		telephonyManager = SystemServicesUtil.getInstance().getTelephonyManager();

		connectivityManager = SystemServicesUtil.getInstance().getConnectivityManager();

		notificationManager = new SipNotifications(this);
		sipWakeLock = new SipWakeLock();

		zaldatia = (Zaldatia) getApplicationContext();
		
		// Registers this instance for the VSipListener callbacks below.
		mSipManager = VSipManager.getInstance();
		mSipManager.setSipListener(this);
		alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// Created here so that DestroyRunnable can cancel the alarm even when
		// startTimoutSipRegistrationTimer never ran.
		checkCallTimeoutIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_TIMEOUT_SIP_REGISTRATION), 0);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Receivers are dropped before ZaldatiaNotificationsService is started, so this instance
		// gets no more broadcasts.
		unregisterBroadcasts();
		
		startService(new Intent(this, ZaldatiaNotificationsService.class));
	}

	public void cleanStop() {

		// Teardown runs on the SIP executor; DestroyRunnable calls stopSelf only if unregistering
		// succeeds.
		mSipManager.getExecutor().execute(new DestroyRunnable());

	}

	/**
	 * Every branch checks its field for null and then clears it, so repeated calls do nothing
	 * more, and registerBroadcasts can create fresh receivers later. Callers are onDestroy, failed
	 * or ended registration, and call end.
	 */
	private void unregisterBroadcasts() {
		
		if(timeoutSipRegistrationReceiver!=null)
		{
			Log.v("timeout", "unregisterReceiver");
			unregisterReceiver(timeoutSipRegistrationReceiver);
			timeoutSipRegistrationReceiver=null;
		}

		if (deviceStateReceiver != null) {
			try {

				Logger.d("Stop and unregister device receiver");
				// Stop first current receiver
				deviceStateReceiver.stop();

				unregisterReceiver(deviceStateReceiver);

				deviceStateReceiver = null;

			} catch (IllegalArgumentException e) {
				// This is the case when unregister the receiver
				// but nothing have been registered
				Logger.d("Has not to unregister telephony receiver");
			}
		}

		// Also stop the phone state state listener
		if (phoneConnectivityReceiver != null) {
			Logger.d("Unregister telephony receiver");
			// LISTEN_NONE stops all callbacks to the listener, which is then dropped.
			telephonyManager.listen(phoneConnectivityReceiver, PhoneStateListener.LISTEN_NONE);
			phoneConnectivityReceiver = null;

		}
	}

	@Override
	public void onStart(Intent intent, int startId) {

		super.onStart(intent, startId);

		// A null intent skips classification, so the start flags keep their previous values and
		// only the connection check below runs.
		if (intent != null) {
			startedForIncommingCall = (ACTION_START_SERVICE_FOR_INCOMMING_CALL)
					.equals(intent.getAction()) ? true : false;

			startedForOutgingCall = (ACTION_START_SERVICE_FOR_OUTGOING_CALL).equals(intent
					.getAction()) ? true : false;

			// Any other action sets both flags to false and goes to the else branch below.
			if (startedForIncommingCall || startedForOutgingCall) {

				// The service is started to make an outgoing call or to receive an incoming
				// call. For an outgoing call the number to dial is read, for an incoming call
				// the call rate is set.

				if (startedForOutgingCall) {
					outgoingCallNumber = intent.getStringExtra(EXTRA_OUTGOING_CALL_NUMBER);
					// A user can not call his own number, show the call splash instead
					if (outgoingCallNumber.contains(PreferenceManager.getDefaultSharedPreferences(
							this).getString("userName", ""))) {
						sendBroadcast(new Intent("com.zaldatia.CALL_SPLASH"));
						return;
					}

					// The extras are taken as given; makeAudioCall later calls equalsIgnoreCase on
					// this value.
					outgoingCallTerminationType = intent
							.getStringExtra(EXTRA_OUTGOING_CALL_TERMINATION_TYPE);
					currentCallRate = intent.getStringExtra(EXTRA_OUTGING_CALL_RATE_INFO);
				}

				// This is the case when user is receiving a call and in background this
				// invitation is received.
				// As we do not have dest number the call rate is free.
				if (startedForIncommingCall) {
					currentCallRate = getString(R.string.free);
					autoAnswerCall = intent.getBooleanExtra(EXTRA_AUTO_ANSWER_CALL, false);
				}

			} else {

				// A start with neither call action only tears down an existing registration, and
				// it returns before the connection and account checks.
				if (mSipManager.isSipRegistered()) {
					mSipManager.getExecutor().execute(new FinalizeDestroyRunnable());
				}

				return;
			}
		}

		if (prefsWrapper.isValidConnectionForOutgoing()
				|| prefsWrapper.isValidConnectionForIncoming()) {
			Logger.d("here in on start1");

			
			// All four conditions are needed to start SIP. If any fails, cleanStop queues
			// DestroyRunnable instead.
			if (PhoenixPreference.isLoggedIn(this)
					&& PhoenixPreference.isVerifiedUser(this)
					&& PhoenixPreference.isZaldatiaServiceOn(this)
					&& (startedForIncommingCall || startedForOutgingCall)) {
				Logger.d("here in on start");
				mSipManager.getExecutor().execute(new StartRunnable());

			} else {
				cleanStop();
			}

		} else {

			Logger.d("we are not needed since no way to use self");
			// Connection state 2 is what startSipStack also sends. FLAG_ACTIVITY_NEW_TASK is
			// needed to start an activity from a service context.
			Intent noConnectionIntent = new Intent(this, NoConnectionScreen.class);
			noConnectionIntent.putExtra("connetion_state", 2);
			noConnectionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(noConnectionIntent);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return sipBinder;
	}

	/**
	 * With neither start flag set and C2DM registered, it queues StopRunnable. Otherwise it only
	 * reports an invalid connection, through a toast and NoConnectionScreen.
	 */
	private void startSipStack() throws SameThreadException {

		if ((!startedForIncommingCall) && (!startedForOutgingCall)
				&& C2DMessaging.isC2dmRegistered(this)) {
			mSipManager.getExecutor().execute(new StopRunnable());

		} else {
			if (needToStartSip() == false) {
				// obtainMessage(what, arg1, arg2) puts the resource id in arg1, so the handler
				// takes the short-toast path.
				serviceHandler.sendMessage(serviceHandler.obtainMessage(TOAST_MESSAGE,
						R.string.connection_not_valid, 0));
				Logger.e("No need to start sip");
				Intent intent = new Intent(this, NoConnectionScreen.class);
				intent.putExtra("connetion_state", 2);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}

		}
	}

	public boolean needToStartSip() {
		return (prefsWrapper.isValidConnectionForIncoming() || prefsWrapper
				.isValidConnectionForOutgoing());
	}

	@Override
	public void updateRegistrationsState() {

	}

	public void confAdjustTxLevel(int port, float level) throws RemoteException {

	}

	@Override
	public void confAdjustTxLevel(float level) {

	}

	@Override
	public void confAdjustRxLevel(float level) {

	}

	/**
	 * Synchronized with releaseResources so that lock state and holdsResources change together.
	 * The wake lock is only created when the use_partial_wake_lock preference is set.
	 */
	private synchronized void acquireResources() {

		if (!holdsResources) {

			// If need to keep in call lock to prevent lock being phone
			// turned off
			if (prefsWrapper.getPreferenceBooleanValue("use_partial_wake_lock")) {
				PowerManager pman = (PowerManager) getSystemService(Context.POWER_SERVICE);

				if (wakeLock == null) {
					wakeLock = pman.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
							"com.zaldatia.SipService");
					// With reference counting off, one release frees the lock however many times
					// it was acquired; wifiLock is set the same way below.
					wakeLock.setReferenceCounted(false);
				}

				if (!wakeLock.isHeld()) {
					wakeLock.acquire();
				}
			}

			// Wifi lock is always created
			WifiManager wman = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			// The mode is chosen only when the lock is first created; later values of
			// isWiFiModeFullHeigh do not change an existing lock.
			if (wifiLock == null) {
				int mode = WifiManager.WIFI_MODE_FULL;
				if (VSipManager.getInstance().isWiFiModeFullHeigh()) {
					mode = WifiManager.WIFI_MODE_FULL_HIGH_PERF;
				}
				wifiLock = wman.createWifiLock(mode, "com.zaldatia.SipService");

				wifiLock.setReferenceCounted(false);
			}
			if (prefsWrapper.getPreferenceBooleanValue("lock_wifi")) {
				if (!wifiLock.isHeld()) {
					// Should not acquire wifi lock if we are not associated
					// and/or getting ip
					// it prevents the wifi to wake up
					WifiInfo winfo = wman.getConnectionInfo();
					if (winfo != null) {
						NetworkInfo.DetailedState dstate = WifiInfo
								.getDetailedStateOf(winfo.getSupplicantState());
						if ((dstate == NetworkInfo.DetailedState.OBTAINING_IPADDR)
								|| (dstate == NetworkInfo.DetailedState.CONNECTED)) {
							if (!wifiLock.isHeld()) {
								wifiLock.acquire();
							}
						}
					}
				}
			}

			// Set even when neither lock was acquired, so no new attempt is made until
			// releaseResources runs.
			holdsResources = true;
		}
	}

	private synchronized void releaseResources() {

		if (wakeLock != null) {
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
		}

		if (wifiLock != null) {
			if (wifiLock.isHeld()) {
				wifiLock.release();
			}
		}

		holdsResources = false;
	}

	/**
	 * Returns the host address of the first non-loopback address, in the order the interfaces and
	 * addresses are enumerated; that address may be IPv6. It returns null when nothing matches or
	 * a SocketException occurs.
	 */
	private String getLocalIpAddress() {
		String ipAddress = null;
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
					.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
						.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						ipAddress = inetAddress.getHostAddress().toString();
						return ipAddress;
					}
				}
			}
		} catch (SocketException ex) {
			Logger.e("Error while getting self IP", ex);

		}

		return null;
	}

	/**
	 * Synchronized on the service. An event for a network type other than the active one is
	 * ignored. When no network is active, it goes on and clears oldIPAddress. On a connect, it
	 * compares the new local address with oldIPAddress, logs when a restart would be needed, and
	 * stores the new address.
	 */
	private synchronized void dataConnectionChanged(String type, boolean connected) {

		// Getting the active network infos
		NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
		Logger.d("Fire dataConnectionChanged for a " + (connected ? "connection" : "disconnection"));
		if (activeInfo != null && !activeInfo.getTypeName().equalsIgnoreCase(type)) {
			Logger.d("Ignore this disconnection cause does it is not relevant of current connection");
			return;
		}

		String currentIPAddress;
		if (activeInfo != null && connected) {
			currentIPAddress = getLocalIpAddress();
			Logger.d("IP changes ?" + oldIPAddress + " vs " + currentIPAddress);

			if (oldIPAddress == null || !oldIPAddress.equalsIgnoreCase(currentIPAddress)) {
				if (oldIPAddress == null || (oldIPAddress != null &&
					!oldIPAddress.equalsIgnoreCase("0.0.0.0"))) {
					Logger.d("IP changing request >> Must restart sip stack");
				
				}
				
			}
			oldIPAddress = currentIPAddress;

		} else {
			// Ensure to assign a null value to old ip if not connected
			oldIPAddress = null;
		}

		if ((prefsWrapper.isValidConnectionForOutgoing() || prefsWrapper
				.isValidConnectionForIncoming())
				&& connected) {

		}

	}

	@Override
	public int getGSMCallState() {
		// Returns TelephonyManager's state for the cellular call, not for SIP calls.
		return telephonyManager.getCallState();
	}

	@Override
	public void setNoSnd() {

	}

	@Override
	public void setSnd() {

	}

	/**
	 * The first data-connection callback and the first call-state callback are skipped, because
	 * the platform reports the current state as soon as listen is called.
	 */
	private class ServicePhoneStateReceiver extends PhoneStateListener {
		private boolean ignoreFirstConnectionState = true;

		private boolean ignoreFirstCallState = true;

		@Override
		public void onDataConnectionStateChanged(int state) {
			if (!ignoreFirstConnectionState) {
				Logger.d("Data connection state changed : " + state);
				// State 2 equals TelephonyManager.DATA_CONNECTED, so it is passed on as a MOBILE
				// connect; any other state counts as a disconnect. A separate thread keeps the
				// debounce logic off the telephony callback.
				final int fState = state;
				Thread dataThread = new Thread("DataConnectionDetach") {
					public void run() {
						if (deviceStateReceiver != null) {
							deviceStateReceiver.onChanged("MOBILE", fState == 2);
						}
					};
				};
				dataThread.start();

			} else {
				ignoreFirstConnectionState = false;
			}
			super.onDataConnectionStateChanged(state);
		}

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			if (!ignoreFirstCallState) {
				Logger.d("Call state has changed !" + state + " : " + incomingNumber) ;

				// Call-state changes are only logged and followed by an empty task on the SIP
				// executor.
				mSipManager.getExecutor().execute(new ISipService.SipRunnable() {

					@Override
					protected void doRun() throws SameThreadException {
					}
				});

			} else {
				ignoreFirstCallState = false;
			}
			super.onCallStateChanged(state, incomingNumber);
		}
	};

	/**
	 * Handles connectivity and VPN broadcasts on the SIP executor. Connect events are delayed by 2
	 * s on a Timer, and disconnects are delivered at once. createLock guards mTask and mTimer,
	 * which the broadcast path, the timer and stop all touch.
	 */
	private class ServiceDeviceStateReceiver extends BroadcastReceiver {
		private Timer mTimer = null;

		private MyTimerTask mTask;

		private Object createLock = new Object();

		@Override
		public void onReceive(final Context context, final Intent intent) {
			mSipManager.getExecutor().execute(new Runnable() {

				@Override
				public void run() {
					onReceiveInternal(context, intent);
				}
			});

		}

		public void stop() {
			synchronized (createLock) {
				if (mTask != null) {
					Logger.d("Delete already pushed task in stack");
					mTask.cancel();
					sipWakeLock.release();
				}
				// A cancelled Timer cannot schedule again, so it is nulled here and onChanged
				// creates a new one on the next connect.
				if (mTimer != null) {
					mTimer.purge();
					mTimer.cancel();
				}
				mTimer = null;
			}
		}

		private class MyTimerTask extends TimerTask {

			private String mNetworkType;

			private boolean mConnected;

			public MyTimerTask(String networkType, boolean connected) {
				mNetworkType = networkType;
				mConnected = connected;
			}

			@Override
			public void run() {
				Logger.d("Run connected timeout");

				mSipManager.getExecutor().execute(new Runnable() {

					@Override
					public void run() {
						realRun();
					}

				});
			}

			private void realRun() {
				synchronized (createLock) {
					// A task that is no longer mTask was replaced after it had already started. It
					// releases its wake lock and delivers nothing.
					if (mTask != this) {
						Logger.w("  unexpected task: " + mNetworkType
								+ (mConnected ? " CONNECTED" : "DISCONNECTED"));
						sipWakeLock.release();
						return;
					}
					mTask = null;
					Logger.d(" deliver change for " + mNetworkType
							+ (mConnected ? " CONNECTED" : "DISCONNECTED"));

					// Always passes true, because only connect events are scheduled as tasks.
					dataConnectionChanged(mNetworkType, true);
					sipWakeLock.release();
					mTask = null;
				}
			}

		}

		private void onReceiveInternal(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

				Bundle bundle = intent.getExtras();
				if (bundle == null) {
					return;
				}
				// Reads the "networkInfo" extra of CONNECTIVITY_ACTION, which describes the
				// network that changed rather than the active one.
				NetworkInfo netInfo = (NetworkInfo) bundle.get("networkInfo");
				String type = netInfo.getTypeName();
				final NetworkInfo.State state = netInfo.getState();

				NetworkInfo activeNetInfo = NetworkUtils.getActiveNetworkInfo();

				// A connect of a network that is not the active one is dropped; for example, WIFI
				// connecting while MOBILE stays active.
				if (state == NetworkInfo.State.CONNECTED && activeNetInfo != null
						&& activeNetInfo.getType() != netInfo.getType()) {
					Logger.d("ignore connect event: " + type + ", active: "
							+ activeNetInfo.getTypeName());
					return;

				}

				if (state == NetworkInfo.State.CONNECTED) {
					Logger.d("Connectivity alert: CONNECTED " + type);
					// Connects are forwarded only when incoming calls are allowed on this
					// connection and the user has not quit; disconnects are always forwarded.
					if (prefsWrapper.isValidConnectionForIncoming()
							&& !prefsWrapper.hasBeenQuit()) {
						zaldatia.setActiveNetworkForSip(activeNetInfo);
						onChanged(type, true);
					}

				} else if (state == NetworkInfo.State.DISCONNECTED) {
					Logger.d("Connectivity alert: DISCONNECTED " + type);
					onChanged(type, false);

				} else {
					Logger.d("Connectivity alert not processed: " + state + " " + type);
				}

			} else if (action.equals(ACTION_VPN_CONNECTIVITY)) {

				boolean currentVpnState = intent.getSerializableExtra(BROADCAST_CONNECTION_STATE)
						.toString().equalsIgnoreCase("CONNECTED") ? true : false;

				if (lastKnownVpnState != currentVpnState) {

					mSipManager.getExecutor().execute(new RestartRunnable());

					lastKnownVpnState = currentVpnState;
				}

			}

		}

		/**
		 * For example, a WIFI connect at 0 s schedules delivery at 2 s. A second connect at 1 s
		 * cancels that task, releasing its wake lock, and reschedules at 3 s. A WIFI disconnect
		 * cancels a pending WIFI task and is delivered at once.
		 */
		protected void onChanged(String networkType, boolean connected) {
			boolean fireChanges = false;
			synchronized (createLock) {
				if (connected) {
					Logger.d("Push a task to connected timer");
					if (mTask != null) {
						Logger.d("We already have a current task in stack");
						mTask.cancel();
						sipWakeLock.release();
					}

					mTask = new MyTimerTask(networkType, connected);

					if (mTimer == null) {
						mTimer = new Timer("Connected-timer");
					}
					mTimer.schedule(mTask, 2000); // 2s
					sipWakeLock.acquire();

				} else {
					if (mTask != null && mTask.mNetworkType.equals(networkType)) {
						mTask.cancel();
						sipWakeLock.release();

					}
					fireChanges = true;
				}
			}

			// If needed to fire the changes, it must be outside the sync
			// creation
			if (fireChanges) {
				Logger.d("Fire changes right now cause it's a deconnect info");
				dataConnectionChanged(networkType, false);
			}
		}

	}

	/**
	 * Creates the shared executor thread on first call and returns its Looper; it is not
	 * synchronized, so concurrent first calls could each create a thread.
	 */
	private static Looper createLooper() {
		if (executorThread == null) {
			Logger.w("Creating new handler thread");
			executorThread = new HandlerThread("SipService.Executor");
			executorThread.start();
		}
		return executorThread.getLooper();
	}

	// Registers the SIP profile if needed and starts listening for device events.
	class StartRunnable extends ISipService.SipRunnable {

		@Override
		protected void doRun() throws SameThreadException {

			// The value is only logged.
			boolean needToStartForRegister = PhoenixPreference.isLoggedIn(SipService.this);
			Logger.d("here in StartRunnable --" + needToStartForRegister);

			// Registers only when not already registered; registerBroadcasts still runs, and its
			// null checks stop duplicate receivers.
			if (!mSipManager.isSipRegistered()) {
				mSipManager.register(SipService.this, getVSipProfile());
			}

			registerBroadcasts();

		}

	}

	class MakeCallRunnable extends ISipService.SipRunnable {

		@Override
		protected void doRun() throws SameThreadException {
			PhoenixPreference.isLoggedIn(SipService.this);
			// Dials the number saved by onStart; queued by onRegistrationDone for outgoing starts.
			makeAudioCall(outgoingCallNumber);

		}

	}

	class StopRunnable extends ISipService.SipRunnable {
		@Override
		protected void doRun() throws SameThreadException {

		}

	}

	class RestartRunnable extends ISipService.SipRunnable {
		@Override
		protected void doRun() throws SameThreadException {

		}

	}

	// Here we have to filter according preferences changes what to do regarding
	// running state of the stack etc...
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        
		String key1 = getString(R.string._3g_calling_key_pref);

		String key2 = getString(R.string.wifi_calling_key_pref);

		String key3 = getString(R.string.vopiumonoff_key_pref);

		// Only the 3G-calling, Wi-Fi-calling and on/off preference keys queue RestartRunnable;
		// other keys are ignored.
		if (key.equals(key1) || key.equals(key2) || key.equals(key3)) {
			mSipManager.getExecutor().execute(new RestartRunnable());
		}
	}

	/**
	 * Cancels the registration-timeout alarm. The service stops only when unRegisterSip returns
	 * true; otherwise it keeps running.
	 */
	class DestroyRunnable extends ISipService.SipRunnable {

		@Override
		protected void doRun() throws SameThreadException {
			alarmManager.cancel(checkCallTimeoutIntent);

			if (mSipManager.unRegisterSip()) {

				stopSelf();

			}

		}

	}

	class FinalizeDestroyRunnable extends ISipService.SipRunnable {

		@Override
		protected void doRun() throws SameThreadException {

			 // Unregisters and clears the manager's executor field before resetting the wake lock
			 // and cancelling the alarm. Notifications are cleared and the service stopped only if
			 // the second unRegisterSip returns true.
			 mSipManager.unRegisterSip();
			 mSipManager.mExecutor=null;
			Logger.d("Destroy sip stack");
			sipWakeLock.reset();
			alarmManager.cancel(checkCallTimeoutIntent);

			if (mSipManager.unRegisterSip()) {
				notificationManager.cancelAll();
				notificationManager.cancelCalls();
				stopSelf();

			}
			// This ensure wake lock will be released
			Logger.i("--- SIP SERVICE DESTROYED ---");

			// new Handler() binds to the Looper of the thread running this doRun, whatever the
			// variable's name says. The interrupt therefore runs as a posted message on that
			// thread.
			Handler uiThreadCallback = new Handler();
			Runnable runInUIThread = new Runnable() {
				public void run() {
					mSipManager.executorThread.interrupt();

				}
			};
			uiThreadCallback.post(runInUIThread);

			// Runs on every path, releasing any held wake and Wi-Fi locks even when the service
			// did not stop.
			releaseResources();
		}

	}

	/**
	 * Local binder: clients in the same process call getService to reach this instance directly.
	 */
	public class SipBinder extends Binder {

		public SipService getService() {
			return SipService.this;
		}
	}

	/**
	 * Credentials come from the default shared preferences under "userName" and "password". The
	 * server comes from a resource, and the port is fixed at 6000. Boolean.parseBoolean gives true
	 * only for "true", in any case.
	 */
	public VSipProfile getVSipProfile() {

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this
				.getApplicationContext());

		String username = settings.getString("userName", "");
		String password = settings.getString("password", "");
		String sever = getString(R.string.sip_server);
		int port = 6000;
		boolean callingOnEdge = Boolean.parseBoolean(getString(R.string.should_enable_calling_on_edge));
		// The non-short-circuit & evaluates both calls. Wi-Fi calling is on only when the
		// preference is set and Wi-Fi is connected at the moment the profile is built.
		boolean wifiCalling = PhoenixPreference.getWifiCalling(zaldatia) & NetworkUtils.isWifiConnected();
		String userAgent = PhoenixUtil.getUserAgent(this);
		VSipProfile profile = new VSipProfile(username, password, sever, port, callingOnEdge, wifiCalling,
				userAgent);
		return profile;

	}

	/**
	 * Only records the last dialled number and stores the rate; the call itself is placed by
	 * MakeCallRunnable from outgoingCallNumber.
	 */
	public void makeCall(String userId, String userType, String callRate)
			throws RemoteException {

		String recentUserId = userId;
		PhoenixPreference.saveLastDialedNumber(this, recentUserId);

		currentCallRate = callRate;

	}

	public void reStartSip() {
		mSipManager.getExecutor().execute(new RestartRunnable());

	}

	/**
	 * currentCall is captured and hung up on the SIP executor, so hangUp runs after any work
	 * already queued.
	 */
	public void hangup(final VSipCall currentCall) {
		mSipManager.getExecutor().execute(new ISipService.SipRunnable() {

			@Override
			protected void doRun() throws SameThreadException {
				currentCall.hangUp();
			}
		});
	}

	public int sendDtmf(final VSipCall currentCall, final int callId, final int keyCode)
			throws RemoteException {

		// The tone is queued and 0 is returned at once, before the tone is sent; the result of
		// sendDtmf is not passed back.
		mSipManager.getExecutor().execute(new ISipService.SipRunnable() {

			@Override
			protected void doRun() throws SameThreadException {
				currentCall.sendDtmf(callId, keyCode);
			}
		});
		return 0;
	}

	public int getMakeCallStatus() {
		return makeCallStatus;
	}

	public int getHangUpStatus() {
		return hangUpStatus;
	}

	@Override
	public void sendBroadcast(Intent notificationIntent, Object object) {
		// The null argument resolves to Context.sendBroadcast(Intent, String), the more specific
		// overload, so this sends with no receiver permission; object is not used.
		sendBroadcast(notificationIntent, null);
	}

	public SipNotifications getNotificationManager() {
		return notificationManager;
	}

	public Zaldatia getZaldatia() {
		return zaldatia;
	}

	public String getCurrentCallRate() {
		return currentCallRate;
	}

	public void setCurrentCallRate(String currentCallRate) {
		this.currentCallRate = currentCallRate;
	}

	/**
	 * Sets both start flags to the same value. Passing false also queues DestroyRunnable.
	 */
	public void setStartedForCall(boolean startedForCall) {

		startedForIncommingCall = startedForCall;
		startedForOutgingCall = startedForCall;

		if (startedForCall == false) {
			mSipManager.getExecutor().execute(new DestroyRunnable());
		}

	}

	public boolean shouldAutoAnswerCall() {

		return autoAnswerCall;
	}

	/**
	 * A one-shot alarm, 60000 ms ahead on the elapsed-realtime clock, that wakes the device.
	 * Setting it again with an equivalent intent replaces the earlier alarm. For example,
	 * registration at elapsed 100000 ms fires at 160000 ms.
	 */
	public void startTimoutSipRegistrationTimer() {
		Log.v("timeout", "startTimoutSipRegistrationTimer");
		  checkCallTimeoutIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_TIMEOUT_SIP_REGISTRATION), 0);
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1*60000L,checkCallTimeoutIntent);
	}

	/**
	 * Builds the rate request for outgoing calls and runs it on an AsyncTask; the response goes to
	 * onCallRateResponse on the main thread.
	 */
	public void fetchCallRate() {
		String serviceUrl = getString(R.string.call_rate_url, getString(R.string.domain));
		CallRateRequest callRateRequest = new CallRateRequest();
		UserInfo uInfo = PhoenixPreference.getUserInfo(this);
		callRateRequest.setUrl(serviceUrl);
		callRateRequest.setSrcNumber(uInfo.getUsername());
		callRateRequest.setMcc(CallUtil.getDefaultOperatorMcc(this));
		callRateRequest.setMnc(CallUtil.getNetworkOperator());
		callRateRequest.setPartnerId(getString(R.string.partner_id));
		callRateRequest.setDestinationNumber(outgoingCallNumber);
		callRateRequest.setUserAgent(PhoenixUtil.getUserAgent(this));
		// The source number is the stored user name, and the destination is the number from the
		// outgoing start intent.
		callRateRequest.setSipState("1");
		CallRateFetcherTask fetchCallRate = new CallRateFetcherTask();
		fetchCallRate.execute(callRateRequest);
	}

	private class CallRateFetcherTask extends AsyncTask<CallRateRequest, Void, CallRateResponse> {

		@Override
		protected void onPostExecute(CallRateResponse callRateResponse) {
			super.onPostExecute(callRateResponse);
			onCallRateResponse(callRateResponse);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected CallRateResponse doInBackground(CallRateRequest... callRateRequests) {
			try {
				long startTime = System.currentTimeMillis();
				// Uses the first element of the returned array.
				CallRateResponse callResponse = ServiceFactory.getInstance().getRateService()
						.getCallRate(callRateRequests[0])[0];
				long count = System.currentTimeMillis() - startTime;
				// Let the request take at least 2s
				if (count < 2000) {
					try {
						Thread.sleep(2000 - count);

					} catch (InterruptedException ie) {
						Logger.e(ie.getMessage(), ie);
					}
				}
				return callResponse;
			} catch (ConnectException connectException) {
				Logger.e(connectException.getMessage(), connectException);

			} catch (IllegalArgumentException illegalArgException) {
				Logger.e(illegalArgException.getMessage(), illegalArgException);
			} catch (IOException ioException) {
				Logger.e(ioException.getMessage(), ioException);
				ioException.printStackTrace();
			}
			return null;

		}

	}

	private void onCallRateResponse(CallRateResponse callRateResponse) {
	}

	private void makeAudioCall(String outgoingCallNumber) {
		/*
		 * This indicate outgoing call over GSM network only if outgoingCallTerminationType
		 * variable value is set to 'GSM'. This variable is set in case of outgoing call only.
		 */
		Log.v("remote", "terminationType=" + outgoingCallTerminationType);
		// "SIP" and "GSM" match in any letter case; every other value places a BOTH call.
		if (outgoingCallTerminationType.equalsIgnoreCase(CALL_TERMINATION_TYPE_SIP)) {
			mSipManager.makeAudioCall(outgoingCallNumber, SipCallTerminationType.SIP, currentCallRate);
		} else if (outgoingCallTerminationType.equalsIgnoreCase(CALL_TERMINATION_TYPE_GSM)) {
			mSipManager.makeAudioCall(outgoingCallNumber, SipCallTerminationType.GSM, currentCallRate);

		} else {
			mSipManager.makeAudioCall(outgoingCallNumber, SipCallTerminationType.BOTH, currentCallRate);
		}

	}

	private void registerBroadcasts() {
		
		
		// Each receiver is registered only while its field is null, so repeated StartRunnable runs
		// add no duplicates.
		if(timeoutSipRegistrationReceiver==null)
		{
			Log.v("timeout", "registerBroadcasts");
			timeoutSipRegistrationReceiver = new TimeoutSipRegistrationReceiver();
		registerReceiver(timeoutSipRegistrationReceiver, new IntentFilter(ACTION_TIMEOUT_SIP_REGISTRATION));
		}
		
		// Put this conditional so we avoid recreating object each time
		if (deviceStateReceiver == null) {
			IntentFilter intentfilter = new IntentFilter();
			intentfilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

			// These two actions reach onReceiveInternal but match neither of its branches, so they
			// are dropped.
			intentfilter.addAction("com.zaldatia.service.ACCOUNT_ACTIVE_CHANGED");
			intentfilter.addAction("com.zaldatia.service.ACTION_SIP_CAN_BE_STOPPED");
			intentfilter.addAction(ACTION_VPN_CONNECTIVITY);
			deviceStateReceiver = new ServiceDeviceStateReceiver();
			registerReceiver(deviceStateReceiver, intentfilter);
		}

		if (phoneConnectivityReceiver == null) {
			Logger.d("Listen for phone state ");
			phoneConnectivityReceiver = new ServicePhoneStateReceiver();
			// The listener needs both flags: call state for onCallStateChanged and data state for
			// the MOBILE debounce path.
			telephonyManager.listen(phoneConnectivityReceiver, PhoneStateListener.LISTEN_CALL_STATE
					| PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
		}

	}

	private class TimeoutSipRegistrationReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v("timeout", "onreceive");
			// Teardown happens only when no call exists at timeout. The alarm is one-shot, so with
			// a call in progress the teardown comes from onCallEnd.
			if(VSipManager.getInstance().getCurrentCall()==null)
			{
				mSipManager.getExecutor().execute(new FinalizeDestroyRunnable());
			}
			
		}

	}

	@Override
	public void onRegistering() {
		
	}

	@Override
	public void onRegistrationDone() {
		// An outgoing start dials only after registration succeeds, through the executor; incoming
		// starts just wait for onIncomingCall.
		if (startedForOutgingCall) {
			mSipManager.getExecutor().execute(new MakeCallRunnable());
		}
		startService(new Intent(this, ZaldatiaNotificationsService.class));
		startTimoutSipRegistrationTimer();
		
	}

	@Override
	public void onRegistrationFailed() {
		// A failed or ended registration restarts the notifications service and drops all
		// receivers.
		startService(new Intent(this, ZaldatiaNotificationsService.class));
		unregisterBroadcasts();
	}

	@Override
	public void onUnregistered() {
		startService(new Intent(this, ZaldatiaNotificationsService.class));
		unregisterBroadcasts();
	}

	@Override
	public void onIncomingCall(VSipCall call) {
		// The call screen is launched before the notification is shown.
		launchCallActivity(call);
		notificationManager.showNotificationForCall(call);
		
	}

	@Override
	public void onCallEnd() {
		// Read before FinalizeDestroyRunnable is queued; the rest of this method uses this
		// reference.
		VSipCall currentCall = mSipManager.getCurrentCall();

		mSipManager.getExecutor().execute(new FinalizeDestroyRunnable());
		startService(new Intent(this, ZaldatiaNotificationsService.class));

		ILogContentService logContentService = ServiceFactory.getInstance()
				.getLogContentService();
		VSipCall.CallType callType = currentCall.getCallType();

		long startTime = currentCall.getStartTime();

		long callEndTime = currentCall.getCallEndTime();
		long elapsedTimeInMiliSeconds = 0;
		if (startTime > 0) {
			// Dividing by 1000 leaves whole seconds despite the variable's name. For example, a
			// start of 10000 and an end of 75500 give 65. A start time of 0 leaves it at 0.
			elapsedTimeInMiliSeconds = (callEndTime - startTime) / 1000;
		}

		boolean isSeen = false;
		// A call counts as seen only if it lasted at least one whole second.
		if (elapsedTimeInMiliSeconds > 0) {
			isSeen = true;
		}
		android.util.Log.v("start time", new Date(currentCall.getStartTime()).toString());
		// Call log types: 1 incoming, 2 outgoing, 3 missed
		int callStatus = 2;
		// Incoming and missed calls always log the free string. An outgoing call logs its own rate
		// text unless that text is "free", in any letter case.
		String callRateInfo = getString(R.string.free_);
		if (callType == VSipCall.CallType.Missed) {
			callStatus = 3;
		}// incomming calls
		else if (callType == VSipCall.CallType.Incoming) {
			callStatus = 1;
		}

		if (callType == VSipCall.CallType.Outgoing) {

			if (!currentCall.getCallRateInfo().equalsIgnoreCase("free")) {
				callRateInfo = currentCall.getCallRateInfo();
			}
		}
		// to check the logcall entry
		android.util.Log.v("sipservice", "seen:" + isSeen + "  " + currentCall.getRemoteContactNumber() + " "
				+ currentCall.getCallRateInfo() + " "
				+ new Date(currentCall.getStartTime()).toString() + " " + elapsedTimeInMiliSeconds
				+ " " + isSeen);

		// With no start time, the entry is stamped with the current time and a duration of 0.
		logContentService.insertCallLog(this, currentCall.getRemoteContactNumber(), callRateInfo,
				callStatus, startTime > 0 ? startTime : System.currentTimeMillis(),
				(long) elapsedTimeInMiliSeconds, isSeen);

		if (callType == VSipCall.CallType.Missed) {
			notificationManager.showNotificationForMissedCall(currentCall.getRemoteContactNumber());
		}

		 unregisterBroadcasts();
	}

	@Override
	public void onMakeCallSuccess() {
		// Attaches the stored rate to the new call before it is shown, so the notification and
		// call screen can read it from the call.
		VSipCall call = VSipManager.getInstance().getCurrentCall();
		if (call != null) {
			android.util.Log.v("sipservice", call.getId() + " ......");
			call.setCallRateInfo(this.currentCallRate);
			notificationManager.showNotificationForCall(call);
			launchCallActivity(call);
			android.util.Log.v("sipservice", "make call");
		}
		
	}

	@Override
	public void onMakeCallFail() {
		// A failed dial broadcasts the same splash action as dialling one's own number in onStart.
		sendBroadcast(new Intent("com.zaldatia.CALL_SPLASH"));
	}

	@Override
	public void onSipMessageReceived(int callIdentifier, String from, String to, String type,
			String data) {
		

	}

	@Override
	public void onSipMessageSent() {
		
	}

	@Override
	public void onStatusCodeReceived(int statusCode, int mediaStatus, boolean rtpAddressCheckActivated) {
		// 603 Decline and 486 Busy Here are the standard SIP busy responses. The toast shows only
		// when mediaStatus is 0 and is posted through serviceHandler.
		if ((statusCode == 603 || statusCode == 486) && mediaStatus == 0) {
			serviceHandler.sendMessage(serviceHandler.obtainMessage(TOAST_MESSAGE, "User busy"));

		}
		
	}

	private void launchCallActivity(VSipCall call) {
		// Here we should launch directly in screen call handle activity
		Intent intent = new Intent(this, SipCallScreen.class);
		// The call id is turned into a long through its string form, so an id whose text is not an
		// integer throws NumberFormatException.
		intent.putExtra("callIdExtra", Long.parseLong("" + call.getId()));
		intent.putExtra(EXTRA_AUTO_ANSWER_CALL, autoAnswerCall);
		// SINGLE_TOP reuses a call screen already on top instead of stacking another; NEW_TASK is
		// needed when starting from a service.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	public List<String> getMediaServerIPs() {
		return mediaServerIPs;
	}

	public class SameThreadException extends Exception {

		private static final long serialVersionUID = -905639124232613768L;

		public SameThreadException() {
			super("Should be launched from a single worker thread");
		}
	}

	/**
	 * getResult blocks on a semaphore with no permits until doRun stores the result and releases
	 * one. Only one getResult call returns per run. Calling it on the executor thread before this
	 * runnable has run would block for ever. If the thread is interrupted, the current value of
	 * resultObject is returned, which is null if doRun has not run yet.
	 */
	public abstract class ReturnRunnable extends ISipService.SipRunnable {

		private Object resultObject;

		private Semaphore runSemaphore = new Semaphore(0);

		public Object getResult() {
			try {
				runSemaphore.acquire();
			} catch (InterruptedException e) {
				Logger.e("Can't acquire run semaphore... problem...");
			}
			return resultObject;
		}

		public void doRun() throws SameThreadException {
			setResult(runWithReturn());
		}

		protected abstract Object runWithReturn() throws SameThreadException;

		private void setResult(Object obj) {
			resultObject = obj;
			runSemaphore.release();
		}

	}

}
