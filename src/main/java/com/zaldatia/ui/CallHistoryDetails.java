/*
 * Shows every call-log entry for one number, newest first; the number and a name arrive as intent
 * extras. onCreate stores them in the name and number fields and starts a query filtered on that
 * number. It also registers a content observer that reruns the query on changes, registers a
 * receiver for registration-change broadcasts, and starts a background task that loads the contact
 * photo. Query results reach cursorOnQueryComplete, which shares the cursor with the menu and
 * click handlers. Tapping a row either places a call directly or opens the call prompt, and the
 * context menu deletes one entry by number and date.
 */
package com.zaldatia.ui;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldatia.Zaldatia;
import com.zaldatia.data.beans.ContactData;
import com.zaldatia.handlers.QueryHandler;
import com.zaldatia.interfaces.OnQueryComplete;
import com.zaldatia.providers.CallLog;
import com.zaldatia.template.ModuleImImpl;
import com.zaldatia.utils.ContactDataFetcher;
import com.zaldatia.utils.NetworkUtils;
import com.zaldatia.utils.PhoenixPreference;
import com.zaldatia.utils.Resource;
import com.zaldatia.widget.CallHistorySeparatedListAdapter;

import resource.whitelabel.vender.AppVenderResource;

public class CallHistoryDetails extends BaseListView implements OnQueryComplete{

    private static final int MENU_ITEM_DELETE = 0;
    /**
     * Name key {@value}
     */
    public static final String NAME_KEY = "name_key";

    /** Constant to hold the contact name. */
    public static final String EXTRA_CALL_HISTORY_NAME = "call_history_name";
    /** Constant to hold the contact number. */
    public static final String EXTRA_CALL_HISTORY_NUMBER = "call_history_number";

    private CallHistorySeparatedListAdapter callHistorySeparatedListAdapter;
    /**
     * Latest query result; null until the first query completes.
     */
    private Cursor cursor;
    private QueryHandler queryHandler;
    private RelativeLayout historyDetailLayout;
    /**
     * Recent call history header layout.
     */
    private LinearLayout historyDetailHeaderLayout;
    private PhoenixLogContentObserver phoenixLogContentObserver;

    /**
     * Passed only to the observer, so onChange is delivered through the thread that created the
     * activity. It handles no messages.
     */
    private Handler phoenixLogHanlder = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };
    private TextView tvContactPHoneNumber;
    private TextView tvContactName;
    /**
     * Name and number from the launching intent. The number also filters every query and the photo
     * lookup.
     */
    private String name;
    private String number;
    private Zaldatia zaldatia;

    /**
     * Listens for the registration-change broadcast; it is registered in onCreate and unregistered
     * in onDestroy.
     */
    private BroadcastReceiver sipRegistrationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateContactStatus();
        }
    };
    private ImageView contactPicture;
    /**
     * Method invoked, once the activity is created.
     * 
     * @param savedInstanceState
     *            - Saved Instances
     * 
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(AppVenderResource.layout.call_history_details);
        historyDetailLayout = (RelativeLayout) findViewById(AppVenderResource.id.historyDetailLayout);
        historyDetailHeaderLayout = (LinearLayout) findViewById(AppVenderResource.id.historyDetailHeaderLayout);
        contactPicture = (ImageView) findViewById(AppVenderResource.id.contactPicture);
        tvContactPHoneNumber = (TextView) findViewById(AppVenderResource.id.contactPhoneNumber);
        zaldatia = (Zaldatia) getApplicationContext();
        tvContactName=(TextView) findViewById(AppVenderResource.id.contactName);
        final TextView title = (TextView) findViewById(AppVenderResource.id.listTitle);
        title.setText(getString(AppVenderResource.string.call_history_title));

        callHistorySeparatedListAdapter = new CallHistorySeparatedListAdapter(this, null);
        
        setListAdapter(callHistorySeparatedListAdapter);
        registerForContextMenu(getListView());

        getContentResolver().registerContentObserver(CallLog.PhoenixCallLog.CONTENT_URI, true,
                phoenixLogContentObserver = new PhoenixLogContentObserver(phoenixLogHanlder));
        
        Resource.setComponentBackground(this, historyDetailLayout, 1);
        Resource.setComponentBackground(this, historyDetailHeaderLayout, 2);

        // Both extras must be read before the photo task and the query start, since both use the
        // number field.
        name=getIntent().getStringExtra(EXTRA_CALL_HISTORY_NAME);
        number = getIntent().getStringExtra(EXTRA_CALL_HISTORY_NUMBER);
        tvContactName.setText(name);
        tvContactPHoneNumber.setText(number);
        
        queryHandler = new QueryHandler(this, this, true);
        updateContactStatus();
        // Registered here and removed only in onDestroy; the two calls must stay paired.
        registerReceiver(sipRegistrationReceiver, new IntentFilter("com.zaldatia.service.REGISTRATION_CHANGED"));
        (new ContactDataFetchTask()).execute();

        // The number is bound as a selection argument. The delete handler later reads the date
        // column from these rows.
        queryHandler.startQuery(1, null, CallLog.PhoenixCallLog.CONTENT_URI, CallLog.PhoenixCallLog.detailsProjection,
                "number = ?", new String[]{number}, "date desc");
      
    }
    public void updateContactStatus() {
        new ModuleImImpl();
        
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    /**
     * Method invoked when a list item is single tapped.
     * 
     * @param l
     *            - List view
     * @param v
     *            - View which is clicked
     * @param position
     *            - Position of the view item
     * @param id
     *            - Id of the view
     */

    @Override
    protected void onListItemClick(final ListView l, final View v, final int position, final long id) {

        super.onListItemClick(l, v, position, id);
        Zaldatia zaldatia = (Zaldatia) getApplicationContext();
        String number = cursor.getString(cursor.getColumnIndex("number"));
        // Call directly through the app when the service is on, SIP is registered and Wi-Fi is connected
        if (PhoenixPreference.isZaldatiaServiceOn(zaldatia) && zaldatia.isSipRegisterd()
                && NetworkUtils.isWifiConnected()) {
            cursor.moveToPosition(position);  
            // Sets the application's call-from-app flag before the call intent is fired.
            zaldatia.setCallFromApp(true);
            // Builds a tel: URI from the raw number, e.g. 1234 gives tel:1234, and starts the call
            // in a new task.
            Intent in = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+ number));
            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(in);
        }else{
            // Otherwise the prompt gets the name from the launching intent and the number read
            // above.
            fireCallInfoIntent(name, number);
        }
        
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);

        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        final int prevPos = cursor.getPosition();

        cursor.moveToPosition(info.position);

        final String name = cursor.getString(cursor.getColumnIndex("name"));
        final String phoneNumber = cursor.getString(cursor
                .getColumnIndex("number"));

        menu.add(0, MENU_ITEM_DELETE, 0, getString(
                AppVenderResource.string.delete_call_entry_title));
        // The header shows the name followed by the number in parentheses; a null name prints as
        // "null".
        menu.setHeaderTitle(name + "(" + phoneNumber + ")");
        menu.setHeaderIcon(AppVenderResource.drawable.info_icon);
        cursor.moveToPosition(prevPos);
    }

    /**
     * Method to process for manipulation to be performed over a context menu.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        boolean isSelected = true;

        switch (item.getItemId()) {

        case MENU_ITEM_DELETE:

            final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

            final int prevPos = cursor.getPosition();

            cursor.moveToPosition(info.position);

            final String phoneNumber = cursor.getString(cursor
                    .getColumnIndex("number"));

            final long date = cursor.getLong(cursor
                    .getColumnIndex("date"));

            // The number is bound as an argument, while the date is appended as its long value.
            // For example, date 42 gives "number = ? and date = 42", so only entries matching both
            // are removed.
            final String deletionCriteria = "number = ? and date = " + date;

            // The delete goes straight through the content resolver. The list refreshes only if a
            // change notification then reaches the observer.
            getContentResolver().delete(CallLog.PhoenixCallLog.CONTENT_URI,
                    deletionCriteria, new String[]{phoneNumber});
            cursor.moveToPosition(prevPos);

            break;

        default:
            isSelected = super.onContextItemSelected(item);
        }

        return isSelected;
    }

    public void onRightActionButtonClicked(View view) {
        Intent intent = new Intent(CallHistoryDetails.this, ContactInfoScreen.class);
        intent.putExtra(NAME_KEY, view.getTag(AppVenderResource.string.name_key).toString());
        intent.putExtra(Intent.EXTRA_PHONE_NUMBER, view.getTag(AppVenderResource.string.number_key).toString());
        startActivity(intent);
    }

    private void fireCallInfoIntent(final String contactName, final String contactNumber) {

      final Intent intent = new Intent(this, PromptOnCallActivity.class);

      intent.putExtra(NAME_KEY, contactName);
      intent.putExtra(Intent.EXTRA_PHONE_NUMBER, contactNumber);

      startActivity(intent);

    }

    public void doNothingWhenClick(View view) {
    }

    @Override
    public void cursorOnQueryComplete(Cursor cursor) {
        this.cursor = cursor;
        callHistorySeparatedListAdapter.changeCursor(cursor);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Only when finishing: every unseen entry is marked seen, not just this number's, and then
        // the observer is removed.
        if (isFinishing() && null != queryHandler) {
            final QueryHandler qHandler = new QueryHandler(this, this, false);
            final ContentValues cValues = new ContentValues();
            cValues.put("seen", true);
            // Mark all unseen calls as seen
            qHandler.startUpdate(4, null, CallLog.PhoenixCallLog.CONTENT_URI, cValues,
                    "seen=0", null);

            qHandler.dismissProgressDialog();

            this.getContentResolver().unregisterContentObserver(phoenixLogContentObserver);
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Must match the registerReceiver call in onCreate; unregistering a receiver that is not
        // registered throws.
        unregisterReceiver(sipRegistrationReceiver);
        getContentResolver().unregisterContentObserver(phoenixLogContentObserver);
        if (cursor != null)
            cursor.close();
    }
   
    /**
     * Looks up the contact for the number on a background thread. onPostExecute runs on the UI
     * thread and sets the photo only when the data, the image view and the photo are all present;
     * otherwise the layout's picture stays.
     */
    private class ContactDataFetchTask extends AsyncTask<Void, Void, Void> {
        /**
         * Written on the background thread and read in onPostExecute.
         */
        volatile ContactData contactData;

        @Override
        protected Void doInBackground(Void... params) {
            ContactDataFetcher dataFetcher = new ContactDataFetcher(getContentResolver());
            contactData = dataFetcher.getContactData(number);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (contactData != null && contactPicture != null) {
                if (contactData.getPhoto() != null) {
                contactPicture.setImageBitmap(contactData.getPhoto());
                    }
                }

        }
    }
    
    
    /**
     * Registered on the call log URI and its descendants. Each change reruns the number-filtered
     * query using the current number field, and the result replaces the list through
     * cursorOnQueryComplete.
     */
    class PhoenixLogContentObserver extends ContentObserver {

        public PhoenixLogContentObserver(final Handler handler) {

            super(handler);
        }

        @Override
        public void onChange(final boolean selfChange) {
            queryHandler.startQuery(1, null, CallLog.PhoenixCallLog.CONTENT_URI, CallLog.PhoenixCallLog.detailsProjection,
                    "number = ?", new String[]{number}, "date desc");

        }
    }

}
