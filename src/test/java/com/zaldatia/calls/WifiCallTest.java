/*
 * Runs one paid Wi-Fi call through each stage a user sees and checks the SIP stack after each
 * step. The VSipManager singleton is shared state: its current call, registration flag and audio
 * device manager are read directly between UI taps. Each check must therefore come after the tap
 * that changes it. The backend log mark is taken just before the rating tap, so only the feedback
 * request is matched.
 */
package com.zaldatia.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import com.zaldatia.R;
import com.zaldatia.sip.VSipCall;
import com.zaldatia.sip.VSipManager;

import backend.Backend;
import host.DeviceRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.RemoteParty;

/**
 * A paid call over Wi-Fi registers with the SIP server, rings, is answered, shows its
 * rate and elapsed time, mutes, sends a digit, shows its call stats and hangs up; it lands in the
 * call history and the rating given on the feedback screen reaches the backend.
 */
@RunWith(DeviceRunner.class)
public class WifiCallTest {

	@Test
	public void aWifiCallIsAnsweredMutedHungUpAndRated() throws Exception {
		final CallSteps steps = new CallSteps("447700900103");
		steps.callOverWifi();
		steps.device.type("toNumberField", "+33612345678");
		// The call screen opens only once the call has begun, which is why registration can
		// already be checked on the next line.
		steps.device.tap("callBtn1").awaitScreen("SipCallScreen");
		assertTrue(VSipManager.getInstance().isSipRegistered());
		final VSipCall call = VSipManager.getInstance().getCurrentCall();
		// The call is read once and polled until it reaches EARLY_MEDIA, the state the test treats
		// as ringing.
		steps.device.await("the ringing", () -> call.getState() == VSipCall.VInviteState.EARLY_MEDIA);
		assertTrue(CallSteps.stackLogged("INVITE sip:+33612345678@localhost:6000, X-Termination-Type: GSM"));

		assertTrue(RemoteParty.answer(5000));
		steps.device.awaitText("call_screen_elapsed_time", "00:01");
		assertEquals("+33612345678", steps.text("status_text"));
		assertEquals("13p/min", steps.text("call_rate_title"));
		// The input volume is saved before muting so the second tap can be checked to restore
		// exactly that value.
		long volume = VSipManager.getInstance().ep.audDevManager().getInputVolume();
		steps.device.tap("mic_mute_button");
		assertTrue(call.isMicrophoneMute());
		// The Robolectric shadow tells which resource the button's drawable came from, which
		// proves the icon changed with the mute.
		assertEquals(R.drawable.mic_mute_icon, shadowOf(((ImageView) steps.device.view("mic_mute_button")).getDrawable()).getCreatedFromResId());
		steps.device.tap("mic_mute_button");
		assertEquals(volume, VSipManager.getInstance().ep.audDevManager().getInputVolume());
		steps.device.tap("dial_pad_button").tap("btn_5");
		assertEquals("5", steps.text("dtmf_text_view"));
		steps.device.await("the digit sent", () -> CallSteps.stackLogged("Call 0: DTMF 5 sent"));

		// The dial pad is closed with a second tap before the menu is opened.
		steps.device.tap("dial_pad_button").menu("Show call stats");
		assertTrue(((FragmentActivity) steps.device.screen()).getSupportFragmentManager().findFragmentByTag("rtcpDialog") != null);

		steps.device.tap("call_end_button").awaitScreen("CallQualityFeedback");
		assertTrue(steps.history(), steps.history().matches("0033612345678 2 [12] 13p/min\n"));
		// SipService has stopped by the time the feedback screen shows.
		assertNull(steps.device.service("SipService"));
		long mark = Backend.logMark();
		steps.device.tap("btn_excellent");
		steps.awaitLogged(mark, "POST /call_quality_feedback", "of=1", "callid=0", "uname=447700900103", "-> 200 200|1|N");
	}
}
