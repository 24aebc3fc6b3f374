package com.zaldatia.sip;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import com.zaldatia.R;
import com.zaldatia.Zaldatia;
import com.zaldatia.log.StackLogger;
import com.zaldatia.sip.api.VSipProfile;
import com.zaldatia.utils.PhoenixPreference;
import com.zaldatia.utils.Ringer;
import com.zaldatia.utils.SipAccountState;
import com.zaldatia.utils.SystemServicesUtil;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.SipHeader;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.pjsip_transport_type_e;

import java.util.ArrayList;

/**
 * The app's SIP layer over pjsua2: one endpoint, one registered account, at most one current call.
 * All pjsua2 work goes through the serial executor. Stack events reach the listener (SipService)
 * through getVSipManagerStateListner(), which first keeps this manager's registration and call
 * state up to date.
 */
public class VSipManager {

	/**
	 * Receives the registration and call events of the SIP layer.
	 */
	public interface VSipListener {
		void onRegistering();

		void onRegistrationDone();

		void onRegistrationFailed();

		void onUnregistered();

		void onIncomingCall(VSipCall call);

		void onCallEnd();

		void onMakeCallSuccess();

		void onMakeCallFail();

		void onSipMessageReceived(int callId, String from, String to, String type, String data);

		void onSipMessageSent();

		void onStatusCodeReceived(int statusCode, int mediaStatus, boolean rtpAddressCheckActivated);
	}

	/**
	 * Runs the posted tasks one after another on executorThread. A task that throws is logged and
	 * the next one runs.
	 */
	public static class SipExecutor extends Handler {
		SipExecutor(Looper looper) {
			super(looper);
		}

		public void execute(Runnable task) {
			Message.obtain(this, 0, task).sendToTarget();
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.obj instanceof Runnable) {
				try {
					((Runnable) msg.obj).run();
				} catch (Throwable t) {
					StackLogger.e("run task: " + msg.obj, t);
				}
			}
		}
	}

	/** Header of the INVITE telling the SIP server where the call is to end (SIP, GSM or BOTH). */
	private static final String TERMINATION_TYPE_HEADER = "X-Termination-Type";

	private static VSipManager instance;

	private static final VSipListener stateListener = new StateListener();

	/** Null until initialize has created the stack, and if that failed. */
	public Endpoint ep;

	/** Dropped (set to null) by SipService when it tears SIP down; getExecutor then makes a new one. */
	public volatile SipExecutor mExecutor;

	public HandlerThread executorThread;

	private Context context;
	private Ringer ringer;
	private VSipListener sipListener;
	private VSipProfile profile;
	private SipAccountState account;
	/** An account whose unregistration is on its way; deleted once the registrar has answered. */
	private SipAccountState closingAccount;
	private volatile boolean registered;
	private volatile VSipCall currentCall;
	/** Plays the local tones (setup, busy, ...) of the last call; it outlives the call's end. */
	private volatile VSipCall.StackSipCall toneCall;
	private boolean speakerOn;

	public static synchronized VSipManager getInstance() {
		if (instance == null) {
			instance = new VSipManager();
		}
		return instance;
	}

	/**
	 * Creates and starts the pjsua2 stack once per process, with the user agent, the stack log going
	 * to StackLogger, a UDP transport on DEFAULT_SIP_PORT and the codec order of codecs (a disabled
	 * codec gets priority 0).
	 */
	public void initialize(Context context, String userAgent, ArrayList<ZaldatiaCodecs.ZaldatiaCodec> codecs) {
		this.context = context;
		ringer = new Ringer(context);
		if (ep != null) {
			return;
		}
		try {
			Endpoint endpoint = new Endpoint();
			endpoint.libCreate();
			EpConfig epConfig = new EpConfig();
			epConfig.getUaConfig().setUserAgent(userAgent);
			epConfig.getLogConfig().setWriter(StackLogger.getInstance());
			epConfig.getLogConfig().setLevel(StackLogger.getLogLevel());
			endpoint.libInit(epConfig);

			TransportConfig transportConfig = new TransportConfig();
			transportConfig.setPort(Integer.parseInt(context.getString(R.string.DEFAULT_SIP_PORT)));
			endpoint.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP, transportConfig);
			endpoint.libStart();

			for (ZaldatiaCodecs.ZaldatiaCodec codec : codecs) {
				endpoint.codecSetPriority(codec.getCodecType(),
						(short) (codec.isEnabled() ? codec.getPriority() : 0));
			}
			ep = endpoint;
		} catch (Exception e) {
			StackLogger.e("SIP stack could not be started", e);
		}
	}

	public Context getContext() {
		return context;
	}

	public synchronized SipExecutor getExecutor() {
		if (mExecutor == null) {
			if (executorThread != null) {
				executorThread.quitSafely();
			}
			executorThread = new HandlerThread("VSipManager.Executor");
			executorThread.start();
			mExecutor = new SipExecutor(executorThread.getLooper());
		}
		return mExecutor;
	}

	public void setSipListener(VSipListener listener) {
		sipListener = listener;
	}

	public static VSipListener getVSipManagerStateListner() {
		return stateListener;
	}

	public boolean isSipRegistered() {
		return registered;
	}

	/**
	 * Registers sip:user@server:port at the profile's server with its digest credentials. The
	 * answer comes back through SipAccountState.onRegState.
	 */
	public void register(Context context, VSipProfile profile) {
		this.profile = profile;
		String server = profile.getServer() + ":" + profile.getPort();
		AccountConfig accountConfig = new AccountConfig();
		accountConfig.setIdUri("sip:" + profile.getUsername() + "@" + server);
		accountConfig.getRegConfig().setRegistrarUri("sip:" + server);
		accountConfig.getSipConfig().getAuthCreds()
				.add(new AuthCredInfo("digest", "*", profile.getUsername(), 0, profile.getPassword()));

		SipAccountState newAccount = new SipAccountState();
		try {
			newAccount.create(accountConfig);
			if (account != null) {
				account.delete();
			}
			account = newAccount;
		} catch (Exception e) {
			StackLogger.e("SIP account could not be created", e);
			stateListener.onRegistrationFailed();
		}
	}

	/**
	 * Unregisters the account. Returns false, and keeps the registration, while a call is going on
	 * or when the stack refuses.
	 */
	public boolean unRegisterSip() {
		if (currentCall != null) {
			return false;
		}
		registered = false;
		if (account != null) {
			try {
				account.setRegistration(false);
			} catch (Exception e) {
				StackLogger.e("SIP unregistration failed", e);
				return false;
			}
			if (closingAccount != null) {
				closingAccount.delete();
			}
			closingAccount = account;
			account = null;
		}
		return true;
	}

	/**
	 * Calls number at the SIP server, telling the server in the INVITE where the call is to end.
	 * The call becomes the current call; its progress reaches the listener through VSipCall.
	 */
	public void makeAudioCall(String number, SipCallTerminationType terminationType, String callRate) {
		VSipCall call = new VSipCall(account, VSipCall.CallType.Outgoing);
		call.setRemoteContactNumber(number);
		call.setCallRateInfo(callRate);
		call.setSipTerminated(terminationType == SipCallTerminationType.SIP);

		CallOpParam prm = new CallOpParam();
		SipHeader header = new SipHeader();
		header.setHName(TERMINATION_TYPE_HEADER);
		header.setHValue(terminationType.getValue());
		prm.getTxOption().getHeaders().add(header);

		currentCall = call;
		toneCall = call.stacksipcall;
		adjustEarpeiceMode();
		try {
			call.stacksipcall.makeCall("sip:" + number + "@" + profile.getServer() + ":" + profile.getPort(), prm);
		} catch (Exception e) {
			StackLogger.e("SIP call to " + number + " could not be made", e);
			currentCall = null;
			restoreAudio();
			stateListener.onMakeCallFail();
		}
	}

	public VSipCall getCurrentCall() {
		return currentCall;
	}

	public void startRing() {
		// Rings with the phone's ringtone; the caller is not known yet when the INVITE arrives.
		ringer.ring("", Settings.System.DEFAULT_RINGTONE_URI.toString());
	}

	public void stopRing() {
		ringer.stopRing();
	}

	public boolean isRinging() {
		return ringer.isRinging();
	}

	/** Puts the phone in call mode with the sound on the earpiece. */
	public void adjustEarpeiceMode() {
		AudioManager audioManager = SystemServicesUtil.getInstance().getAudioManager();
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		audioManager.setSpeakerphoneOn(false);
		speakerOn = false;
	}

	public void toggleSpeakerMode() {
		speakerOn = !speakerOn;
		SystemServicesUtil.getInstance().getAudioManager().setSpeakerphoneOn(speakerOn);
	}

	public void setSpeakerBoolean(boolean speakerOn) {
		this.speakerOn = speakerOn;
	}

	public static int getInCallStream() {
		return AudioManager.STREAM_VOICE_CALL;
	}

	public void adjustStreamVolume(int stream, int direction, int flags) {
		SystemServicesUtil.getInstance().getAudioManager().adjustStreamVolume(stream, direction, flags);
	}

	/**
	 * Whether the current caller supports EVQM: SipAccountState sets the stack's extended format to
	 * one channel when the INVITE carried an "ev:" header, and to none otherwise.
	 */
	public boolean getEVQMSupported() {
		try {
			return ep != null && ep.audDevManager().getExtFormat().getChannelCount() > 0;
		} catch (Exception e) {
			StackLogger.e("EVQM support unknown", e);
			return false;
		}
	}

	/** The Wi-Fi lock may use the high performance mode where the platform has it (API 12). */
	public boolean isWiFiModeFullHeigh() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
	}

	/**
	 * First launch: the SIP layer's own settings (SipService reads them), keeping Wi-Fi and the CPU
	 * awake while SIP runs. Whether calls go over Wi-Fi or mobile data stays the user's settings.
	 */
	public void setPrefIfFirstRun() {
		PhoenixPreference prefs = new PhoenixPreference(context);
		prefs.setPreferenceBooleanValue("lock_wifi", true);
		prefs.setPreferenceBooleanValue("use_partial_wake_lock", true);
	}

	private void restoreAudio() {
		AudioManager audioManager = SystemServicesUtil.getInstance().getAudioManager();
		audioManager.setSpeakerphoneOn(false);
		audioManager.setMode(AudioManager.MODE_NORMAL);
		speakerOn = false;
	}

	private void setRegistered(boolean registered) {
		this.registered = registered;
		((Zaldatia) context.getApplicationContext()).setSipRegisterd(registered);
	}

	/**
	 * Keeps the manager's state in step with the stack's events, then passes each event on to the
	 * listener set with setSipListener.
	 */
	private static class StateListener implements VSipListener {

		@Override
		public void onRegistering() {
			VSipListener listener = getInstance().sipListener;
			if (listener != null) {
				listener.onRegistering();
			}
		}

		@Override
		public void onRegistrationDone() {
			VSipManager manager = getInstance();
			manager.setRegistered(true);
			if (manager.sipListener != null) {
				manager.sipListener.onRegistrationDone();
			}
		}

		@Override
		public void onRegistrationFailed() {
			VSipManager manager = getInstance();
			manager.setRegistered(false);
			if (manager.sipListener != null) {
				manager.sipListener.onRegistrationFailed();
			}
		}

		@Override
		public void onUnregistered() {
			VSipManager manager = getInstance();
			manager.setRegistered(false);
			if (manager.closingAccount != null) {
				manager.closingAccount.delete();
				manager.closingAccount = null;
			}
			if (manager.sipListener != null) {
				manager.sipListener.onUnregistered();
			}
		}

		/**
		 * A call while another is going on is answered busy and dropped. Otherwise it becomes the
		 * current call and the caller hears it ring (180).
		 */
		@Override
		public void onIncomingCall(VSipCall call) {
			VSipManager manager = getInstance();
			VSipCall ongoing = manager.currentCall;
			if (ongoing != null) {
				if (ongoing.getState() != VSipCall.VInviteState.INCOMING) {
					manager.stopRing();
				}
				call.sendBusyHereSignaltoRemote();
				call.clearCallStatus();
				return;
			}
			manager.currentCall = call;
			manager.toneCall = call.stacksipcall;
			call.sendRingingSignaltoRemote();
			if (manager.sipListener != null) {
				manager.sipListener.onIncomingCall(call);
			}
		}

		/**
		 * The listener still finds the call as the current call; afterwards it is cleared, the
		 * phone leaves call mode and the stack's call is released.
		 */
		@Override
		public void onCallEnd() {
			VSipManager manager = getInstance();
			if (manager.sipListener != null) {
				manager.sipListener.onCallEnd();
			}
			VSipCall ended = manager.currentCall;
			manager.currentCall = null;
			manager.restoreAudio();
			if (ended != null) {
				ended.clearCallStatus();
			}
		}

		@Override
		public void onMakeCallSuccess() {
			VSipListener listener = getInstance().sipListener;
			if (listener != null) {
				listener.onMakeCallSuccess();
			}
		}

		@Override
		public void onMakeCallFail() {
			VSipListener listener = getInstance().sipListener;
			if (listener != null) {
				listener.onMakeCallFail();
			}
		}

		@Override
		public void onSipMessageReceived(int callId, String from, String to, String type, String data) {
			VSipListener listener = getInstance().sipListener;
			if (listener != null) {
				listener.onSipMessageReceived(callId, from, to, type, data);
			}
		}

		@Override
		public void onSipMessageSent() {
			VSipListener listener = getInstance().sipListener;
			if (listener != null) {
				listener.onSipMessageSent();
			}
		}

		/** Plays the call's local tone for the code (setup, busy, ...), then passes the code on. */
		@Override
		public void onStatusCodeReceived(int statusCode, int mediaStatus, boolean rtpAddressCheckActivated) {
			VSipManager manager = getInstance();
			if (manager.toneCall != null) {
				manager.toneCall.onStatusCodeReceivedLocal(statusCode, mediaStatus);
			}
			if (manager.sipListener != null) {
				manager.sipListener.onStatusCodeReceived(statusCode, mediaStatus, rtpAddressCheckActivated);
			}
		}
	}
}
