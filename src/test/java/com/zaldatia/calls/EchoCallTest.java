/*
 * Drives an echo test call from start to finish. The test builds the intent the contacts' echo row
 * starts, follows the SIP call screen, answers as the remote side, ends the call and walks the
 * feedback screen through to the support e-mail. echoRow needs the running application, because it
 * reads the echo number from its resources and works out the routing decision and call type
 * against that number.
 */
package com.zaldatia.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zaldatia.R;
import com.zaldatia.Zaldatia;
import com.zaldatia.ui.CallSplashScreen;
import com.zaldatia.utils.CallUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.RemoteParty;

/**
 * The echo test call from the contacts' echo row is a free SIP call; afterwards the user says
 * whether they heard themselves, and on "no" is offered support by e-mail.
 */
@RunWith(host.DeviceRunner.class)
public class EchoCallTest {

	@Test
	public void theEchoCallEndsWithItsOwnFeedback() throws Exception {
		final CallSteps steps = new CallSteps("447700900105");
		steps.callOverWifi();
		// The call starts from a built intent, not from a tap on the contacts screen, so the
		// splash screen gets exactly the extras the echo row would put in.
		steps.device.open(echoRow((Zaldatia) steps.device.app));
		steps.device.awaitScreen("SipCallScreen");
		assertEquals("Zaldatia echo test", steps.text("status_text"));
		assertTrue(CallSteps.stackLogged("INVITE sip:9196@localhost:6000, X-Termination-Type: SIP"));
		// The remote party must answer within five seconds, or the elapsed-time check below never
		// reaches 00:01.
		assertTrue(RemoteParty.answer(5000));
		steps.device.awaitText("call_screen_elapsed_time", "00:01");
		assertEquals("Free!", steps.text("call_rate_title"));

		steps.device.tap("call_end_button").awaitScreen("EchoCallQualityFeedback");
		// The history is empty because the echo call leaves no entry in it.
		assertEquals("", steps.history());
		steps.device.tap("btn_answer_no");
		assertEquals("Shall Zaldatia support help you?", steps.text("txt"));
		steps.device.tap("btn_answer_yes");
		// The intent started outside the app carries the mail intent under EXTRA_INTENT, the way a
		// chooser wraps it.
		Intent mail = steps.device.startedOutside().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("support@company.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	/** The intent the echo row of the contacts screen (ContactsScreen.onEchoCallClicked) starts. */
	private static Intent echoRow(Zaldatia zaldatia) {
		String echo = zaldatia.getString(R.string.echo_call_num);
		CallUtil callUtil = new CallUtil(zaldatia, echo);
		CallUtil.RoutingDecision routing = callUtil.shouldZaldatiaRout();
		// The decision is set routable after shouldZaldatiaRout, so the call takes the SIP path
		// whatever that method decided.
		routing.setRoutable(true);
		return new Intent(zaldatia, CallSplashScreen.class)
				.putExtra(Intent.EXTRA_PHONE_NUMBER, echo)
				.putExtra("should_zaldatia_routing_decision", routing)
				.putExtra("call_type", callUtil.calculateCallType(zaldatia, echo, true, true))
				.putExtra("call_state", false);
	}
}
