package com.zaldatia.contacts;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldatia.R;

import host.Device;
import host.Host;

import java.util.concurrent.Callable;

/**
 * What the contacts tests do on the device: the phone's contacts, sign-up, then the Contacts tab
 * once the first contact upload is done.
 */
final class ContactsSteps {
	final Device device;

	/** Signs up with the number on a phone that has these contacts (name, number, name, number...). */
	ContactsSteps(String number, String... contacts) throws Exception {
		device = Device.start();
		for (int i = 0; i < contacts.length; i += 2) {
			Host.addContact(device.app, contacts[i], contacts[i + 1]);
		}
		device.signUp(number);
	}

	/**
	 * After sign-up the main screen adds the sync account and uploads the phone's contacts; once the
	 * upload is done, the user opens the Contacts tab.
	 */
	ContactsSteps openContacts() throws Exception {
		device.awaitScreen("ZaldatiaMain").await("the contact upload", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return PreferenceManager.getDefaultSharedPreferences(device.app).getBoolean(
						device.app.getString(R.string.sync_performed_pref_key), false);
			}
		});
		device.choose("Contacts");
		return this;
	}

	/**
	 * The rows of the list in front (in the tab in front on the main screen), each as its name,
	 * whether it is marked as an app user and, with rates, the rate it shows: "Bob (app user) 9p/min".
	 */
	String rows(boolean rates) {
		Activity screen = device.tab() != null ? device.tab() : device.screen();
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			rows.append(rows.length() > 0 ? ", " : "").append(text(row, R.id.contact_name));
			if (row.findViewById(R.id.zaldatia_tag).isShown()) {
				rows.append(" (app user)");
			}
			if (rates && text(row, R.id.rate_info).length() > 0) {
				rows.append(' ').append(text(row, R.id.rate_info));
			}
		}
		return rows.toString();
	}

	private static String text(View row, int id) {
		View view = row.findViewById(id);
		return view != null && view.isShown() ? ((TextView) view).getText().toString() : "";
	}
}
