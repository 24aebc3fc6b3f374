package com.zaldatia.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;

import com.zaldatia.im.PresenceIMHandler;
import com.zaldatia.notifications.NotificationIds;
import com.zaldatia.utils.PhoenixPreference;

import host.C2dm;
import host.Device;
import host.DeviceRunner;
import host.Network;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Logged in, with the service on, Wi-Fi calls allowed and the chat tab open, the phone's
 * network changes reach NetworkStateReceiver: with the network gone the IM logs out at the XMPP
 * server, the screens hear that connectivity is off and the status notification is redrawn
 * offline; with Wi-Fi back the IM logs in again and the notification is ready; airplane mode
 * redraws it as flight mode.
 */
@RunWith(DeviceRunner.class)
public class NetworkStateTest {
	private static final File XMPP_LOG = new File("/tmp/zaldatia-xmpp/prosody.log");

	@Test
	public void theNetworksChangesLogTheImOutAndInAndRedrawTheStatus() throws Exception {
		final Device device = Device.start().signUp("447700900720").awaitScreen("ZaldatiaMain");
		C2dm.send(device, C2dm.REGISTRATION, "registration_id", "APA91-push-id-720");
		PhoenixPreference.setWifiCalling(device.app, true);
		device.choose("Contacts").choose("Messages");
		awaitIm(device, true);

		Matcher login = Pattern.compile("(c2s\\w+)\tinfo\tAuthenticated as 447700900720@localhost").matcher(xmppSince(0));
		String session = null;
		while (login.find()) {
			session = login.group(1);
		}
		long xmpp = XMPP_LOG.length();
		Network.loseNetwork(device);
		awaitIm(device, false);
		awaitXmpp(device, xmpp, session + "\tinfo\tClient disconnected");
		boolean off = false;
		for (Intent sent : shadowOf(device.app).getBroadcastIntents()) {
			off |= NetworkStateReceiver.ACTION_CONNECTIVITY_OFF_STATUS.equals(sent.getAction());
		}
		assertTrue(off);
		assertEquals("Zaldatia is on, but offline", status(device));

		xmpp = XMPP_LOG.length();
		Network.joinWifi(device);
		awaitIm(device, true);
		awaitXmpp(device, xmpp, "Authenticated as 447700900720@localhost");
		assertEquals("Zaldatia is ready", status(device));

		Network.airplaneMode(device, true);
		assertEquals("Flight mode: Zaldatia is offline", status(device));
	}

	private static void awaitIm(Device device, final boolean loggedIn) throws Exception {
		device.await("the IM " + (loggedIn ? "login" : "logout"), () -> PresenceIMHandler.getInstance().isImLoggedIn() == loggedIn);
	}

	private static void awaitXmpp(Device device, final long mark, final String text) throws Exception {
		device.await("the XMPP server to log " + text, () -> xmppSince(mark).contains(text));
	}

	/** What the XMPP server (prosody) logged after that length of its log. */
	private static String xmppSince(long mark) throws Exception {
		byte[] log = Files.readAllBytes(XMPP_LOG.toPath());
		return new String(log, (int) mark, log.length - (int) mark, "UTF-8");
	}

	private static String status(Device device) {
		return shadowOf(shadowOf(device.app.getSystemService(NotificationManager.class)).getNotification(
				NotificationIds.NOTIFICATION_STATUS)).getContentTitle().toString();
	}
}
