/*
 * Runs three refusals on one device in order. An empty number shows a toast and sends no request.
 * A wrong code keeps the user on the code screen and logged out. Signing up again with the
 * now-registered number, after reopening the app, is refused with a toast.
 */
package com.zaldatia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zaldatia.R;

import backend.Backend;
import host.DeviceRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** An empty number, a wrong code and a second sign-up with the same number are refused. */
@RunWith(DeviceRunner.class)
public class SignupRefusalsTest {
	@Test
	public void anEmptyNumberAWrongCodeAndASecondSignUp() throws Exception {
		SignupSteps steps = new SignupSteps();
		steps.device.tap("btnStartZaldatia");
		long mark = Backend.logMark();
		steps.device.tap("sign_up");
		assertEquals(steps.device.app.getString(R.string.enter_phone_number), steps.device.toast());
		// The backend log since the mark holds no /signup request, so the empty number was
		// rejected on the device.
		assertFalse(Backend.logSince(mark).contains("/signup"));

		steps.device.type("login_number", "447700900105").tap("sign_up");
		steps.await(EnterCodeScreen.class);
		steps.device.type("login_password", "12345").tap("go");
		steps.awaitToast(R.string.invalid_user);
		// The user stays on the code screen and is still logged out.
		assertEquals(EnterCodeScreen.class, steps.device.screen().getClass());
		assertFalse(steps.prefs().getBoolean("isLoggedIn", false));

		// Back and reopen bring the launcher's sign-up screen up again for the same number.
		steps.device.back();
		steps.reopen();
		steps.device.tap("btnStartZaldatia").type("login_number", "447700900105").tap("sign_up");
		steps.awaitToast(R.string.user_alreay_exists);
		assertEquals(SignupLoginScreen.class, steps.device.screen().getClass());
	}
}
