/*
 * Logs in with the password from a fresh sign-up and checks the intent that starts the main
 * screen. It then waits for the account's reward values to be stored in the default preferences.
 */
package com.zaldatia.ui;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import host.DeviceRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.concurrent.Callable;

@RunWith(DeviceRunner.class)
public class RewardValuesTest {
	@Test
	public void theFirstLoginFetchesTheAccountsRewardValues() throws Exception {
		SignupSteps steps = new SignupSteps();
		String password = steps.signUpAndLeave("447700900104");
		steps.device.tap("btnStartZaldatia").type("login_number", "447700900104").tap("sign_in");
		steps.device.type("login_password", password).tap("go");
		steps.awaitStarted(ZaldatiaMain.class);
		// The main screen is started with a dialogToShow extra equal to 6.
		assertEquals(6, steps.device.started().getIntExtra("dialogToShow", 0));
		final SharedPreferences prefs = steps.prefs();
		// The reward values arrive after login, so the test polls until their key appears.
		steps.device.await("the reward values", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return prefs.contains("tell_friend_reward_key");
			}
		});
		// The currency symbol and the reward amount are stored separately and are joined here to
		// give £0.50.
		assertEquals("\u00a30.50", prefs.getString("big_currency_symbol_key", "") + prefs.getString("tell_friend_reward_key", ""));
		assertEquals("50 p", prefs.getString("tell_friend_reward_in_small_units", "") + " " + prefs.getString("small_units_symbol_key", ""));
		assertEquals("5", prefs.getString("free_minutes_key", null));
	}
}
