package com.zaldatia.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog.Calls;
import android.telephony.TelephonyManager;

import com.zaldatia.utils.PhoenixPreference;

import backend.Backend;
import host.Network;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Without Wi-Fi or fast mobile data a call goes through the access number: the backend learns
 * the destination, the phone dials the access number, and the call lands in the app's history
 * under the destination. Afterwards Call on the empty Dialer brings the number back.
 */
@RunWith(host.DeviceRunner.class)
public class AccessNumberCallTest {

	@Test
	public void theDestinationIsRegisteredAndTheAccessNumberDialled() throws Exception {
		CallSteps steps = new CallSteps("447700900102");
		long mark = Backend.logMark();
		Intent before = steps.device.startedOutside(); // the push registration of the main screen
		steps.device.type("toNumberField", "+4930123456");
		steps.device.tap("callBtn1");
		steps.awaitLogged(mark, "POST /call_dtm", "dst=+4930123456", "src=447700900102", "-> 200 SUCCESS");
		steps.device.await("the call", () -> steps.device.startedOutside() != before);
		Intent call = steps.device.startedOutside();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+442079460123", call.getDataString());
		assertEquals("Connecting with Zaldatia at 4p/min", steps.device.toast());

		Network.carryOutCall(steps.device, call, 42);
		steps.device.await("the call in the history", () -> steps.history().length() > 0);
		assertEquals("004930123456 2 42 Zaldatia local call\n", steps.history());
		Cursor phoneLog = steps.device.app.getContentResolver().query(Calls.CONTENT_URI, null, null, null, null);
		assertFalse(phoneLog.moveToFirst());
		phoneLog.close();

		steps.device.tap("callBtn1");
		assertEquals("+4930123456", steps.text("toNumberField"));
		assertEquals("ZaldatiaMain", steps.device.screen().getClass().getSimpleName());
	}

	/** With mobile data calls on, a 2G network whose subtype is numbered above 3G's is no fast mobile data either. */
	@Test
	public void aSlow1xRttNetworkStillCallsThroughTheAccessNumber() throws Exception {
		CallSteps steps = new CallSteps("447700900109");
		PhoenixPreference.setMobileDataCalling(steps.device.app, true);
		Network.joinMobileData(steps.device, TelephonyManager.NETWORK_TYPE_1xRTT);
		long mark = Backend.logMark();
		steps.device.type("toNumberField", "+4930123456").tap("callBtn1");
		steps.awaitLogged(mark, "POST /call_dtm", "dst=+4930123456", "-> 200 SUCCESS");
	}
}
