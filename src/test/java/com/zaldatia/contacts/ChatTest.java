package com.zaldatia.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaldatia.im.PresenceIMHandler;
import com.zaldatia.utils.PhoenixPreference;

import backend.Backend;
import host.DeviceRunner;
import host.Friend;
import host.Network;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.concurrent.Callable;

/**
 * Over Wi-Fi with Wi-Fi calls on, a message typed in the chat with a friend who is online goes
 * to the friend's client as an IM; to a contact who is not, it goes as a paid SMS, which the
 * backend charges to the balance. An empty message is not sent.
 */
@RunWith(DeviceRunner.class)
public class ChatTest {
	@Test
	public void anImReachesTheOnlineFriendAndAnSmsCostsCredit() throws Exception {
		final Friend bob = Friend.signUp("447700900402");
		final ContactsSteps steps = new ContactsSteps("447700900400", "Bob", "+447700900402", "Carol", "+31612345603")
				.openContacts();
		// the user has turned on calls over Wi-Fi in the call settings (joining Wi-Fi without them logs the IM out)
		PhoenixPreference.setWifiCalling(steps.device.app, true);
		Network.joinWifi(steps.device);
		bob.goOnline();
		steps.device.await("Bob online", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return PresenceIMHandler.getInstance().isContactOnline("+447700900402");
			}
		});
		steps.device.tapItem("Bob").tap("sms_panel").awaitScreen("ChatWindow");
		steps.device.type("message_sms_txt", "Hello Bob").tap("send_text_button");
		assertEquals("447700900400@localhost/android: Hello Bob", bob.nextMessage());

		steps.device.back().back();
		steps.device.tapItem("Carol").tap("sms_panel").awaitScreen("ChatWindow");
		long mark = Backend.logMark();
		steps.device.tap("send_text_button");
		assertEquals("Type a message first", steps.device.toast());
		assertFalse(Backend.logSince(mark).contains("/send_sms"));
		steps.device.type("message_sms_txt", "Hi Carol").tap("send_text_button");
		steps.device.await("the SMS sent", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return steps.device.toast().startsWith("Message sent");
			}
		});
		assertEquals("Message sent to +31612345603. Your balance is \u00a30.92", steps.device.toast());
		assertTrue(Backend.logSince(mark).contains("SMS to 0031612345603 from 447700900400: Hi Carol"));
	}
}
