package com.zaldatia.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.zaldatia.data.db.PhoenixDatabaseHelper;

/**
 * What the app's three providers share: each serves the one collection URI of its contract over
 * one table of phoenix.db (PhoenixDatabaseHelper), and tells the URI's observers of every change.
 */
abstract class PhoenixContentProvider extends ContentProvider {

	private final String table;
	private final String queryTables;
	private final Uri contentUri;
	private PhoenixDatabaseHelper databaseHelper;

	/**
	 * Rows are written to table and read from queryTables, which may join other tables to it.
	 */
	PhoenixContentProvider(String table, String queryTables, Uri contentUri) {
		this.table = table;
		this.queryTables = queryTables;
		this.contentUri = contentUri;
	}

	@Override
	public boolean onCreate() {
		databaseHelper = new PhoenixDatabaseHelper(getContext());
		return true;
	}

	/**
	 * The query builder puts the selection in parentheses, so a caller can close them to add a
	 * GROUP BY: "1=1) GROUP BY (number" gives WHERE (1=1) GROUP BY (number).
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		checkUri(uri);
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(queryTables);
		Cursor cursor = builder.query(databaseHelper.getReadableDatabase(), projection, selection,
				selectionArgs, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), contentUri);
		return cursor;
	}

	/**
	 * Returns the content URI with the new row's _id as its last segment.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		checkUri(uri);
		long id = databaseHelper.getWritableDatabase().insertOrThrow(table, null, values);
		notifyChange();
		return ContentUris.withAppendedId(contentUri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		checkUri(uri);
		int count = databaseHelper.getWritableDatabase().update(table, values, selection, selectionArgs);
		if (count > 0) {
			notifyChange();
		}
		return count;
	}

	/**
	 * A null selection deletes every row.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		checkUri(uri);
		int count = databaseHelper.getWritableDatabase().delete(table, selection, selectionArgs);
		if (count > 0) {
			notifyChange();
		}
		return count;
	}

	@Override
	public String getType(Uri uri) {
		checkUri(uri);
		return "vnd.android.cursor.dir/vnd.zaldatia." + table;
	}

	void notifyChange() {
		getContext().getContentResolver().notifyChange(contentUri, null);
	}

	private void checkUri(Uri uri) {
		if (!contentUri.equals(uri)) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}
}
