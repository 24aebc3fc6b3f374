package host;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;

/**
 * The host's own contacts and call log for runs and tests under Robolectric, which has neither:
 * install registers the stand-ins ContactsProvider (com.android.contacts) and CallLogProvider
 * (call_log) as the phone would have them, each empty; addContact writes a contact the way the
 * phone's own contacts app does. Robolectric forgets registered providers after each test, so a
 * test installs them again.
 */
public final class Host {

	private Host() {
	}

	public static void install(Application app) {
		register(app, new ContactsProvider(), ContactsContract.AUTHORITY);
		register(app, new CallLogProvider(), CallLog.AUTHORITY);
	}

	private static void register(Application app, ContentProvider provider, String authority) {
		ProviderInfo info = new ProviderInfo();
		info.authority = authority;
		info.exported = true;
		provider.attachInfo(app, info);
		ShadowContentResolver.registerProviderInternal(authority, provider);
	}

	/**
	 * Adds a contact as the phone's contacts app does when its user saves one: a raw contact in no
	 * account (so it is dirty, not written by a sync adapter), its name and one mobile number.
	 * Returns the new contact's id.
	 */
	public static long addContact(Context context, String name, String number)
			throws RemoteException, OperationApplicationException {
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		operations.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, null)
				.withValue(RawContacts.ACCOUNT_NAME, null)
				.build());
		operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
				.withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.DISPLAY_NAME, name)
				.build());
		operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
				.withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
				.withValue(Phone.NUMBER, number)
				.withValue(Phone.TYPE, Phone.TYPE_MOBILE)
				.build());
		ContentProviderResult[] results = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY,
				operations);
		Cursor c = context.getContentResolver().query(RawContacts.CONTENT_URI,
				new String[] { RawContacts.CONTACT_ID }, RawContacts._ID + " = ?",
				new String[] { String.valueOf(ContentUris.parseId(results[0].uri)) }, null);
		try {
			c.moveToFirst();
			return c.getLong(0);
		} finally {
			c.close();
		}
	}
}
