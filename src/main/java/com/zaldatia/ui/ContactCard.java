/*
 * Shows one contact's card: name, photo, a presence icon and a list of the contact's numbers read
 * from the contacts provider, with chat, call and invite actions per number. onCreate sets up the
 * preferences and the contact query through setUri, queries the cursor, then calls
 * updateStatusIcon, which sets the icon and clears isZaldatiaUser when any row has DATA11 equal to
 * 0; a cleared flag adds an invite footer. A broadcast receiver re-runs updateStatusIcon on
 * registration or connectivity changes and refreshes the adapter. onDestroy unregisters it and
 * closes the cursor. Inviting goes through ContactPickerDetail with request code 2, and the number
 * it returns starts an InvitationSenderTask.
 */
package com.zaldatia.ui;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldatia.R;
import com.zaldatia.im.PresenceIMHandler;
import com.zaldatia.service.ServiceFactory;
import com.zaldatia.task.InvitationSenderTask;
import com.zaldatia.utils.PhoenixPreference;
import com.zaldatia.utils.PhoenixUtil;
import com.zaldatia.utils.Resource;
import com.zaldatia.utils.ToastNotificationUtil;
import com.zaldatia.widget.ContactCardAdapter;

import java.io.InputStream;

public class ContactCard extends ListActivity {

    // //////////////////////////////////////////////////////////////////////////////////////////////
    // DECALRATIONS
    // //////////////////////////////////////////////////////////////////////////////////////////////

    /** The contact picture. */
    private ImageView contactPicture;

    /** The contact status. */
    private ImageView contactStatus;

    /** The contact name. */
    private TextView contactName;

    /** The contact card adapter. */
    private ContactCardAdapter contactCardAdapter;

    /** The cursor. */
    private Cursor cursor;

    /** The projection. */
    String projection[] = { ContactsContract.Data._ID, ContactsContract.Data.DISPLAY_NAME,
	    ContactsContract.Data.PHOTO_ID, ContactsContract.CommonDataKinds.Phone.DATA,
	    ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.Data.CONTACT_ID };

    /** The is zaldatia user. */
    private boolean isZaldatiaUser = true;

    /** The uri. */
    private Uri uri;

    /** The where. */
    private String where;

    /** The params. */
    private String[] params;

    /** The shared preferences. */
    private SharedPreferences sharedPreferences;

    /** The sync performed key. */
    private String syncPerformedKey;

    /** The zaldatia profile mime type. */
    private String zaldatiaProfileMimeType;

    /** The edge enabled. */
    private boolean edgeEnabled;

    /** The name. */
    private String name;

    /** The history detail layout. */
    private RelativeLayout historyDetailLayout;

    /** The history detail header layout. */
    private LinearLayout historyDetailHeaderLayout;

    // //////////////////////////////////////////////////////////////////////////////////////////////
    // METHODS
    // //////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Called when the activity is first created.
     * 
     * @param savedInstanceState
     *            the saved instance state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.contact_card);

	contactPicture = (ImageView) findViewById(R.id.contactPicture);
	contactStatus = (ImageView) findViewById(R.id.contact_status_icon);
	contactName = (TextView) findViewById(R.id.contactName);
	historyDetailLayout = (RelativeLayout) findViewById(R.id.historyDetailLayout);
	historyDetailHeaderLayout = (LinearLayout) findViewById(R.id.historyDetailHeaderLayout);
	Resource.setComponentBackground(ContactCard.this, historyDetailLayout, 1);
	Resource.setComponentBackground(ContactCard.this, historyDetailHeaderLayout, 2);

	// One receiver is registered under two filters, so either broadcast runs the same refresh;
	// onDestroy unregisters it once, which drops both.
	registerReceiver(sipRegistrationReceiver, new IntentFilter("com.zaldatia.service.REGISTRATION_CHANGED"));
	registerReceiver(sipRegistrationReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

	sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
	zaldatiaProfileMimeType = getResources().getString(R.string.zaldatia_profile_mime_type);
	syncPerformedKey = getString(R.string.sync_performed_pref_key);

	// Must come after the three assignments above, since setUri reads sharedPreferences,
	// syncPerformedKey and zaldatiaProfileMimeType.
	setUri(getIntent().getExtras().getString("CONTACT_ID"));
	cursor = getContentResolver().query(uri, null, where, params, null);
	// Must run before the isZaldatiaUser check below, since this is what clears the flag. When the
	// cursor is empty it calls finish(), but the rest of onCreate still runs.
	updateStatusIcon();

	name = getIntent().getExtras().getString("CONTACT_NAME");
	contactName.setText(name);
	try {
	    Uri contactUri = ContactsContract.Contacts.CONTENT_URI;
	    // CONTACT_ID must be a numeric string here; only OutOfMemoryError is caught below, and
	    // when it is thrown the layout's default picture stays.
	    Uri photoUri = ContentUris.withAppendedId(contactUri, Long.parseLong(getIntent().getExtras().getString(
		    "CONTACT_ID")));
	    if (photoUri != null) {
		InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(),
			photoUri);
		if (input != null) {
		    contactPicture.setImageBitmap(BitmapFactory.decodeStream(input));
		}
	    }
	} catch (OutOfMemoryError oom) {
	}
	// Reached only when some row had DATA11 equal to 0, so the footer invites the contact instead
	// of relying on existing accounts.
	if (!isZaldatiaUser) {
	    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View footerLayout = inflater.inflate(R.layout.contact_card_footer, null, false);
	    TextView lineOneView = (TextView) footerLayout.findViewById(R.id.line_1);
	    lineOneView.setText(getString(R.string.lbl_invite_to_zaldatia_main_line, getString(R.string.app_name)));
	    TextView lineTwoView = (TextView) footerLayout.findViewById(R.id.line_2);
	    lineTwoView.setText(Html.fromHtml(getString(R.string.lbl_then_you_can_talk)));
	    TextView earnView = (TextView) footerLayout.findViewById(R.id.earn_view);
	    earnView.setText(getString(R.string.lbl_earn_, PhoenixPreference.getInviteFriendRewardInSmallUnits(this)));
	    // Added before setListAdapter at the end of onCreate, which older ListView versions
	    // require for footers.
	    getListView().addFooterView(footerLayout);
	}

	try {
	    // Boolean.parseBoolean does not throw: any string other than "true", ignoring case, gives
	    // false.
	    edgeEnabled = Boolean.parseBoolean(getString(R.string.should_enable_calling_on_edge));
	} catch (Exception e) {

	}
	// updateStatusIcon leaves the cursor past its last row, so it is rewound before the adapter
	// takes it.
	cursor.moveToFirst();
	contactCardAdapter = new ContactCardAdapter(this, cursor, edgeEnabled);
	setListAdapter(contactCardAdapter);
    }

    /**
     * Update status icon.
     */
    private void updateStatusIcon() {
	// Example: rows with DATA11 of 1 (number offline) and 0 give a visible offline icon and clear
	// isZaldatiaUser; if every row has DATA11 of 0 the icon is hidden.
	boolean exists = false;
	if (cursor.moveToFirst()) {
	    // Offline unless a number below is found online.
	    contactStatus.setImageResource(R.drawable.offline_top_icon);
	    do {
		// A row with DATA11 of 0 counts as a number with no account; any other value counts as an
		// account whose presence is checked.
		if (cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.DATA11)) == 0) {
		    isZaldatiaUser = false;
		} else {
		    exists = true;
		    String dest = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA));
		    // Dashes are removed so the number matches the form the presence handler is asked
		    // about.
		    String strippedDest = PhoenixUtil.excludeDashesFromNumber(dest);
		    // Any one online number is enough to switch the icon; later offline rows do not switch
		    // it back.
		    if (PresenceIMHandler.getInstance().isContactOnline(strippedDest)) {
			contactStatus.setImageResource(R.drawable.sip_only_top_icon);
		    }
		}
	    } while (cursor.moveToNext());
	    // Hidden when no row had a nonzero DATA11, since there is then no presence to show.
	    contactStatus.setVisibility(!exists ? ImageView.INVISIBLE : ImageView.VISIBLE);
	} else {
	    ToastNotificationUtil.showMessageTost(this, getString(R.string.lbl_contact_doesnot_exists));
	    finish();
	}

    }

    /** The sip registration receiver. */
    private BroadcastReceiver sipRegistrationReceiver = new BroadcastReceiver() {
	@Override
	public void onReceive(Context paramContext, Intent paramIntent) {
	    // Re-reads the same cursor without requerying, so only presence changes are picked up, not
	    // changed contact rows.
	    updateStatusIcon();
	    contactCardAdapter.notifyDataSetChanged();

	}
    };

    /*
     * (non-Javadoc)
     * 
     * @see android.app.ListActivity#onDestroy()
     */
    @Override
    protected void onDestroy() {
	super.onDestroy();
	// Pairs with the registration in onCreate; unregistering a receiver that is not registered
	// throws.
	unregisterReceiver(sipRegistrationReceiver);
	if (cursor != null) {
	    cursor.close();
	}
    }

    /**
     * On text clicked.
     * 
     * @param v
     *            the v
     */
    public void onTextClicked(View v) {
	// The row view carries its number and rates as tags set under resource ids, so each click
	// reads the values of its own row.
	String contactNumber = (String) v.getTag(R.string.number_key);
	// Rewrites the international 00 prefix as a plus, e.g. 00441234 becomes +441234, before the
	// number is used for the message lookup and the chat screen.
	if (contactNumber.startsWith("00")) {
	    contactNumber = "+" + contactNumber.substring(2);
	}
	int messageId = ServiceFactory.getInstance().getMessageContentService().getMessageIdByNumber(this, contactNumber);
	Intent chatWindowIntent = new Intent(this, ChatWindow.class);
	chatWindowIntent.putExtra("message_id", messageId);
	chatWindowIntent.putExtra("seen", 1);
	chatWindowIntent.putExtra("contact_name", getIntent().getExtras().getString("CONTACT_NAME"));
	chatWindowIntent.putExtra("from_screen", "conversation");
	chatWindowIntent.putExtra("contact_number", PhoenixUtil.excludeDashesFromNumber(contactNumber));
	chatWindowIntent.putExtra("chat_status", (Boolean) v.getTag(R.string.is_free_service));
	chatWindowIntent.putExtra("sms_rate", (String) v.getTag(R.string.service_contact_sms_rate));
	chatWindowIntent.putExtra("currency_symbol",
		(String) v.getTag(R.string.service_rate_currency_symbol));
	chatWindowIntent.putExtra("sms_package",
		(String) v.getTag(R.string.service_contact_sms_package));
	startActivity(chatWindowIntent);

    }

    /**
     * On call clicked.
     * 
     * @param v
     *            the v
     */
    public void onCallClicked(View v) {
	String contactNumber = (String) v.getTag(R.string.number_key);
	Intent callHandlerIntent = new Intent(this, PromptOnCallActivity.class);
	callHandlerIntent.putExtra(Intent.EXTRA_PHONE_NUMBER, PhoenixUtil.excludeDashesFromNumber(contactNumber));
	callHandlerIntent.putExtra("call_state", false);
	// Request code 1; onActivityResult only acts on code 2, so this activity's result is ignored.
	startActivityForResult(callHandlerIntent, 1);
    }

    /**
     * Sets the uri.
     * 
     * @param contactId
     *            the new uri
     */
    private void setUri(String contactId) {
	// After a sync, the query reads only this contact's rows of the app's profile MIME type, whose
	// DATA11 updateStatusIcon reads; before a sync it reads all the contact's phone rows.
	if (sharedPreferences.getBoolean(syncPerformedKey, false)) {
	    uri = ContactsContract.Data.CONTENT_URI;
	    where = ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?";
	    params = new String[] { contactId, zaldatiaProfileMimeType };
	} else {
	    uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
	    where = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?";
	    params = new String[] { contactId };
	}
    }

    /**
     * On invite clicked.
     * 
     * @param v
     *            the v
     */
    public void onInviteClicked(View v) {
	// No type extra is sent, so the picker falls back to its default type 3, which after a sync
	// lists only numbers with DATA11 equal to 0.
	Intent i = new Intent(this, ContactPickerDetail.class).putExtra("CONTACT_ID", getIntent()
		.getExtras().getString("CONTACT_ID"));
	startActivityForResult(i, 2);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	// The picker sets RESULT_OK only together with an intent holding phone_number, so data is
	// present in this branch.
	if (requestCode == 2 && resultCode == RESULT_OK) {
	    String phoneNumber = data.getExtras().getString("phone_number");
	    // name was set from CONTACT_NAME in onCreate; dashes are removed from the picked number
	    // before it is sent.
	    new InvitationSenderTask(this, name, PhoenixUtil.excludeDashesFromNumber(phoneNumber), PhoenixUtil
		    .getUserAgent(this)).execute((Void[]) null);
	}
    }
}
