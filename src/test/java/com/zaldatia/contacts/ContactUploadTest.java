package com.zaldatia.contacts;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zaldatia.ui.ZaldatiaMain;

import backend.Backend;
import host.DeviceRunner;
import host.Friend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * The first contact upload tells which of the phone's contacts use the app; the menu's app
 * users entry then lists that one alone. After an update the contacts are uploaded again.
 */
// a phone whose screen shows the whole contact book
@Config(qualifiers = "w411dp-h891dp")
@RunWith(DeviceRunner.class)
public class ContactUploadTest {
	@Test
	public void theUploadMarksTheAppUserAndTheFilterShowsItAlone() throws Exception {
		Friend.signUp("447700900202");
		ContactsSteps steps = new ContactsSteps("447700900200", "Alice", "+447700900201", "Bob", "+447700900202", "Carol",
				"+31612345603").openContacts();
		assertEquals("Alice, Bob (app user), Carol, Zaldatia connecting via", steps.rows(false));
		steps.device.tap("contacts_action_item").choose("Zaldatia contacts");
		assertEquals("Bob (app user)", steps.rows(false));
		steps.device.tap("contacts_action_item").choose("All contacts");
		assertEquals("Alice, Bob (app user), Carol, Zaldatia connecting via", steps.rows(false));
	}

	/**
	 * Started again after an update (the build stored by the run before is older than the installed
	 * one), the main screen uploads the contacts once more and stores the installed build.
	 */
	@Test
	public void anUpdatedAppUploadsTheContactsAgain() throws Exception {
		final ContactsSteps steps = new ContactsSteps("447700900209", "Alice", "+447700900201").openContacts();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(steps.device.app);
		steps.device.await("the first run's uploads", () -> prefs.getBoolean("is_contact_synced", false)
				&& !prefs.getBoolean("contact_syncing", true));
		prefs.edit().putInt("build_version_number", 0).commit();
		final long mark = Backend.logMark();
		steps.device.open(new Intent(steps.device.app, ZaldatiaMain.class));
		steps.device.await("the upload after the update", () -> Backend.logSince(mark).contains("POST /contact_post"));
		assertEquals(1, prefs.getInt("build_version_number", 0));
	}
}
