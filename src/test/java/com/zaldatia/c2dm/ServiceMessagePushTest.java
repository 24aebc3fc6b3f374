/*
 * Sends two messageType 303 pushes, one with a link and one without. After each push the test
 * waits until the unread count equals the number sent so far. It then opens the message list,
 * expects a thread under the app's name, and opens its first row. There it must find the first
 * message's heading, its text and its link label.
 */
package com.zaldatia.c2dm;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zaldatia.service.ServiceFactory;
import com.zaldatia.ui.MessageHistoryScreen;

import host.C2dm;
import host.Device;
import host.DeviceRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.concurrent.Callable;

/** A service message comes by push into the Messages tab, in the thread from the app. */
@RunWith(DeviceRunner.class)
public class ServiceMessagePushTest {
	@Test
	public void aServiceMessageShowsInTheMessagesTab() throws Exception {
		final Device device = Device.start().signUp("447700900204");
		C2dm.send(device, C2dm.RECEIVE, "messageType", "303", "heading", "Cheaper calls", "marketingText",
				"Calls to France cost less.", "link", "localhost:8086/offers", "showLink", "See the offer");
		// Waiting for exactly 1 before the second push means the later wait for 2 counts that push
		// alone.
		awaitStored(device, 1);
		// a message with no link is kept too
		C2dm.send(device, C2dm.RECEIVE, "messageType", "303", "heading", "New rates", "marketingText", "Rates are lower.");
		awaitStored(device, 2);
		device.open(new Intent(device.app, MessageHistoryScreen.class)); // ZaldatiaMain's Messages tab
		assertTrue(device.describe(), device.describe().contains("Zaldatia"));
		// Row 0 is the app's thread; its screen must show the linked message, including the "See
		// the offer" label.
		device.tapRow(0).awaitScreen("ServiceUpdateScreen");
		String thread = device.describe();
		assertTrue(thread, thread.contains("Cheaper calls") && thread.contains("Calls to France cost less.")
				&& thread.contains("See the offer"));
	}

	private static void awaitStored(final Device device, final int unread) throws Exception {
		device.await(unread + " messages stored", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The test polls until the count equals the target exactly, so a count that jumps
				// past it never matches.
				return ServiceFactory.getInstance().getMessageContentService().getUnreadMessageCount(device.app) == unread;
			}
		});
	}
}
