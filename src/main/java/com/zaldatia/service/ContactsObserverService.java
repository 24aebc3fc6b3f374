package com.zaldatia.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.provider.ContactsContract;

import com.zaldatia.observer.ContactsObserver;

/**
 * Keeps ContactsObserver registered on the phone's contacts (and every contact under them) while
 * this service runs.
 */
public class ContactsObserverService extends Service {

	@Override
	public void onCreate() {
		super.onCreate();
		getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true,
				ContactsObserver.getInstance(this));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		getContentResolver().unregisterContentObserver(ContactsObserver.getInstance(this));
		super.onDestroy();
	}
}
