package host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.telephony.TelephonyManager;

import com.zaldatia.Zaldatia;

/**
 * The app's process as the Robolectric device starts it (src/test/resources/robolectric.properties
 * names this class): the phone's own Contacts and call-log providers are in place before the app's
 * Application (com.zaldatia.Zaldatia) runs, as on a phone, where they belong to the system. The
 * phone is a GSM phone with the SIM of a UK network, online through it, and its owner is signed in
 * to a Google account (GOOGLE_ACCOUNT).
 */
public class HostApplication extends Zaldatia {
	public static final String GOOGLE_ACCOUNT = "phone.owner@example.com";

	@Override
	public void onCreate() {
		Host.install(this);
		TelephonyManager telephony = getSystemService(TelephonyManager.class);
		shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		shadowOf(telephony).setDeviceId("356938035643809");
		shadowOf(telephony).setSubscriberId("234100000000001");
		shadowOf(telephony).setSimOperator("23410");
		shadowOf(telephony).setNetworkOperator("23410");
		shadowOf(AccountManager.get(this)).addAccount(new Account(GOOGLE_ACCOUNT, "com.google"));
		super.onCreate();
	}
}
