/*
 * Signs up a fresh number, logs out from the settings screen and checks that the login flag, the
 * stored user name and all posted notifications are gone, and that going back leaves no screen.
 */
package com.zaldatia.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import host.Device;
import host.DeviceRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(DeviceRunner.class)
public class LogOutTest {
	@Test
	public void logOutClearsTheLoginAndLandsOnSignUp() throws Exception {
		Device device = Device.start().signUp("447700900207").awaitScreen("ZaldatiaMain");
		device.tap("settingsDashboard").tap("btn_logout").awaitScreen("SignupLoginScreen");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(device.app);
		assertFalse(prefs.getBoolean("isLoggedIn", false));
		assertEquals("", prefs.getString("userName", ""));
		// The Robolectric shadow of the notification manager counts the notifications still
		// posted; zero means none from the logged-in session remains.
		assertEquals(0, shadowOf((NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		// nothing of the logged-in user is left behind it
		device.back();
		// The test expects no screen at all after back, so the main screen must not still be
		// reachable behind the sign-up screen.
		assertEquals(null, device.screen());
	}
}
