package com.zaldatia.ui;

import static org.junit.Assert.assertEquals;

import android.app.TabActivity;
import android.content.Intent;
import android.net.Uri;

import host.Device;
import host.DeviceRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The SMS handler: another app (the phone's messaging app) hands over an SMS to a number;
 * logged out, the app asks the user to sign up or log in; logged in, the main screen that runs
 * opens its text message tab for that number.
 */
@RunWith(DeviceRunner.class)
public class SmsHandlerTest {
	@Test
	public void anSmsToANumberAsksToSignUpThenOpensTheMessagesTabForIt() throws Exception {
		Device device = Device.start();
		device.open(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+447700900799"))).awaitScreen("SignupLoginScreen");
		device.back().awaitScreen("Splash").signUp("447700900730").awaitScreen("ZaldatiaMain");

		device.open(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+447700900799"))).awaitScreen("ZaldatiaMain");
		assertEquals("textmessage", ((TabActivity) device.screen()).getTabHost().getCurrentTabTag());
		assertEquals("+447700900799", TextMessageScreen.destinationNumber);
	}
}
