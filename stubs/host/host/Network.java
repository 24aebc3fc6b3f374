package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.CallLog.Calls;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import backend.Backend;

import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The mobile network, played for a run or test: it carries to the device the SMS the backend
 * sends, which the backend stand-in makes known in its log as "SMS to NUMBER from SENDER: TEXT",
 * connects the calls the phone's dialer places, and carries (or, in an outage, does not carry)
 * the app's requests to the backend.
 */
public final class Network {
	private static final Pattern SMS = Pattern.compile("^SMS to (\\S+) from (\\S+): (.*)$", Pattern.MULTILINE);

	private Network() {
	}

	/** Delivers the last SMS the backend sent after the log mark (Backend.logMark()); returns its text. */
	public static String deliverSms(Device device, long mark) throws Exception {
		Matcher sms = SMS.matcher(Backend.logSince(mark));
		String from = null;
		String text = null;
		while (sms.find()) {
			from = sms.group(2);
			text = sms.group(3);
		}
		if (text == null) {
			throw new AssertionError("the backend has sent no SMS");
		}
		device.receiveSms(from, text);
		return text;
	}

	/**
	 * The phone's dialer carries out an ACTION_CALL the app started (Device.startedOutside()): the
	 * phone goes off hook, the call lasts the given seconds, the phone goes idle and writes the call
	 * to its call log as an outgoing call to the number dialled (pauses and tones included).
	 */
	public static void carryOutCall(Device device, Intent call, int seconds) throws Exception {
		if (call == null || !Intent.ACTION_CALL.equals(call.getAction())) {
			throw new AssertionError("the app placed no call: " + call);
		}
		TelephonyManager telephony = device.app.getSystemService(TelephonyManager.class);
		long start = System.currentTimeMillis();
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		device.settle();
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		ContentValues row = new ContentValues();
		row.put(Calls.NUMBER, call.getData().getSchemeSpecificPart());
		row.put(Calls.DATE, start);
		row.put(Calls.DURATION, seconds);
		row.put(Calls.TYPE, Calls.OUTGOING_TYPE);
		row.put(Calls.NEW, 0);
		device.app.getContentResolver().insert(Calls.CONTENT_URI, row);
		device.settle();
	}

	/**
	 * The phone joins a Wi-Fi network, which becomes its active connection, and tells the apps
	 * (CONNECTIVITY_ACTION).
	 */
	public static void joinWifi(Device device) throws Exception {
		connect(device, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, NetworkInfo.State.CONNECTED));
	}

	/** The phone's mobile data comes up on a network of that subtype (TelephonyManager.NETWORK_TYPE_...). */
	public static void joinMobileData(Device device, int subtype) throws Exception {
		connect(device, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
				subtype, true, NetworkInfo.State.CONNECTED));
	}

	/** The phone's connection to that network is up and active, and the apps are told (CONNECTIVITY_ACTION). */
	private static void connect(Device device, NetworkInfo network) throws Exception {
		ConnectivityManager connectivity = device.app.getSystemService(ConnectivityManager.class);
		shadowOf(connectivity).setNetworkInfo(network.getType(), network);
		shadowOf(connectivity).setActiveNetworkInfo(network);
		device.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, network));
		device.settle();
	}

	/**
	 * The phone loses its connections (out of coverage, Wi-Fi gone): Wi-Fi and mobile data are
	 * down, no network is active, and the apps are told (CONNECTIVITY_ACTION with no connectivity).
	 */
	public static void loseNetwork(Device device) throws Exception {
		ConnectivityManager connectivity = device.app.getSystemService(ConnectivityManager.class);
		NetworkInfo lost = connectivity.getActiveNetworkInfo();
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
			shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, true, NetworkInfo.State.DISCONNECTED));
		}
		shadowOf(connectivity).setActiveNetworkInfo(null);
		Intent changed = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		changed.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, lost);
		changed.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
		device.app.sendBroadcast(changed);
		device.settle();
	}

	/**
	 * The phone's user turns airplane mode on or off: the setting changes and the apps are told
	 * (ACTION_AIRPLANE_MODE_CHANGED); on, the radios go off and with them the connections; off, the
	 * mobile network's data (3G) is back.
	 */
	public static void airplaneMode(Device device, boolean on) throws Exception {
		// the platform keeps the setting in Global and shows it to readers of System too
		Settings.Global.putInt(device.app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, on ? 1 : 0);
		Settings.System.putInt(device.app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, on ? 1 : 0);
		device.app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", on));
		device.settle();
		if (on) {
			loseNetwork(device);
			return;
		}
		joinMobileData(device, TelephonyManager.NETWORK_TYPE_UMTS);
	}

	/**
	 * The phone's data connection stops reaching the backend (false), as in a network outage, or
	 * reaches it again (true): the app's requests meet a broken connection meanwhile.
	 */
	public static void reachBackend(boolean reachable) {
		if (reachable) {
			System.clearProperty(Backend.UNREACHABLE);
		} else {
			System.setProperty(Backend.UNREACHABLE, "true");
		}
	}
}
