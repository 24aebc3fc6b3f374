package com.zaldatia.syncadapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service the system binds to for accounts of the app's type (zaldatia_account_type, declared
 * with xml/authenticator): it hands out the Authenticator.
 */
public class AuthenticationService extends Service {

	private Authenticator authenticator;

	@Override
	public void onCreate() {
		super.onCreate();
		authenticator = new Authenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return authenticator.getIBinder();
	}
}
