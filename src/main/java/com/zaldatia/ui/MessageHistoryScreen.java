/*
 * Lists message-history threads from the MessageInfo provider and lets the user open, delete or
 * clear them. Each onResume re-runs the query through QueryHandler, whose callback
 * cursorOnQueryComplete stores the cursor and hands it to the separated list adapter. Every
 * handler that reads a row moves that shared cursor to the row and then back to where it was. A
 * right swipe on a row plays a slide animation, and when the slide ends PromptOnCallActivity opens
 * for the row's number. The screen can also log in to IM when its intent asks, and it logs out of
 * IM when the screen turns off and on destroy; a header button opens or installs the messenger
 * app.
 */
package com.zaldatia.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldatia.R;
import com.zaldatia.handlers.QueryHandler;
import com.zaldatia.im.PresenceIMHandler;
import com.zaldatia.interfaces.OnQueryComplete;
import com.zaldatia.providers.MessageInfo;
import com.zaldatia.service.ServiceFactory;
import com.zaldatia.swipe.AnimationStateListener;
import com.zaldatia.swipe.SwipeAnimation;
import com.zaldatia.swipe.SwipeGestureDetector;
import com.zaldatia.swipe.SwipeStateListener;
import com.zaldatia.utils.NetworkUtils;
import com.zaldatia.utils.PhoenixPreference;
import com.zaldatia.utils.SystemServicesUtil;
import com.zaldatia.widget.MessageHistorySeparatedListAdapter;

public class MessageHistoryScreen extends BaseListView implements AdapterView.OnItemLongClickListener, OnQueryComplete, SwipeStateListener, AnimationStateListener {

    private static final int MENU_ITEM_DELETE = 0;

    private QueryHandler queryHandler;
    private Cursor cursor;
    private static final int DIALOG_DELETE_MESSAGE_HISTORY_ALL = 10;
    /**
     * Columns the list query reads; mi._id is aliased to plain _id so the handlers below can read
     * it with getColumnIndex("_id"), and the mi prefix matches the selection in updateListView.
     */
    public static final String[] common_projection = new String[] { "mi._id as _id",
            "contact_name", "contact_number", "unread_count", "seen",
            "last_update", "type_messageinfo", "message_text",
            "message_heading", "type", "direction" };
    private MessageHistorySeparatedListAdapter messageHistorySeparatedListAdapter;
    public static final String NAME_KEY = "name_key";
    public static final String STATE_KEY = "state_key";
    public static final String KEY_SHOULD_CONNECT_IM = "key_should_connect_im";
    private View viewToAnimate;
    private GestureDetector gestureDetector;
    private View.OnTouchListener gestureListener;
    private LinearLayout historyHeaderLayout, textHeaderLayout;
    private RelativeLayout btnMessenger;
    private RelativeLayout messengerHeaderLayout;
    /**
     * Row index of the last swipe, set by getSwipedView and read in onAnimationEnd; a later swipe
     * overwrites it.
     */
    private int position;
    private TextView btnText;
    /**
     * Whether the messenger package was found; recomputed in onCreate and onResume and read by the
     * header button's click listener when tapped.
     */
    Boolean installed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history);
        historyHeaderLayout = (LinearLayout) findViewById(R.id.historyHeaderLayout);
        ((TextView) findViewById(R.id.listTitle)).setText(getString(R.string.message_history));
        // Handles the launch intent here; intents that arrive later reach connectIm through
        // onNewIntent.
        connectIm(getIntent());
        messengerHeaderLayout = (RelativeLayout) findViewById(R.id.HeaderLayout);
        textHeaderLayout = (LinearLayout) findViewById(R.id.text_layout);
        btnMessenger = (RelativeLayout) findViewById(R.id.btn_vp_messenger);
        btnText = (TextView) findViewById(R.id.btn_text);

        // Starts with no cursor; rows appear only after the query started in onResume comes back
        // in cursorOnQueryComplete.
        messageHistorySeparatedListAdapter = new MessageHistorySeparatedListAdapter(this, null);
        setListAdapter(messageHistorySeparatedListAdapter);
        // This screen is passed as the OnQueryComplete callback that receives each query's cursor.
        queryHandler = new QueryHandler(this, this, true);

        registerForContextMenu(getListView());
        messengerHeaderLayout.setVisibility(View.VISIBLE);
        textHeaderLayout.setVisibility(View.VISIBLE);

        // Shown only when not on Wi-Fi, mobile-data calling is on, the network is roaming and the
        // alert has not yet been shown; both of its buttons set that shown flag, so it appears at
        // most once. On Wi-Fi while roaming, for example, nothing is shown.
        if (!NetworkUtils.isWifiConnected() && PhoenixPreference.getMobileDataCalling(this) && NetworkUtils.isNetworkRoaming()
                && !PhoenixPreference.isRoamingDataAlertShown(this)) {
            showDialog(MainSettings.DISABLE_MOBILE_DATA);
        }

        // Paired with unregisterReceiver in onDestroy; each registration here needs that matching
        // removal.
        registerReceiver(screenOffNotification, new IntentFilter(Intent.ACTION_SCREEN_OFF));

        // SwipeGestureDetector is given this screen as its SwipeStateListener, whose onSwipeLeft
        // and onSwipeRight take the swipe coordinates; onTouch returns the detector's result, so a
        // handled gesture consumes the touch.
        gestureDetector = new GestureDetector(new SwipeGestureDetector(this));
        gestureListener = new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };
        getListView().setOnTouchListener(gestureListener);

        PackageManager mPm = getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException rather than returning null when the
            // package is absent, so the catch is the usual not-installed path.
            installed = mPm.getPackageInfo("com.zaldatia.messenger", 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
            e.printStackTrace();
        }
        if (installed) {
            btnText.setText("open");
        } else {
            btnText.setText("install");
        }
        btnMessenger.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                if (installed) {
                    openMessenger();
                } else {
                    installMessenger();
                }
            }
        });
        ((TextView)findViewById(android.R.id.empty)).setText("");
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // The same cursor backs the adapter, so its position is saved and restored around reading
        // the long-pressed row's name and number.
        int position = cursor.getPosition();
        cursor.moveToPosition(info.position);
        String name = cursor.getString(cursor.getColumnIndex("contact_name"));
        String number = cursor.getString(cursor.getColumnIndex("contact_number"));
        // The item id MENU_ITEM_DELETE is what onContextItemSelected matches to delete the thread.
        menu.add(0, MENU_ITEM_DELETE, 0, getString(R.string.delete_call_entry_title));
        menu.setHeaderTitle(name + "(" + number + ")");
        menu.setHeaderIcon(R.drawable.info_icon);
        cursor.moveToPosition(position);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked again because the messenger may have been installed or removed while this screen
        // was hidden, for example after the install button sent the user to the store.
        PackageManager mPm = getPackageManager();
        try {
            installed = mPm.getPackageInfo("com.zaldatia.messenger", 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
            e.printStackTrace();
        }
        if (installed) {
            btnText.setText("open");
        } else {
            btnText.setText("install");
        }
        // Re-queries on every resume, so changes made on other screens appear in the list.
        updateListView();
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case MENU_ITEM_DELETE: {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            int position = cursor.getPosition();
            cursor.moveToPosition(info.position);
            // _id is the aliased mi._id, parsed to int for deleteMessageThread; the list is then
            // re-queried rather than edited in place.
            String messageId = cursor.getString(cursor.getColumnIndex("_id"));
            ServiceFactory.getInstance().getMessageContentService().deleteMessageThread(this, Integer.parseInt(messageId));
            cursor.moveToPosition(position);
            updateListView();
            return true;

        }
        default:
            return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Stays -1 when the clicked view has no MessageHistoryViewHolder tag; startActivity then
        // matches no case and only moves the cursor and back.
        int type = -1;
        if (v != null && v.getTag() != null
                && v.getTag() instanceof MessageHistorySeparatedListAdapter.MessageHistoryViewHolder) {
            MessageHistorySeparatedListAdapter.MessageHistoryViewHolder holder = (MessageHistorySeparatedListAdapter.MessageHistoryViewHolder) v
                    .getTag();
            type = holder.getType();
        }
        startActivity(type, position);
        super.onListItemClick(l, v, position, id);
    }

    public void onRightActionButtonClicked(View v) {
        Intent callButtonIntent = new Intent(this, ContactInfoScreen.class);
        // Name and number come from tags on the tapped button view; both must be set, because
        // toString is called on each.
        callButtonIntent.putExtra(NAME_KEY, v.getTag(R.string.name_key).toString());
        callButtonIntent.putExtra(Intent.EXTRA_PHONE_NUMBER, v.getTag(R.string.number_key).toString());

        startActivity(callButtonIntent);
    }

    public void doNothingWhenClick(View v) {

    }

    /**
     * Asynchronous: the token 3 and null cookie go to QueryHandler, and the result arrives in
     * cursorOnQueryComplete. The selection keeps rows whose last_update equals date_created, joins
     * mi._id to message_id and keeps type_messageinfo equal to the bound 2, newest first.
     */
    public void updateListView() {
        queryHandler.startQuery(3, null, MessageInfo.PhoenixMessageInfo.CONTENT_URI, common_projection,
                "last_update=date_created AND mi._id=message_id AND mi.type_messageinfo=?",
                new String[] { String.valueOf(2) }, "last_update desc");
    }

    public void cursorOnQueryComplete(Cursor cursor) {
        // Stores the cursor for the row handlers and gives it to the adapter; until the first
        // result arrives the field stays null, so the cursor-reading handlers rely on a finished
        // query.
        this.cursor = cursor;
        messageHistorySeparatedListAdapter.changeCursor(cursor);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The query's progress dialog is dismissed only when the screen is finishing; an ordinary
        // pause leaves it in place.
        if (isFinishing() && queryHandler != null) {
            queryHandler.dismissProgressDialog();
        }
        // Hides a swipe overlay that is still visible, so the row looks normal when the user comes
        // back.
        if (viewToAnimate != null) {
            viewToAnimate.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.cursor != null) {
            cursor.close();
        }
        unregisterReceiver(this.screenOffNotification);
        // Ends an IM session that connectIm may have started, once this screen is destroyed.
        if (PresenceIMHandler.getInstance().isImLoggedIn()) {
            PresenceIMHandler.getInstance().logOutIm();
        }
    }

    public int getNumOfRows() {
        return messageHistorySeparatedListAdapter.getNumOfRows();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
        // Only the clear-log item is handled here; it opens the confirmation dialog built in
        // onCreateDialog.
        case R.id.item_clear_message_log: {
            showDialog(DIALOG_DELETE_MESSAGE_HISTORY_ALL);
            return true;

        }
        default:
            return super.onMenuItemSelected(featureId, item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.message_history_menu, menu);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog builder;
        switch (id) {
        case DIALOG_DELETE_MESSAGE_HISTORY_ALL:
            // Yes deletes all message history, cancels notification 104, re-queries and dismisses;
            // No only dismisses. showDialog builds each id once and then reuses the dialog.
            builder = new AlertDialog.Builder(this).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    ServiceFactory.getInstance().getMessageContentService().deleteMessageHistory(MessageHistoryScreen.this);
                    SystemServicesUtil.getInstance().getNotificationManager().cancel(104);
                    updateListView();
                    dismissDialog(DIALOG_DELETE_MESSAGE_HISTORY_ALL);
                }
            }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    dismissDialog(DIALOG_DELETE_MESSAGE_HISTORY_ALL);
                }
            })

            .setTitle(getString(R.string.clear_message_history_title)).setMessage(getString(R.string.clear_message_history_prompt)).create();
            break;
        case MainSettings.DISABLE_MOBILE_DATA:
            // Not cancelable, so the user must pick a button. Both buttons record that the alert
            // was shown, so the check in onCreate skips it later, and only Disable now also turns
            // mobile-data calling off.
            builder = new AlertDialog.Builder(this).setCancelable(false).setTitle(getString(R.string.lbl_disable_mobile_data_title)).setIcon(R.drawable.info_icon).setMessage(getString(R.string.lbl_disable_mobile_data_description)).setPositiveButton(getString(R.string.lbl_continue), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PhoenixPreference.setRoamingDataAlertShown(MessageHistoryScreen.this, true);
                }
            }).setNegativeButton(getString(R.string.lbl_disable_now), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PhoenixPreference.setRoamingDataAlertShown(MessageHistoryScreen.this, true);
                    PhoenixPreference.setMobileDataCalling(MessageHistoryScreen.this, false);
                }
            }).create();
            break;
        default:
            builder = super.onCreateDialog(id);
            break;
        }
        return builder;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        connectIm(intent);
    }

    public void connectIm(Intent intent) {
        // A missing extra counts as false. Login starts only when the extra is true, the Zaldatia
        // service preference is on and a data plan is available.
        boolean shouldConnectIm = intent.getBooleanExtra(KEY_SHOULD_CONNECT_IM, false);
        if (shouldConnectIm && PhoenixPreference.isZaldatiaServiceOn(this) && NetworkUtils.isDataPlanAvailable()) {
            PresenceIMHandler.getInstance().startLogin();
        }
    }

    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return true;
    }

    /**
     * Opens a row by its view type, with the cursor moved to that position and then restored. Only
     * type 2 starts a screen, ServiceUpdateScreen, passing the row's _id and seen values; types 0,
     * 1 and any other value, including -1, do nothing.
     */
    private void startActivity(int type, int position) {
        int previousPosition = cursor.getPosition();
        cursor.moveToPosition(position);
        switch (type) {
        case 0:
            // do nothing
            break;
        case 1:
            // do nothing
            break;
        case 2:
            Intent intent = new Intent(this, ServiceUpdateScreen.class);
            intent.putExtra("message_id", cursor.getInt(cursor.getColumnIndex("_id")));
            intent.putExtra("seen", cursor.getInt(cursor.getColumnIndex("seen")));
            startActivity(intent);
            break;

        }
        cursor.moveToPosition(previousPosition);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (viewToAnimate != null) {
            viewToAnimate.setVisibility(View.GONE);
        }
    }

    private void swipeView(View view, int swipeId, int animId) {
        // Runs only for a found row whose service_message_id tag is not 2; the overlay child named
        // by swipeId is shown, sized and animated with the given animation.
        if (view != null && (Integer) view.getTag(R.string.service_message_id) != 2) {
            viewToAnimate = view.findViewById(swipeId);
            SwipeAnimation swipeAnimation = new SwipeAnimation(this, this, animId, 600);
            viewToAnimate.setVisibility(View.VISIBLE);
            int height = view.getHeight();
            View headerViewInfo = view.findViewById(R.id.header_view);
            // When the row shows its section header, the overlay is moved below the header and
            // shortened by its height, so that it covers only the message part. For example, a
            // 120-pixel row with a 30-pixel header gets a 90-pixel overlay with a top margin of
            // 30.
            if (headerViewInfo.getVisibility() == View.VISIBLE) {
                RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(viewToAnimate.getLayoutParams());
                param.setMargins(0, headerViewInfo.getHeight(), 0, 0);
                viewToAnimate.setLayoutParams(param);
                height -= headerViewInfo.getHeight();
            }
            viewToAnimate.getLayoutParams().height = height;
            viewToAnimate.setVisibility(View.VISIBLE);
            viewToAnimate.startAnimation(swipeAnimation.getAnimation());
        }
    }

    private View getSwipedView(int xCoordinate, int yCoordinate) {
        // pointToPosition gives an adapter position; subtracting the first visible position turns
        // it into a child index, so position 12 with first visible 10 gives child 2. A point on no
        // row yields -1, giving a negative index, for which getChildAt returns null, and swipeView
        // then does nothing.
        position = getListView().pointToPosition(xCoordinate, yCoordinate);
        return getListView().getChildAt(position - getListView().getFirstVisiblePosition());
    }

    public void onSwipeLeft(int xCoordinate, int yCoordinate) {
    }

    public void onSwipeRight(int xCoordinate, int yCoordinate) {
        final View swipedView = getSwipedView(xCoordinate, yCoordinate);
        swipeView(swipedView, R.id.swipe_to_call, R.anim.slide_right);
    }

    /**
     * Uses the position saved by the swipe. A slide_left end runs startActivity with type 0, which
     * opens nothing. Any other animation moves the cursor to that row and opens
     * PromptOnCallActivity for its number, with call_state false, under request code 1; its return
     * hides the overlay in onActivityResult.
     */
    public void onAnimationEnd(int animId) {
        if (animId == R.anim.slide_left) {
            startActivity(0, position);
        } else {
            cursor.moveToPosition(position);
            Intent intent = new Intent(this, PromptOnCallActivity.class);
            intent.putExtra(Intent.EXTRA_PHONE_NUMBER, cursor.getString(cursor.getColumnIndex("contact_number")));
            intent.putExtra("call_state", false);
            startActivityForResult(intent, 1);
        }
    }

    public void onAnimationStart() {

    }

    private BroadcastReceiver screenOffNotification = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Logs out of IM when the screen turns off; the receiver is registered only for
            // ACTION_SCREEN_OFF, and the action is still compared before acting.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                if (PresenceIMHandler.getInstance().isImLoggedIn()) {
                    PresenceIMHandler.getInstance().logOutIm();
                }
            }
        }
    };

    public void installMessenger() {
        // Chosen by the header button when the package check found no messenger.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.zaldatia.messenger")));
        } catch (ActivityNotFoundException anfe) {
            // If the Google Play client is not installed, send the user to the website
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.zaldatia.messenger")));
        }
    }

    public void openMessenger() {
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.zaldatia.messenger");
        if (launchIntent != null) {
            startActivity(launchIntent);// null pointer check in case package name was not found
        }
    }

}
