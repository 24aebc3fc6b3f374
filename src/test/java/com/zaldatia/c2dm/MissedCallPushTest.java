/*
 * Queues two missed calls at the backend for the signed-up number and sends a messageType 101
 * push. It then waits for the missed-call notification before reading the app's call log. The log
 * must hold both numbers in 00-prefixed form with direction 3. The notification must count two
 * calls, and its content intent must open CallHistory listing both numbers.
 */
package com.zaldatia.c2dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.database.Cursor;

import com.zaldatia.notifications.NotificationIds;
import com.zaldatia.providers.CallLog;
import com.zaldatia.ui.CallHistory;

import backend.Push;
import host.C2dm;
import host.Device;
import host.DeviceRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.concurrent.Callable;

/** Calls missed while the app was away come in by push into the history, with a notification. */
@RunWith(DeviceRunner.class)
public class MissedCallPushTest {
	@Test
	public void missedCallsComeIntoTheHistoryWithANotification() throws Exception {
		final Device device = Device.start().signUp("447700900203");
		Push.missedCall("447700900203", "31612345678");
		Push.missedCall("447700900203", "447700900999");
		C2dm.send(device, C2dm.RECEIVE, "messageType", "101");
		final NotificationManager notifications = device.app.getSystemService(NotificationManager.class);
		device.await("the missed-call notification", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(notifications).getNotification(NotificationIds.NOTIFICATION_MISSED_CALL) != null;
			}
		});
		Cursor calls = device.app.getContentResolver().query(CallLog.PhoenixCallLog.CONTENT_URI,
				new String[] { "number", "direction" }, null, null, "number");
		StringBuilder history = new StringBuilder();
		while (calls.moveToNext()) {
			history.append(calls.getString(0)).append(' ').append(calls.getInt(1)).append(';');
		}
		calls.close();
		// Each row is "number direction;", for example "0031612345678 3;" for the push's caller
		// 31612345678.
		assertEquals("0031612345678 3;00447700900999 3;", history.toString());
		Notification notification = shadowOf(notifications).getNotification(NotificationIds.NOTIFICATION_MISSED_CALL);
		assertEquals("2 missed calls", shadowOf(notification).getContentText().toString());
		assertEquals(CallHistory.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		// Opens the screen the notification would open, from its saved intent, and reads its
		// description.
		String screen = device.open(shadowOf(notification.contentIntent).getSavedIntent()).describe();
		assertTrue(screen, screen.startsWith("CallHistory") && screen.contains("0031612345678") && screen.contains("00447700900999"));
	}
}
