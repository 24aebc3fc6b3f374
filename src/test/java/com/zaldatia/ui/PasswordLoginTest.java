/*
 * Signs up with the SMS code, leaves and reopens the app, then logs in with the number and the
 * password from that SMS through the old-style password screen. The test ends by checking that the
 * preferences mark the user as logged in and verified and hold the number and password.
 */
package com.zaldatia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import host.DeviceRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(DeviceRunner.class)
public class PasswordLoginTest {
	@Test
	public void logInWithNumberAndPassword() throws Exception {
		SignupSteps steps = new SignupSteps();
		String password = steps.signUpAndLeave("447700900103");
		steps.device.tap("btnStartZaldatia").type("login_number", "447700900103").tap("sign_in");
		// This link switches the login to the password screen.
		steps.device.tap("old_style_pwd_text");
		assertEquals(OldStylePwdScreen.class, steps.device.screen().getClass());
		steps.device.type("login_password", password).tap("go");
		steps.awaitStarted(ZaldatiaMain.class);
		SharedPreferences prefs = steps.prefs();
		assertTrue(prefs.getBoolean("isLoggedIn", false) && prefs.getBoolean("isVerified", false));
		assertEquals("447700900103", prefs.getString("userName", null));
		assertEquals(password, prefs.getString("password", null));
	}
}
