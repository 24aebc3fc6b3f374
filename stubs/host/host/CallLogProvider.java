package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.CallLog.Calls;

/**
 * Stand-in for Android's own call log provider (android.provider.CallLog, authority call_log),
 * which Robolectric lacks. A plain stand-in, not the platform's provider rebuilt: it holds the
 * phone's calls in an in-memory SQLite table (_id, number, date, duration, type, new) and serves
 * what the app and the host do with content://call_log/calls: the phone inserts a call when it
 * ends, the app queries (any selection and sort order) and deletes. Each change notifies
 * Calls.CONTENT_URI, which the app observes. Host.install registers it.
 */
public class CallLogProvider extends ContentProvider {

	private static final int CALLS = 1;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(CallLog.AUTHORITY, "calls", CALLS);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT,"
				+ " date INTEGER, duration INTEGER, type INTEGER, new INTEGER)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		calls(uri, "query");
		Cursor cursor = db.query("calls", projection, selection, selectionArgs, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), Calls.CONTENT_URI);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		calls(uri, "insert");
		long id = db.insertOrThrow("calls", null, values);
		getContext().getContentResolver().notifyChange(Calls.CONTENT_URI, null);
		return ContentUris.withAppendedId(Calls.CONTENT_URI, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		calls(uri, "delete");
		int count = db.delete("calls", selection, selectionArgs);
		if (count > 0) {
			getContext().getContentResolver().notifyChange(Calls.CONTENT_URI, null);
		}
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The host's call log stand-in serves no update of " + uri);
	}

	@Override
	public String getType(Uri uri) {
		return MATCHER.match(uri) == CALLS ? Calls.CONTENT_TYPE : null;
	}

	private static void calls(Uri uri, String what) {
		if (MATCHER.match(uri) != CALLS) {
			throw new UnsupportedOperationException("The host's call log stand-in serves no " + what + " of " + uri);
		}
	}
}
