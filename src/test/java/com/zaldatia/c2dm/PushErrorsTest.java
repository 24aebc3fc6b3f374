package com.zaldatia.c2dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.zaldatia.ui.IncommingCallRoamingDialog;
import com.zaldatia.utils.PhoenixPreference;

import host.C2dm;
import host.Device;
import host.DeviceRunner;
import host.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.concurrent.Callable;

/** Push registration that fails backs off and asks again; a call the settings do not allow prompts. */
@RunWith(DeviceRunner.class)
public class PushErrorsTest {
	private Device device;

	@Test
	public void failuresBackOffOrPrompt() throws Exception {
		device = Device.start().signUp("447700900202");
		// the push service is unavailable: no id, a retry in 4 s and the next wait twice as long
		C2dm.send(device, C2dm.REGISTRATION, "error", "SERVICE_NOT_AVAILABLE");
		ShadowAlarmManager.ScheduledAlarm retry = awaitRetry();
		long wait = retry.triggerAtTime - SystemClock.elapsedRealtime();
		assertTrue("retry in " + wait, wait > 0 && wait <= 4000);
		assertEquals(8000L, C2DMessaging.getBackoff(device.app));
		assertFalse(C2DMessaging.isC2dmRegistered(device.app));
		Intent before = device.startedOutside();
		shadowOf(device.app.getSystemService(AlarmManager.class)).fireAlarm(retry);
		device.settle();
		assertAsked("com.google.android.c2dm.intent.REGISTER", before);

		// no Google account: the app opens the add-account screen, then asks again
		C2dm.send(device, C2dm.REGISTRATION, "error", "ACCOUNT_MISSING");
		assertEquals(GoogleAccountAdderLauncher.class.getName(), device.started().getComponent().getClassName());
		before = device.startedOutside();
		C2dm.addGoogleAccount(device, "someone@gmail.com");
		assertAsked("com.google.android.c2dm.intent.REGISTER", before);

		// the app's server refuses an id sent with a stale password: dropped, unregistered, retried
		PreferenceManager.getDefaultSharedPreferences(device.app).edit().putString("password", "stale").commit();
		before = device.startedOutside();
		C2dm.send(device, C2dm.REGISTRATION, "registration_id", "APA91-push-id-202");
		awaitRetry();
		assertAsked("com.google.android.c2dm.intent.UNREGISTER", before);
		assertFalse(C2DMessaging.isC2dmRegistered(device.app));
		assertEquals(8000L, C2DMessaging.getBackoff(device.app));

		// a call comes by push on Wi-Fi while Wi-Fi calling is off: the app asks first
		Network.joinWifi(device);
		C2dm.send(device, C2dm.RECEIVE, "messageType", "100", "callerid", "31612345678");
		device.awaitScreen("IncommingCallRoamingDialog");
		assertEquals(IncommingCallRoamingDialog.ACTION_ASK_WIFI, device.screen().getIntent().getAction());
		device.await("the prompt", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return device.dialog() != null;
			}
		});
		assertEquals("31612345678 is calling you. Calls over Wi-Fi are off. Answer turns them on and takes the call.",
				shadowOf((AlertDialog) device.dialog()).getMessage().toString());
		device.press("Answer");
		assertTrue(PhoenixPreference.getWifiCalling(device.app));
		assertNotNull(device.service("SipService"));
	}

	/** Waits for the alarm that retries the registration. */
	private ShadowAlarmManager.ScheduledAlarm awaitRetry() throws Exception {
		final ShadowAlarmManager alarms = shadowOf(device.app.getSystemService(AlarmManager.class));
		final ShadowAlarmManager.ScheduledAlarm[] retry = new ShadowAlarmManager.ScheduledAlarm[1];
		device.await("the retry alarm", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
					if (alarm.operation != null
							&& "com.google.android.c2dm.intent.RETRY".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
						retry[0] = alarm;
					}
				}
				return retry[0] != null;
			}
		});
		return retry[0];
	}

	private void assertAsked(String action, Intent before) {
		assertNotSame(before, device.startedOutside());
		assertEquals(action, device.startedOutside().getAction());
	}
}
