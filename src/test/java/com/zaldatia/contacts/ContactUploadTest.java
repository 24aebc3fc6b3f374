package com.zaldatia.contacts;

import static org.junit.Assert.assertEquals;

import host.DeviceRunner;
import host.Friend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * The first contact upload tells which of the phone's contacts use the app; the menu's app
 * users entry then lists that one alone.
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
}
