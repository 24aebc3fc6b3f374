package com.zaldatia.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.StatusUpdates;
import android.widget.ImageView;

import com.zaldatia.R;
import com.zaldatia.im.PresenceIMHandler;
import com.zaldatia.im.xmpp.XmppPacketListener;

import host.DeviceRunner;
import host.Friend;

import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.concurrent.Callable;

/**
 * Logged in to IM, the app hears through the presence gateway when a contact who uses the app
 * comes online or goes, writes it to the phone's contacts and shows it on the contact's card.
 */
@RunWith(DeviceRunner.class)
public class PresenceTest {
	@Test
	public void aFriendsClientOnlineShowsTheContactOnline() throws Exception {
		final Friend bob = Friend.signUp("447700900302");
		final ContactsSteps steps = new ContactsSteps("447700900300", "Bob", "+447700900302", "Carol", "+31612345603")
				.openContacts();
		steps.device.await("the IM login", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return PresenceIMHandler.getInstance().isImLoggedIn();
			}
		});
		bob.goOnline();
		awaitPresence(steps, "+447700900302", true);
		assertEquals("AVAILABLE", presence(steps, "+447700900302"));
		steps.device.tapItem("Bob");
		ImageView status = (ImageView) steps.device.view("contact_status_icon");
		assertEquals(R.drawable.sip_only_top_icon, shadowOf(status.getDrawable()).getCreatedFromResId());

		bob.goOffline();
		awaitPresence(steps, "+447700900302", false);
		assertEquals("OFFLINE", presence(steps, "+447700900302"));
	}

	@Test
	public void aPresenceWithAStatusOrModeIsHeard() {
		assertTrue(new XmppPacketListener(null).accept(new Presence(Presence.Type.available, "Driving", 0, Presence.Mode.away)));
	}

	private static void awaitPresence(final ContactsSteps steps, final String number, final boolean online) throws Exception {
		steps.device.await(number + (online ? " online" : " offline"), new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// the listener's thread writes the phone's contacts after it notes the presence
				return PresenceIMHandler.getInstance().isContactOnline(number) == online
						&& presence(steps, number).equals(online ? "AVAILABLE" : "OFFLINE");
			}
		});
	}

	/** The presence the app wrote to the phone's contacts for the number's row under the app's account. */
	private static String presence(ContactsSteps steps, String number) {
		Cursor row = steps.device.app.getContentResolver().query(Data.CONTENT_URI, new String[] { Data._ID },
				Data.DATA1 + " = ? AND " + Data.MIMETYPE + " = ?",
				new String[] { number, steps.device.app.getString(R.string.zaldatia_profile_mime_type) }, null);
		row.moveToFirst();
		Cursor status = steps.device.app.getContentResolver().query(StatusUpdates.CONTENT_URI,
				new String[] { StatusUpdates.PRESENCE }, StatusUpdates.DATA_ID + " = ?", new String[] { row.getString(0) }, null);
		row.close();
		try {
			return !status.moveToFirst() ? "none" : status.getInt(0) == StatusUpdates.AVAILABLE ? "AVAILABLE" : "OFFLINE";
		} finally {
			status.close();
		}
	}
}
