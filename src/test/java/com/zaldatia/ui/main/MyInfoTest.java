/*
 * Edits the name and e-mail on the MyInfo screen and follows them through the backend. An invalid
 * address is refused by the screen without a request, a valid one is posted to /update_user_info,
 * and the name then shows on the dashboard, also after logging out and in again.
 */
package com.zaldatia.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

import com.zaldatia.R;

import backend.Backend;
import host.Device;
import host.DeviceRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.concurrent.Callable;

@RunWith(DeviceRunner.class)
public class MyInfoTest {
	@Test
	public void theNameSavedInMyInfoShowsOnTheDashboard() throws Exception {
		final Device device = Device.start().signUp("447700900203").awaitScreen("ZaldatiaMain");
		device.tap("user_info_container").awaitScreen("MyInfo");
		// The mark is the log's length now, so logSince reads only what the requests of the steps
		// below logged.
		long mark = Backend.logMark();
		device.type("txtFirstName", "Ada").type("txtLastName", "Lovelace").type("txtEmail", "ada.lovelace@example");
		device.tap("btnSaveMyInfo");
		// the screen's own error; nothing goes to the backend
		AlertDialog error = (AlertDialog) device.dialog();
		assertEquals(device.app.getString(R.string.pleae_enter_valid_email), shadowOf(error).getMessage());
		assertFalse(Backend.logSince(mark).contains("/update_user_info"));
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		device.type("txtEmail", "ada.lovelace@example.org").tap("btnSaveMyInfo").awaitScreen("ZaldatiaMain");
		// The backend logs each request as path, form map, then status and body; [^\n]* keeps the
		// phone number and the answer 200|SAVED on one request's line, while (?s) lets the lines
		// around it match.
		assertTrue(Backend.logSince(mark).matches("(?s).*/update_user_info \\{[^\n]*phone=447700900203[^\n]*-> 200 200\\|SAVED.*"));
		assertEquals("Ada Lovelace", DashboardTest.text(device, "lblUserName"));

		// the backend keeps them: logged in again, the dashboard has the name from there
		String password = PreferenceManager.getDefaultSharedPreferences(device.app).getString("password", "");
		device.tap("settingsDashboard").tap("btn_logout").awaitScreen("SignupLoginScreen");
		// The account's password is the code the backend last issued, the one saved at sign-up, so
		// it logs the same number back in.
		device.type("login_number", "447700900203").tap("sign_in").type("login_password", password).tap("go").awaitScreen("ZaldatiaMain");
		// Polled rather than asserted at once, since after a fresh login the name is expected to
		// arrive from the backend, not from the earlier session.
		device.await("the name", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return DashboardTest.text(device, "lblUserName").equals("Ada Lovelace");
			}
		});
	}
}
