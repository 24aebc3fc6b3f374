package com.zaldatia.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.zaldatia.ui.Dialer;

import host.DeviceRunner;
import host.Friend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

/**
 * The contact book shows each contact's rate, a search narrows it, a contact's card shows the
 * rates of its numbers (and, to a contact who does not use the app, an invitation); the Dialer
 * picks a number from it.
 */
// a phone whose screen shows the whole contact book
@Config(qualifiers = "w411dp-h891dp")
@RunWith(DeviceRunner.class)
public class ContactBookTest {
	@Test
	public void rowsShowTheirRatesASearchNarrowsThemAndTheDialerPicksOne() throws Exception {
		Friend.signUp("447700900502");
		final ContactsSteps steps = new ContactsSteps("447700900500", "Alice", "+447700900501", "Bob", "+447700900502",
				"Carol", "+31612345603").openContacts();
		steps.device.await("the rates", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return steps.rows(true).contains("/min");
			}
		});
		assertEquals("Alice Try free, Bob (app user) Try free, Carol 11p/min, Zaldatia connecting via Try free", steps.rows(true));
		steps.device.tap("search_action_item").type("search_text", "ca");
		assertEquals("Carol 11p/min", steps.rows(true));

		steps.device.tapItem("Carol");
		String card = steps.device.describe();
		assertTrue(card, card.contains("contact_number: +31612345603") && card.contains("call_rate: 11p/min")
				&& card.contains("sms_rate: 8p"));
		assertTrue(card, card.contains("line_1: Invite to Zaldatia"));

		steps.device.open(new Intent(steps.device.app, Dialer.class)).tap("contacts_button").awaitScreen("ContactsScreen");
		steps.device.tapItem("Carol").awaitScreen("Dialer");
		assertEquals("+31612345603", ((TextView) steps.device.view("toNumberField")).getText().toString());
	}
}
