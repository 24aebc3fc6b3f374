package host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;

/**
 * Google's push service (C2DM), played for a run or test: it sends the app the broadcasts the
 * service sends, REGISTRATION (its answer to the app's REGISTER or UNREGISTER request, with
 * registration_id, error or unregistered) and RECEIVE (a push message from the app's server, its
 * data as extras), to the app's package and for the app's C2D_MESSAGE permission. The service
 * needs a Google account on the phone ({@link #addGoogleAccount}).
 */
public final class C2dm {
	public static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private C2dm() {
	}

	/** Sends the broadcast with the extras given as name, value, name, value, ... */
	public static void send(Device device, String action, String... extras) throws Exception {
		String app = device.app.getPackageName();
		Intent intent = new Intent(action);
		intent.addCategory(app);
		for (int i = 0; i + 1 < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		device.app.sendBroadcast(intent, app + ".permission.C2D_MESSAGE");
		device.settle();
	}

	/**
	 * The phone's user adds a Google account on the system's add-account screen that the app
	 * opened (AccountManager.addAccount), which then hands the app the new account.
	 */
	public static void addGoogleAccount(Device device, String name) throws Exception {
		AccountManager accounts = AccountManager.get(device.app);
		shadowOf(accounts).addAuthenticator("com.google");
		shadowOf(accounts).addAccount(new Account(name, "com.google"));
		device.settle();
	}
}
