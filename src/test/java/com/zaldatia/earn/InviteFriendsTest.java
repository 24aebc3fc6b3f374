/*
 * Signs up on a phone holding two contacts and waits for the first contact upload. It then invites
 * one contact from the Earn-credit picker and the other from the contact's card, and checks the
 * e-mail invitation intent. The backend log mark is taken before the first invitation, so both SMS
 * invitations are found in the log that follows. The e-mail path is checked only on the intent
 * handed outside the app.
 */
package com.zaldatia.earn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.zaldatia.R;

import backend.Backend;

import host.Device;
import host.DeviceRunner;
import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.concurrent.Callable;

/**
 * The Earn-credit tab shows the backend's rewards; friends are invited by SMS from its
 * contacts picker and from a contact's card, and by e-mail through the phone's chooser.
 */
@RunWith(DeviceRunner.class)
public class InviteFriendsTest {
	@Test
	public void friendsAreInvitedBySmsAndByEmail() throws Exception {
		final Device device = Device.start();
		Host.addContact(device.app, "Alice", "+447700900861");
		Host.addContact(device.app, "Bob", "+447700900862");
		// The sync flag is set once the first contact upload is done, so the tabs open over a
		// finished contact list.
		device.signUp("447700900860").awaitScreen("ZaldatiaMain").await("the contact upload", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return PreferenceManager.getDefaultSharedPreferences(device.app).getBoolean(
						device.app.getString(R.string.sync_performed_pref_key), false);
			}
		});
		device.choose("Earn credit");
		// Waiting on the Twitter text shows that the backend's rewards have reached the tab before
		// the tell-a-friend text is read at once.
		device.awaitText("twitter_fb_reward_textview", "Share on Twitter or Facebook and earn 10 p.");
		assertEquals("Tell your friends about Zaldatia and earn 50 p for each friend who joins.",
				((TextView) device.view("tell_friend_reward_textview")).getText().toString());

		long mark = Backend.logMark();
		// In the picker opened from the tab, a tap on a row sends the invitation straight away,
		// with no card in between.
		device.tap("btnSendAdMessage").awaitScreen("ContactsScreen").tapItem("Alice");
		device.awaitToast("Invitation sent to Alice");
		device.choose("Contacts");
		device.tapItem("Bob").awaitScreen("ContactCard").choose("Invite to Zaldatia");
		device.awaitToast("Invitation sent to Bob");
		String log = Backend.logSince(mark);
		assertTrue(log, log.contains("invitation from 447700900860 to 447700900861")
				&& log.contains("invitation from 447700900860 to 447700900862"));

		// back leaves the contact card and returns to the main screen's tabs, where Earn credit is
		// chosen again.
		device.back().choose("Earn credit");
		device.tap("btnSendAdEmail");
		Intent email = device.startedOutside().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("Join me on Zaldatia", email.getStringExtra(Intent.EXTRA_SUBJECT));
		// The link in the text is the test backend's local address.
		assertEquals("I use Zaldatia for cheap calls and free chat. Get it at http://localhost:8086",
				email.getStringExtra(Intent.EXTRA_TEXT));
	}
}
