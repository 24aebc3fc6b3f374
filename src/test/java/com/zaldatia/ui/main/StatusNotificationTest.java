/*
 * Reads the app's ongoing status notification by its id and checks its title and text while the
 * service is offline. It then turns the status bar icon off and on again in the notification
 * settings and checks that the notification disappears and comes back with the same title.
 */
package com.zaldatia.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.zaldatia.notifications.NotificationIds;

import host.Device;
import host.DeviceRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(DeviceRunner.class)
public class StatusNotificationTest {
	@Test
	public void theStatusNotificationShowsTheServicesStateWhileItsIconIsOn() throws Exception {
		Device device = Device.start().signUp("447700900206").awaitScreen("ZaldatiaMain");
		// the service is on; with no push registration and no SIP registration it is offline
		Notification status = status(device);
		assertEquals("Zaldatia is on, but offline", shadowOf(status).getContentTitle());
		assertEquals("International calls go through Zaldatia", shadowOf(status).getContentText());
		// Masking keeps only that one bit: equal to the flag means the notification is ongoing,
		// whatever other flags it has.
		assertEquals(Notification.FLAG_ONGOING_EVENT, status.flags & Notification.FLAG_ONGOING_EVENT);

		device.tap("settingsDashboard").tap("btn_notifications").awaitScreen("NotificationSettings");
		device.tapItem("Status bar icon");
		assertNull(status(device));
		device.tapItem("Status bar icon");
		assertEquals(shadowOf(status).getContentTitle(), shadowOf(status(device)).getContentTitle());
	}

	/**
	 * Null when no notification with that id is posted, which the check after turning the icon off
	 * relies on.
	 */
	private static Notification status(Device device) {
		return shadowOf((NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(NotificationIds.NOTIFICATION_STATUS);
	}
}
