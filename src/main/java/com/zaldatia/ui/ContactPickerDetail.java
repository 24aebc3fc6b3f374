/*
 * Lets the user pick one phone number of a contact and hands it back as the phone_number extra
 * with RESULT_OK. setUri chooses the rows the way ContactCard does, and for type 3, the default
 * when no type extra is given, after a sync keeps only rows whose DATA11 is 0. With more than one
 * row a list is shown and a tap returns that row's number; exactly one row is returned at once;
 * with none, a toast is shown and the activity finishes with no result.
 */
package com.zaldatia.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;

import com.zaldatia.R;
import com.zaldatia.utils.ToastNotificationUtil;
import com.zaldatia.widget.ContactPickerDetailAdapter;

public class ContactPickerDetail extends ListActivity {

    /** The cursor. */
    private Cursor cursor;

    /** The shared preferences. */
    private SharedPreferences sharedPreferences;

    /** The uri. */
    private Uri uri;

    /** The where. */
    private String where;

    /** The params. */
    private String[] params;

    /** The sync performed key. */
    private String syncPerformedKey;

    /** The zaldatia profile mime type. */
    private String zaldatiaProfileMimeType;

    /** The contact picker detail adapter. */
    private ContactPickerDetailAdapter contactPickerDetailAdapter;

    /** The type. */
    private int type;

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.contact_picker_detail);
	sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
	zaldatiaProfileMimeType = getResources().getString(R.string.zaldatia_profile_mime_type);
	syncPerformedKey = getString(R.string.sync_performed_pref_key);
	// The extra's key is itself a string resource; callers that omit it get type 3.
	type = getIntent().getIntExtra(getString(R.string.contact_book_type_id), 3);
	// Runs after type is read, since setUri appends the type 3 filter.
	setUri(getIntent().getExtras().getString("CONTACT_ID"));
	cursor = getContentResolver().query(uri, null, where, params, null);
	if (cursor.getCount() > 1) {
	    contactPickerDetailAdapter = new ContactPickerDetailAdapter(this, cursor);
	    setListAdapter(contactPickerDetailAdapter);
	} else {
	    if (cursor.moveToFirst()) {
		// data1 is the column behind both Phone.NUMBER and the first data column of a profile row.
		respondBack(cursor.getString(cursor.getColumnIndex("data1")));
	    } else {
		ToastNotificationUtil.showMessageTost(this, getString(R.string.lbl_contact_doesnot_exists));
		finish();
	    }

	}

    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
	super.onListItemClick(l, v, position, id);
	// The list has no header views, so the clicked position matches the cursor row.
	cursor.moveToPosition(position);
	String number = cursor.getString(cursor.getColumnIndex("data1"));
	respondBack(number);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.ListActivity#onDestroy()
     */
    @Override
    protected void onDestroy() {
	super.onDestroy();
	if (cursor != null) {
	    cursor.close();
	}
    }

    /**
     * Respond back.
     * 
     * @param destinationAddress
     *            the destination address
     */
    private void respondBack(String destinationAddress) {
	Bundle b = new Bundle();
	b.putString("phone_number", destinationAddress);
	Intent mIntent = new Intent();
	mIntent.putExtras(b);
	// When this activity is embedded in a parent activity, the result is set on the parent,
	// because that is the activity whose result its caller receives.
	if (getParent() == null) {
	    setResult(RESULT_OK, mIntent);
	} else {
	    getParent().setResult(RESULT_OK, mIntent);
	}
	finish();
    }

    /**
     * Sets the uri.
     * 
     * @param contactId
     *            the new uri
     */
    private void setUri(String contactId) {
	if (sharedPreferences.getBoolean(syncPerformedKey, false)) {
	    uri = ContactsContract.Data.CONTENT_URI;
	    where = ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?";

	    // Type 3 limits the list to numbers of contacts who are not yet users
	    if (type == 3) {
		where += " AND " + ContactsContract.Data.DATA11 + "=0";
	    }
	    // The DATA11 filter uses a literal value, so two arguments fit either form of the where
	    // clause.
	    params = new String[] { contactId, zaldatiaProfileMimeType };
	} else {
	    uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
	    where = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?";
	    params = new String[] { contactId };
	}
    }

}
