package com.zaldatia.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zaldatia.ui.CallQualityFeedback;

import backend.Backend;
import host.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.RemoteParty;

/** What goes wrong around a call: the called party is busy; the feedback cannot be sent. */
@RunWith(host.DeviceRunner.class)
public class CallErrorPathsTest {

	@Test
	public void aBusyCalledPartyGivesTheBusyMessage() throws Exception {
		final CallSteps steps = new CallSteps("447700900106");
		steps.callOverWifi();
		steps.device.type("toNumberField", "+33612345678");
		steps.device.tap("callBtn1").awaitScreen("SipCallScreen");
		assertTrue(RemoteParty.busy(5000));
		steps.device.awaitToast("User busy");
	}

	@Test
	public void feedbackThatCannotBeSentIsKeptAndSentLater() throws Exception {
		final CallSteps steps = new CallSteps("447700900107");
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(steps.device.app);
		// the rating screen after a call, as the call screen opens it, while the backend is out of reach
		Network.reachBackend(false);
		try {
			steps.device.open(new Intent(steps.device.app, CallQualityFeedback.class).putExtra("start_call_signal_strength", "-60")
					.putExtra("end_call_signal_strength", "-70"));
			steps.device.tap("btn_poor").tap("checkbox_4").tap("btn_call_feedback");
			steps.device.await("the feedback kept", () -> prefs.getString("call_feedback_user_response", "").length() > 0);
		} finally {
			Network.reachBackend(true);
		}

		// later, a number the app does not route brings up the call options, which send it
		long mark = Backend.logMark();
		steps.device.awaitScreen("ZaldatiaMain");
		steps.device.type("toNumberField", "08001234567");
		steps.device.tap("callBtn1").awaitScreen("ContactInfoScreen");
		steps.awaitLogged(mark, "POST /call_quality_feedback", "of=6", "cp=8", "scss=-60", "uname=447700900107", "-> 200 200|1|Y");
		steps.device.await("the kept feedback dropped", () -> prefs.getString("call_feedback_user_response", "").isEmpty());

		steps.device.tap("btn_normal_call");
		assertEquals("tel:08001234567", steps.device.startedOutside().getDataString());
		assertEquals(Intent.ACTION_CALL, steps.device.startedOutside().getAction());
	}
}
