package com.zaldatia.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zaldatia.service.SipService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.RemoteParty;

/** A SIP call comes in, is answered on the call screen, and the caller hangs up. */
@RunWith(host.DeviceRunner.class)
public class IncomingCallTest {

	@Test
	public void anIncomingCallIsAnsweredOnTheCallScreen() throws Exception {
		final CallSteps steps = new CallSteps("447700900104");
		steps.callOverWifi();
		// a push announced a call: SipService starts to take it, as the push service starts it
		steps.device.app.startService(new Intent(steps.device.app, SipService.class)
				.setAction(SipService.ACTION_START_SERVICE_FOR_INCOMMING_CALL));
		steps.device.settle();
		assertTrue(RemoteParty.invite("sip:31612345678@localhost", 5000) >= 0);
		steps.device.awaitScreen("SipCallScreen");
		assertEquals("31612345678", steps.text("status_text"));
		assertTrue(steps.device.describe().contains(": Incoming call"));

		steps.device.tap("btn_answer_call");
		steps.device.awaitText("call_screen_elapsed_time", "00:01");
		assertEquals("Free!", steps.text("call_rate_title"));
		assertTrue(RemoteParty.hangUp(5000));
		steps.device.awaitScreen("ZaldatiaMain");
		assertTrue(steps.history(), steps.history().matches("0031612345678 1 [12] Free!\n"));
	}
}
