/*
 * Signs up, asks for the code again, and waits through DigitSplash back to the code screen. It
 * then delivers the resent SMS and checks that the code is accepted, which leads on to the tour.
 */
package com.zaldatia.ui;

import android.view.KeyEvent;

import backend.Backend;
import host.DeviceRunner;
import host.Network;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(DeviceRunner.class)
public class ResendCodeTest {
	@Test
	public void theResentCodeIsAccepted() throws Exception {
		SignupSteps steps = new SignupSteps();
		steps.signUp("447700900102");
		// The mark is taken before the resend, so deliverSms reads the SMS that follows it.
		long mark = Backend.logMark();
		steps.device.tap("resend_sms");
		steps.await(DigitSplash.class);
		// a volume key pressed while the splash waits
		steps.device.screen().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		steps.await(EnterCodeScreen.class);
		Network.deliverSms(steps.device, mark);
		steps.device.tap("go");
		steps.await(TourScreen.class);
	}
}
