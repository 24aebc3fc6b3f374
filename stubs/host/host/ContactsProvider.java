package host;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.Profile;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.StatusUpdates;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Android's own Contacts provider (ContactsContract, authority com.android.contacts),
 * which Robolectric lacks. A plain stand-in, not the platform's provider rebuilt: it holds in an
 * in-memory SQLite database the raw contacts, data rows and status updates that the app and the
 * host write, and serves only what the app's code uses:
 * <ul>
 * <li>contacts: query; one contact per raw contact until an aggregation exception joins them, with
 * DISPLAY_NAME from the structured-name row, HAS_PHONE_NUMBER and PHOTO_ID;</li>
 * <li>contacts/#/photo: query of the contact's photo row (Contacts.openContactPhotoInputStream);</li>
 * <li>raw_contacts: query, insert, update, delete, with DIRTY, DELETED and VERSION kept as the
 * caller-is-sync-adapter parameter asks;</li>
 * <li>data, data/# and data/phones: query, insert, update, delete (data/phones query only);</li>
 * <li>phone_lookup/*: phone rows whose number matches, as PhoneNumberUtils.compare matches;</li>
 * <li>aggregation_exceptions: update with TYPE_KEEP_TOGETHER;</li>
 * <li>status_updates: insert (one status per data row) and query;</li>
 * <li>profile/raw_contacts (insert) and profile/data (query): the owner's own card, which only the
 * host fills, by inserting its raw contact there and its data rows into data.</li>
 * </ul>
 * applyBatch runs in one transaction, so back references resolve and a failed batch leaves
 * nothing. Every change notifies Contacts.CONTENT_URI (syncToNetwork unless a sync adapter made
 * it), once per batch: Android notifies the authority's root, which reaches every observer under
 * it, but Robolectric's resolver passes a change only to observers at or above its path, and the
 * app observes Contacts.CONTENT_URI. Host.install registers it.
 */
public class ContactsProvider extends ContentProvider {

	private static final int CONTACTS = 1;
	private static final int CONTACT_PHOTO = 2;
	private static final int RAW_CONTACTS = 3;
	private static final int DATA = 4;
	private static final int DATA_ID = 5;
	private static final int PHONES = 6;
	private static final int PHONE_LOOKUP = 7;
	private static final int AGGREGATION_EXCEPTIONS = 8;
	private static final int STATUS_UPDATES = 9;
	private static final int PROFILE_RAW_CONTACTS = 10;
	private static final int PROFILE_DATA = 11;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String a = ContactsContract.AUTHORITY;
		MATCHER.addURI(a, "contacts", CONTACTS);
		MATCHER.addURI(a, "contacts/#/photo", CONTACT_PHOTO);
		MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(a, "data", DATA);
		MATCHER.addURI(a, "data/phones", PHONES);
		MATCHER.addURI(a, "data/#", DATA_ID);
		MATCHER.addURI(a, "phone_lookup", PHONE_LOOKUP);
		MATCHER.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
		MATCHER.addURI(a, "aggregation_exceptions", AGGREGATION_EXCEPTIONS);
		MATCHER.addURI(a, "status_updates", STATUS_UPDATES);
		MATCHER.addURI(a, "profile/raw_contacts", PROFILE_RAW_CONTACTS);
		MATCHER.addURI(a, "profile/data", PROFILE_DATA);
	}

	private static final String[] CONTACT_COLUMNS = { Contacts._ID, Contacts.DISPLAY_NAME,
			Contacts.HAS_PHONE_NUMBER, Contacts.PHOTO_ID };
	private static final String[] RAW_CONTACT_COLUMNS = { RawContacts._ID, RawContacts.CONTACT_ID,
			RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE, RawContacts.SYNC1, RawContacts.VERSION,
			RawContacts.DIRTY, RawContacts.DELETED };
	private static final String[] DATA_COLUMNS = { Data._ID, Data.RAW_CONTACT_ID, Data.CONTACT_ID,
			Data.MIMETYPE, Data.IS_PRIMARY, Data.DATA_VERSION, Data.DATA1, Data.DATA2, Data.DATA3,
			Data.DATA4, Data.DATA5, Data.DATA6, Data.DATA7, Data.DATA8, Data.DATA9, Data.DATA10,
			Data.DATA11, Data.DATA12, Data.DATA13, Data.DATA14, Data.DATA15, Data.DISPLAY_NAME,
			Data.PHOTO_ID };
	private static final String[] LOOKUP_COLUMNS = { PhoneLookup._ID, PhoneLookup.DISPLAY_NAME,
			PhoneLookup.NUMBER, PhoneLookup.PHOTO_ID };
	private static final String[] STATUS_COLUMNS = { StatusUpdates.DATA_ID, StatusUpdates.STATUS,
			StatusUpdates.PROTOCOL, StatusUpdates.CUSTOM_PROTOCOL, StatusUpdates.IM_ACCOUNT,
			StatusUpdates.IM_HANDLE, StatusUpdates.STATUS_RES_PACKAGE, StatusUpdates.PRESENCE,
			StatusUpdates.STATUS_ICON, StatusUpdates.STATUS_LABEL };

	/** The name of a contact: the trimmed structured name of its first raw contact that has one. */
	private static final String NAME_OF = "(SELECT NULLIF(TRIM(n.data1), '') AS name FROM live_data n"
			+ " WHERE n.contact_id = %1$s AND n.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "'"
			+ " AND NULLIF(TRIM(n.data1), '') IS NOT NULL ORDER BY n.raw_contact_id, n._id LIMIT 1)";
	/** The photo of a contact: its first photo row that holds a picture. */
	private static final String PHOTO_OF = "(SELECT p._id FROM live_data p WHERE p.contact_id = %1$s"
			+ " AND p.mimetype = '" + Photo.CONTENT_ITEM_TYPE + "' AND p.data15 IS NOT NULL"
			+ " ORDER BY p._id LIMIT 1)";

	/**
	 * data columns are TEXT as on the platform, so a type written as 2 matches a selection
	 * argument "2"; has_phone_number is cast to INTEGER so that it compares with "0" as a number. live_data is every data row of a raw contact not flagged deleted, with its
	 * contact's id; all_data adds the contact's name and photo to it.
	 */
	private static final String[] SCHEMA = {
		"CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
				+ " account_name TEXT, account_type TEXT, sync1 TEXT,"
				+ " version INTEGER NOT NULL DEFAULT 1, dirty INTEGER NOT NULL DEFAULT 0,"
				+ " deleted INTEGER NOT NULL DEFAULT 0, is_profile INTEGER NOT NULL DEFAULT 0)",
		"CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
				+ " mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0,"
				+ " data_version INTEGER NOT NULL DEFAULT 0, data1 TEXT, data2 TEXT, data3 TEXT,"
				+ " data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT,"
				+ " data10 TEXT, data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT, data15 TEXT)",
		"CREATE TABLE status_updates (presence_data_id INTEGER PRIMARY KEY, status TEXT,"
				+ " protocol INTEGER, custom_protocol TEXT, im_account TEXT, im_handle TEXT,"
				+ " status_res_package TEXT, mode INTEGER, status_icon INTEGER, status_label INTEGER)",
		"CREATE VIEW live_data AS SELECT d.*, r.contact_id AS contact_id, r.is_profile AS is_profile"
				+ " FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id WHERE r.deleted = 0",
		"CREATE VIEW all_data AS SELECT d.*, " + String.format(NAME_OF, "d.contact_id") + " AS display_name, "
				+ String.format(PHOTO_OF, "d.contact_id") + " AS photo_id FROM live_data d",
		"CREATE VIEW all_contacts AS SELECT c.contact_id AS _id, c.is_profile AS is_profile, "
				+ String.format(NAME_OF, "c.contact_id") + " AS display_name,"
				+ " CAST(EXISTS (SELECT 1 FROM live_data h WHERE h.contact_id = c.contact_id"
				+ " AND h.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "') AS INTEGER) AS has_phone_number, "
				+ String.format(PHOTO_OF, "c.contact_id") + " AS photo_id"
				+ " FROM (SELECT DISTINCT contact_id, is_profile FROM raw_contacts WHERE deleted = 0) c"
	};

	private SQLiteDatabase db;

	/** Per thread, while a batch runs: whether it changed anything, and whether to sync that. */
	private final ThreadLocal<boolean[]> batchChanges = new ThreadLocal<boolean[]>();

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		for (String statement : SCHEMA) {
			db.execSQL(statement);
		}
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		Cursor cursor;
		switch (MATCHER.match(uri)) {
		case CONTACTS:
			cursor = select("all_contacts", columns(projection, CONTACT_COLUMNS), "is_profile = 0",
					new String[0], selection, selectionArgs, sortOrder);
			break;
		case CONTACT_PHOTO:
			cursor = select("all_data", columns(projection, DATA_COLUMNS),
					"_id = (SELECT photo_id FROM all_contacts WHERE _id = ? AND is_profile = 0)",
					new String[] { uri.getPathSegments().get(1) }, selection, selectionArgs, sortOrder);
			break;
		case RAW_CONTACTS:
			cursor = select("raw_contacts", columns(projection, RAW_CONTACT_COLUMNS), "is_profile = 0",
					new String[0], selection, selectionArgs, sortOrder);
			break;
		case DATA:
			cursor = select("all_data", columns(projection, DATA_COLUMNS), "is_profile = 0",
					new String[0], selection, selectionArgs, sortOrder);
			break;
		case DATA_ID:
			cursor = select("all_data", columns(projection, DATA_COLUMNS), "is_profile = 0 AND _id = ?",
					new String[] { uri.getLastPathSegment() }, selection, selectionArgs, sortOrder);
			break;
		case PHONES:
			cursor = select("all_data", columns(projection, DATA_COLUMNS),
					"is_profile = 0 AND mimetype = ?", new String[] { Phone.CONTENT_ITEM_TYPE },
					selection, selectionArgs, sortOrder);
			break;
		case PROFILE_DATA:
			cursor = select("all_data", columns(projection, DATA_COLUMNS), "is_profile = 1",
					new String[0], selection, selectionArgs, sortOrder);
			break;
		case PHONE_LOOKUP:
			cursor = lookup(uri, columns(projection, LOOKUP_COLUMNS), selection);
			break;
		case STATUS_UPDATES:
			cursor = select("status_updates", columns(projection, STATUS_COLUMNS), "1 = 1",
					new String[0], selection, selectionArgs, sortOrder);
			break;
		default:
			throw notServed("query", uri);
		}
		cursor.setNotificationUri(getContext().getContentResolver(), Contacts.CONTENT_URI);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		boolean syncAdapter = isSyncAdapter(uri);
		Uri inserted;
		switch (MATCHER.match(uri)) {
		case RAW_CONTACTS:
		case PROFILE_RAW_CONTACTS:
			boolean profile = MATCHER.match(uri) == PROFILE_RAW_CONTACTS;
			ContentValues row = new ContentValues(values);
			row.put("is_profile", profile ? 1 : 0);
			if (!syncAdapter) {
				row.put(RawContacts.DIRTY, 1);
			}
			long rawContactId = db.insertOrThrow("raw_contacts", null, row);
			// A new raw contact is a contact of its own until an aggregation exception joins it.
			db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?",
					new Object[] { rawContactId });
			inserted = ContentUris.withAppendedId(
					profile ? Profile.CONTENT_RAW_CONTACTS_URI : RawContacts.CONTENT_URI, rawContactId);
			break;
		case DATA:
			long dataId = db.insertOrThrow("data", null, values);
			touchRawContact(values.getAsLong(Data.RAW_CONTACT_ID), syncAdapter);
			inserted = ContentUris.withAppendedId(Data.CONTENT_URI, dataId);
			break;
		case STATUS_UPDATES:
			// One status per data row: a new one replaces the last.
			db.replaceOrThrow("status_updates", null, values);
			inserted = ContentUris.withAppendedId(StatusUpdates.CONTENT_URI,
					values.getAsLong(StatusUpdates.DATA_ID));
			break;
		default:
			throw notServed("insert", uri);
		}
		changed(!syncAdapter);
		return inserted;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		boolean syncAdapter = isSyncAdapter(uri);
		int count = 0;
		switch (MATCHER.match(uri)) {
		case RAW_CONTACTS:
			for (long[] rawContact : ids("raw_contacts", "_id", "is_profile = 0", new String[0], selection,
					selectionArgs)) {
				db.update("raw_contacts", values, "_id = ?", new String[] { String.valueOf(rawContact[0]) });
				touchRawContact(rawContact[0], syncAdapter);
				count++;
			}
			break;
		case DATA:
		case DATA_ID:
			String fixed = "is_profile = 0";
			String[] fixedArgs = new String[0];
			if (MATCHER.match(uri) == DATA_ID) {
				fixed += " AND _id = ?";
				fixedArgs = new String[] { uri.getLastPathSegment() };
			}
			for (long[] data : ids("all_data", "raw_contact_id", fixed, fixedArgs, selection, selectionArgs)) {
				String[] id = new String[] { String.valueOf(data[0]) };
				db.update("data", values, "_id = ?", id);
				db.execSQL("UPDATE data SET data_version = data_version + 1 WHERE _id = ?", id);
				touchRawContact(data[1], syncAdapter);
				count++;
			}
			break;
		case AGGREGATION_EXCEPTIONS:
			if (values.getAsInteger(AggregationExceptions.TYPE) != AggregationExceptions.TYPE_KEEP_TOGETHER) {
				throw notServed("update of another aggregation type than TYPE_KEEP_TOGETHER", uri);
			}
			// Every raw contact of the first one's contact joins the second one's contact.
			Long from = contactIdOf(values.getAsLong(AggregationExceptions.RAW_CONTACT_ID1));
			Long to = contactIdOf(values.getAsLong(AggregationExceptions.RAW_CONTACT_ID2));
			if (from != null && to != null) {
				ContentValues join = new ContentValues();
				join.put(RawContacts.CONTACT_ID, to);
				count = db.update("raw_contacts", join, "contact_id = ?", new String[] { String.valueOf(from) });
			}
			break;
		default:
			throw notServed("update", uri);
		}
		if (count > 0) {
			changed(!syncAdapter);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		boolean syncAdapter = isSyncAdapter(uri);
		int count = 0;
		switch (MATCHER.match(uri)) {
		case RAW_CONTACTS:
			for (long[] rawContact : ids("raw_contacts", "account_type IS NULL", "is_profile = 0",
					new String[0], selection, selectionArgs)) {
				String[] id = new String[] { String.valueOf(rawContact[0]) };
				// A sync adapter's delete, or one of a raw contact in no account, removes it at once;
				// any other only flags it deleted for its account's sync adapter to remove.
				if (syncAdapter || rawContact[1] == 1) {
					db.delete("status_updates", "presence_data_id IN (SELECT _id FROM data WHERE raw_contact_id = ?)", id);
					db.delete("data", "raw_contact_id = ?", id);
					db.delete("raw_contacts", "_id = ?", id);
				} else {
					db.execSQL("UPDATE raw_contacts SET deleted = 1, dirty = 1, version = version + 1 WHERE _id = ?", id);
				}
				count++;
			}
			break;
		case DATA:
			for (long[] data : ids("all_data", "raw_contact_id", "is_profile = 0", new String[0], selection,
					selectionArgs)) {
				String[] id = new String[] { String.valueOf(data[0]) };
				db.delete("status_updates", "presence_data_id = ?", id);
				db.delete("data", "_id = ?", id);
				touchRawContact(data[1], syncAdapter);
				count++;
			}
			break;
		default:
			throw notServed("delete", uri);
		}
		if (count > 0) {
			changed(!syncAdapter);
		}
		return count;
	}

	/** Runs the whole batch in one transaction and notifies once, after it is committed. */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		boolean[] changes = new boolean[2];
		batchChanges.set(changes);
		ContentProviderResult[] results;
		db.beginTransaction();
		try {
			results = super.applyBatch(operations);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			batchChanges.remove();
		}
		if (changes[0]) {
			notifyChange(changes[1]);
		}
		return results;
	}

	@Override
	public String getType(Uri uri) {
		switch (MATCHER.match(uri)) {
		case CONTACTS:
			return Contacts.CONTENT_TYPE;
		case RAW_CONTACTS:
		case PROFILE_RAW_CONTACTS:
			return RawContacts.CONTENT_TYPE;
		case DATA:
		case PROFILE_DATA:
			return Data.CONTENT_TYPE;
		case PHONES:
			return Phone.CONTENT_TYPE;
		case STATUS_UPDATES:
			return StatusUpdates.CONTENT_TYPE;
		case DATA_ID:
			Cursor c = db.query("data", new String[] { Data.MIMETYPE }, "_id = ?",
					new String[] { uri.getLastPathSegment() }, null, null, null);
			try {
				return c.moveToFirst() ? c.getString(0) : null;
			} finally {
				c.close();
			}
		default:
			return null;
		}
	}

	/**
	 * PhoneLookup: one row per phone row whose number PhoneNumberUtils.compare matches with the
	 * number in the path, in the order they were written. Callers give no selection.
	 */
	private Cursor lookup(Uri uri, String[] projection, String selection) {
		if (selection != null) {
			throw notServed("query with a selection", uri);
		}
		String number = uri.getPathSegments().size() > 1 ? uri.getLastPathSegment() : "";
		MatrixCursor result = new MatrixCursor(projection);
		Cursor phones = db.query("all_data", new String[] { Data.CONTACT_ID, Data.DISPLAY_NAME, Phone.NUMBER,
				Data.PHOTO_ID }, "is_profile = 0 AND mimetype = ?", new String[] { Phone.CONTENT_ITEM_TYPE },
				null, null, Data._ID);
		try {
			while (phones.moveToNext()) {
				if (number.length() > 0 && PhoneNumberUtils.compare(number, phones.getString(2))) {
					MatrixCursor.RowBuilder row = result.newRow();
					for (String column : projection) {
						int index = indexOf(LOOKUP_COLUMNS, column);
						if (index < 0) {
							throw notServed("query of column " + column, uri);
						}
						row.add(phones.isNull(index) ? null : phones.getString(index));
					}
				}
			}
		} finally {
			phones.close();
		}
		return result;
	}

	/** The given selection is ANDed to the fixed one, its arguments after the fixed ones. */
	private Cursor select(String table, String[] projection, String fixed, String[] fixedArgs,
			String selection, String[] selectionArgs, String sortOrder) {
		return db.query(table, projection, where(fixed, selection), args(fixedArgs, selectionArgs),
				null, null, sortOrder);
	}

	/** _id and one more column (as a number) of each selected row, read before any is changed. */
	private List<long[]> ids(String table, String second, String fixed, String[] fixedArgs,
			String selection, String[] selectionArgs) {
		List<long[]> ids = new ArrayList<long[]>();
		Cursor c = db.query(table, new String[] { "_id", second }, where(fixed, selection),
				args(fixedArgs, selectionArgs), null, null, null);
		try {
			while (c.moveToNext()) {
				ids.add(new long[] { c.getLong(0), c.getLong(1) });
			}
		} finally {
			c.close();
		}
		return ids;
	}

	private Long contactIdOf(Long rawContactId) {
		Cursor c = db.query("raw_contacts", new String[] { RawContacts.CONTACT_ID }, "_id = ?",
				new String[] { String.valueOf(rawContactId) }, null, null, null);
		try {
			return c.moveToFirst() ? Long.valueOf(c.getLong(0)) : null;
		} finally {
			c.close();
		}
	}

	/** Any change to a raw contact or its data raises its VERSION; one not by a sync adapter also sets DIRTY. */
	private void touchRawContact(Long rawContactId, boolean syncAdapter) {
		db.execSQL("UPDATE raw_contacts SET version = version + 1" + (syncAdapter ? "" : ", dirty = 1")
				+ " WHERE _id = ?", new Object[] { rawContactId });
	}

	private void changed(boolean syncToNetwork) {
		boolean[] changes = batchChanges.get();
		if (changes == null) {
			notifyChange(syncToNetwork);
		} else {
			changes[0] = true;
			changes[1] |= syncToNetwork;
		}
	}

	private void notifyChange(boolean syncToNetwork) {
		getContext().getContentResolver().notifyChange(Contacts.CONTENT_URI, null, syncToNetwork);
	}

	private static boolean isSyncAdapter(Uri uri) {
		return uri.getBooleanQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, false);
	}

	private static String[] columns(String[] projection, String[] served) {
		return projection == null ? served : projection;
	}

	private static String where(String fixed, String selection) {
		return selection == null || selection.length() == 0 ? fixed : fixed + " AND (" + selection + ")";
	}

	private static String[] args(String[] fixedArgs, String[] selectionArgs) {
		if (selectionArgs == null) {
			return fixedArgs;
		}
		String[] all = new String[fixedArgs.length + selectionArgs.length];
		System.arraycopy(fixedArgs, 0, all, 0, fixedArgs.length);
		System.arraycopy(selectionArgs, 0, all, fixedArgs.length, selectionArgs.length);
		return all;
	}

	private static int indexOf(String[] columns, String column) {
		for (int i = 0; i < columns.length; i++) {
			if (columns[i].equals(column)) {
				return i;
			}
		}
		return -1;
	}

	private static UnsupportedOperationException notServed(String what, Uri uri) {
		return new UnsupportedOperationException("The host's contacts stand-in serves no " + what + " of " + uri);
	}
}
