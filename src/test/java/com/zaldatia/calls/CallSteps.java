package com.zaldatia.calls;

import android.database.Cursor;
import android.widget.TextView;

import com.zaldatia.R;
import com.zaldatia.providers.CallLog;

import com.zaldatia.utils.PhoenixPreference;

import backend.Backend;
import host.Device;
import host.Network;

import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.Callable;

/** What the call tests do on the device: start logged in on the Dialer, read texts, the log and the call history. */
final class CallSteps {
	final Device device;

	/**
	 * Starts the app and signs up with the number; on the main screen the first run's question
	 * is answered "Call now", which brings the Dialer tab to the front.
	 */
	CallSteps(String number) throws Exception {
		device = Device.start();
		device.signUp(number).awaitScreen("ZaldatiaMain");
		device.press(device.app.getString(R.string.call_now));
	}

	/** The user calls over Wi-Fi: the phone is on Wi-Fi, and Wi-Fi calls are on in the call settings. */
	void callOverWifi() throws Exception {
		PhoenixPreference.setWifiCalling(device.app, true);
		Network.joinWifi(device);
	}

	/** Whether the SIP stack has logged a line holding the text. */
	static boolean stackLogged(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StackTrace")) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	String text(String id) {
		return ((TextView) device.view(id)).getText().toString();
	}

	/** Waits for a line of the backend's log after the mark that holds all the parts; returns it. */
	String awaitLogged(final long mark, final String... parts) throws Exception {
		final String[] found = new String[1];
		device.await("the backend's log to show " + String.join(" ", parts), new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				for (String line : Backend.logSince(mark).split("\n")) {
					boolean all = true;
					for (String part : parts) {
						all &= line.contains(part);
					}
					if (all) {
						found[0] = line;
						return true;
					}
				}
				return false;
			}
		});
		return found[0];
	}

	/** The app's call history, newest first: "number direction duration call_info" per call. */
	String history() {
		Cursor c = device.app.getContentResolver().query(CallLog.PhoenixCallLog.CONTENT_URI, null, null, null, "date DESC");
		StringBuilder out = new StringBuilder();
		while (c.moveToNext()) {
			out.append(c.getString(c.getColumnIndex("number"))).append(' ').append(c.getInt(c.getColumnIndex("direction")))
					.append(' ').append(c.getLong(c.getColumnIndex("duration"))).append(' ')
					.append(c.getString(c.getColumnIndex("call_info"))).append('\n');
		}
		c.close();
		return out.toString();
	}
}
