/*
 * Signs up with a Dutch number, receives the SMS, and submits the code the app placed in the code
 * field. It then checks the login preferences and the stored country, and that the tour's start
 * button launches the main screen.
 */
package com.zaldatia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.TextView;

import com.zaldatia.utils.PhoenixPreference;

import backend.Backend;
import host.DeviceRunner;
import host.Network;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(DeviceRunner.class)
public class SignUpTest {
	@Test
	public void signUpWithTheCodeFromTheSms() throws Exception {
		SignupSteps steps = new SignupSteps();
		// The mark comes before sign-up, so deliverSms finds this account's SMS.
		long mark = Backend.logMark();
		steps.signUp("31612345601");
		String sms = Network.deliverSms(steps.device, mark);
		// The code field already holds the last word of the SMS; the test never types it.
		assertTrue(sms.endsWith(" " + ((TextView) steps.device.view("login_password")).getText()));
		steps.device.tap("go");
		steps.await(TourScreen.class);
		SharedPreferences prefs = steps.prefs();
		assertTrue(prefs.getBoolean("isLoggedIn", false) && prefs.getBoolean("isVerified", false));
		assertEquals("31612345601", prefs.getString("userName", null));
		assertEquals("204", PhoenixPreference.getVOPSelectedCountryPreference(steps.device.app));
		steps.device.tap("btnStartZaldatia");
		assertEquals(ZaldatiaMain.class.getName(), steps.device.started().getComponent().getClassName());
	}
}
