package com.zaldatia.contacts;

import android.accounts.AccountManager;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.zaldatia.R;
import com.zaldatia.ui.ContactsScreen;
import com.zaldatia.ui.ZaldatiaMain;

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

	/** Opens the Contacts tab as the main screen does after sign-up: the sync account, the upload, the tab. */
	ContactsSteps openContacts() throws Exception {
		AccountManager.get(device.app).addAccount(device.app.getString(R.string.zaldatia_account_type), null, null, null,
				device.screen(), null, null);
		ZaldatiaMain.startSync(device.app);
		device.await("the contact upload", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return PreferenceManager.getDefaultSharedPreferences(device.app).getBoolean(
						device.app.getString(R.string.sync_performed_pref_key), false);
			}
		});
		device.open(new Intent(device.app, ContactsScreen.class));
		return this;
	}
}
