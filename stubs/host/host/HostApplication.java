package host;

import com.zaldatia.Zaldatia;

/**
 * The app's process as the Robolectric device starts it (src/test/resources/robolectric.properties
 * names this class): the phone's own Contacts and call-log providers are in place before the app's
 * Application (com.zaldatia.Zaldatia) runs, as on a phone, where they belong to the system.
 */
public class HostApplication extends Zaldatia {
	@Override
	public void onCreate() {
		Host.install(this);
		super.onCreate();
	}
}
