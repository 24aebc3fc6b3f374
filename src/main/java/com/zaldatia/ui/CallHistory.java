/*
 * Shows the call log grouped to one row per phone number, newest first, and handles taps, long
 * presses, swipes and menu commands on those rows. The grouped query starts in onCreate and a
 * content observer reruns it whenever the call log URI changes. Each result arrives in
 * cursorOnQueryComplete, which stores it in the shared cursor field and hands it to the list
 * adapter. Handlers that read a row move that shared cursor to the row and then restore its
 * previous position. A right swipe records the row position, animates an overlay inside the row
 * and, when the animation ends, opens the next screen; returning from that screen hides the
 * overlay. When the activity finishes, unseen entries are marked seen.
 */
package com.zaldatia.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.zaldatia.Zaldatia;
import com.zaldatia.handlers.QueryHandler;
import com.zaldatia.interfaces.OnQueryComplete;
import com.zaldatia.providers.CallLog;
import com.zaldatia.service.ServiceFactory;
import com.zaldatia.swipe.AnimationStateListener;
import com.zaldatia.swipe.SwipeAnimation;
import com.zaldatia.swipe.SwipeGestureDetector;
import com.zaldatia.swipe.SwipeStateListener;
import com.zaldatia.utils.Resource;
import com.zaldatia.widget.CallHistorySeparatedListAdapter;

import resource.whitelabel.vender.AppVenderResource;

public class CallHistory extends BaseListView implements AdapterView.OnItemLongClickListener, OnQueryComplete,
        SwipeStateListener, AnimationStateListener {

    /**
     * Dialog id passed to showDialog and matched in onCreateDialog for the clear-all confirmation.
     */
    private static final int DIALOG_DELETE_CALL_HISTORY_ALL = 100;
    /**
     * Name key {@value}
     */
    public static final String NAME_KEY = "name_key";
    /**
     * Context menu item id for deleting an entry.
     */
    private static final int MENU_ITEM_DELETE = 0;

    private CallHistorySeparatedListAdapter callHistorySeparatedListAdapter;
    /**
     * Latest result of the grouped query. It is null until the first query completes, so every
     * handler that reads it assumes a completion has already happened.
     */
    private Cursor cursor;
    private QueryHandler queryHandler;
    private PhoenixLogContentObserver phoenixLogContentObserver;

    /**
     * Built on the thread that creates the activity and passed only to the content observer, so
     * onChange is delivered through it. It handles no messages itself.
     */
    private Handler phoenixLogHanlder = new Handler() {
        @Override
        public void handleMessage(Message msg) {

        }
    };    
    /**
     * Overlay inside the swiped row, kept so onActivityResult can hide it again.
     */
    private View viewToAnimate;
    /**
     * Adapter position of the last swiped row, set in getSwipedView and read back in
     * onAnimationEnd.
     */
    private int position;
    /**
     * Recent call history header layout.
     */
    private LinearLayout historyHeaderLayout;
   
    /** The gesture detector. */
    private GestureDetector gestureDetector;
    /** The gesture listener. */
    private View.OnTouchListener gestureListener;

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
        setContentView(AppVenderResource.layout.history);
        final TextView title = (TextView) findViewById(AppVenderResource.id.listTitle);
        title.setText(getString(AppVenderResource.string.call_history_title));

        // The adapter starts with no cursor; rows appear once the first result reaches
        // cursorOnQueryComplete.
        callHistorySeparatedListAdapter = new CallHistorySeparatedListAdapter(this, null);
        
        setListAdapter(callHistorySeparatedListAdapter);
        // A long press on a row builds its menu in onCreateContextMenu.
        registerForContextMenu(getListView());
        historyHeaderLayout = (LinearLayout) findViewById(AppVenderResource.id.historyHeaderLayout);

        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(101);

        Resource.setComponentBackground(this, historyHeaderLayout, 2);
        
        // Any change under the call log URI, including descendants, triggers a requery. The
        // observer is removed in onPause while finishing, or in onDestroy.
        getContentResolver().registerContentObserver(CallLog.PhoenixCallLog.CONTENT_URI, true,
                phoenixLogContentObserver = new PhoenixLogContentObserver(phoenixLogHanlder));

        // The initial query and the observer's requeries share this handler and token 1, and
        // results come back via cursorOnQueryComplete. The selection string relies on being
        // wrapped in parentheses by the query, so "1=1) GROUP BY (number" turns into a grouping
        // clause per number.
        queryHandler = new QueryHandler(this, this, true);

        // One row per number, newest first
        queryHandler.startQuery(1, null, CallLog.PhoenixCallLog.CONTENT_URI, CallLog.PhoenixCallLog.projection,
                "1=1) GROUP BY (number", null,
                "date desc");
      
        // Initialize the gesture detector
        gestureDetector = new GestureDetector(new SwipeGestureDetector(this));
        // The gesture detector wraps a SwipeGestureDetector built with this activity as its swipe
        // listener. Returning the detector's result lets the list keep handling any touch the
        // detector does not consume, such as plain taps and scrolling.
        gestureListener = new View.OnTouchListener() {
            public boolean onTouch(final View v, final MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };

        getListView().setOnTouchListener(gestureListener);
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

            // The position is saved so the adapter finds the cursor where it was after this
            // lookup. info.position is the adapter position of the long-pressed row.
            final int prevPos = cursor.getPosition();

            cursor.moveToPosition(info.position);

            final String phoneNumber = cursor.getString(cursor
                    .getColumnIndex("number"));

            // Only the number is passed to the log content service, because a grouped row stands
            // for every call with that number. The list refreshes only when a change under the
            // call log URI reaches the observer.
            ServiceFactory.getInstance().getLogContentService().deleteCallHistory(this, phoneNumber);

            cursor.moveToPosition(prevPos);

            break;

        default:
            // Any other id falls through to the base activity's handling.
            isSelected = super.onContextItemSelected(item);
        }

        return isSelected;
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
        Intent intent = null;
       
        final int prevPos = cursor.getPosition();
        cursor.moveToPosition(position);
        String number = cursor.getString(cursor.getColumnIndex("number"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        // Rows come from the grouped query, so numcalls is the call count for this number. For
        // example, 3 opens the details screen for that name and number, while 1 goes straight to
        // the call prompt.
        if (cursor.getInt(cursor.getColumnIndex("numcalls")) > 1) {
            intent = new Intent(this, CallHistoryDetails.class);
            intent.putExtra(CallHistoryDetails.EXTRA_CALL_HISTORY_NAME, name);
            intent.putExtra(CallHistoryDetails.EXTRA_CALL_HISTORY_NUMBER, number);
        } else {
            fireCallInfoIntent(name, number);
        }
        // The position is restored before the details screen starts. The prompt path has already
        // started its activity inside fireCallInfoIntent.
        cursor.moveToPosition(prevPos);
        if (intent != null) {
            startActivity(intent);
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
        // The header shows the name followed by the number in parentheses, e.g. name "Home" and
        // number "1234" give "Home(1234)". A null name prints as "null".
        menu.setHeaderTitle(name + "(" + phoneNumber + ")");
        menu.setHeaderIcon(AppVenderResource.drawable.info_icon);
        cursor.moveToPosition(prevPos);

    }
    
    /**
     * Both values come from tags stored on the clicked view under the name_key and number_key
     * resource ids. If either tag is absent, toString throws.
     */
    public void onRightActionButtonClicked(View view) {
        Intent intent = new Intent(CallHistory.this, ContactInfoScreen.class);
        intent.putExtra(NAME_KEY, view.getTag(AppVenderResource.string.name_key).toString());
        intent.putExtra(Intent.EXTRA_PHONE_NUMBER, view.getTag(AppVenderResource.string.number_key).toString());
        startActivity(intent);
    }

    /**
     * Opens the call prompt with the name under NAME_KEY and the number under the platform
     * phone-number extra.
     */
    private void fireCallInfoIntent(final String contactName, final String contactNumber) {
        final Intent intent = new Intent(this, PromptOnCallActivity.class);

        intent.putExtra(NAME_KEY, contactName);
        intent.putExtra(Intent.EXTRA_PHONE_NUMBER, contactNumber);

        startActivity(intent);
    }

   
    @Override
    public void cursorOnQueryComplete(Cursor cursor) {
        // Called for each completed query. The new cursor replaces the one that the handlers read
        // and the adapter shows.
        this.cursor = cursor;
        callHistorySeparatedListAdapter.changeCursor(cursor);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; onPause may already have removed the observer
        // when finishing.
        getContentResolver().unregisterContentObserver(phoenixLogContentObserver);
        if (cursor != null)
            cursor.close();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Entries are marked seen only when the activity is finishing and the query handler
        // exists. A pause caused by switching screens leaves them unseen.
        if (isFinishing() && null != queryHandler) {
            final QueryHandler qHandler = new QueryHandler(this, this, false);
            final ContentValues cValues = new ContentValues();
            cValues.put("seen", true);
            // Mark all unseen calls as seen
            qHandler.startUpdate(4, null, CallLog.PhoenixCallLog.CONTENT_URI, cValues,
                    "seen=0", null);

            qHandler.dismissProgressDialog();

            // Removed here, after the update is queued.
            this.getContentResolver().unregisterContentObserver(phoenixLogContentObserver);
        }
    }
    
    /**
     * Method to respond to menu item selections
     */
    @Override
    public boolean onMenuItemSelected(final int featureId, final MenuItem item) {

        boolean isSelected = true;

        switch (item.getItemId()) {

        // Clearing the whole log first asks for confirmation through the managed dialog.
        case R.id.item_clear_call_log:
            showDialog(DIALOG_DELETE_CALL_HISTORY_ALL);
            break;

        default:
            isSelected = super.onMenuItemSelected(featureId, item);
            break;

        }
        return isSelected;

    }

    /**
     * Method to create menu for the activity.
     * 
     * @param menu
     *            - Menu
     * @return - True if menu has been successfully created else false.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        final MenuInflater inflater = getMenuInflater();
        // Items come from the call_history_menu resource and are dispatched in onMenuItemSelected.
        inflater.inflate(AppVenderResource.menu.call_history_menu, menu);
        return true;
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int itemPosition,
            final long itemId) {

        // Reports every long press delivered to this listener as consumed.
        return true;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected Dialog onCreateDialog(final int dialogId) {

        Dialog dialog = null;

        switch (dialogId) {

        // The managed-dialog mechanism builds this once and reuses it. Both buttons dismiss it
        // through dismissDialog, so later showDialog calls can show it again.
        case DIALOG_DELETE_CALL_HISTORY_ALL:

            dialog = new AlertDialog.Builder(this).setPositiveButton(getString(AppVenderResource.string.yes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int buttonPressed) {
                         
                            // Confirming deletes the call history through the log content service,
                            // passing no number.
                            ServiceFactory.getInstance().getLogContentService().deleteCallHistory(CallHistory.this);
                            dismissDialog(DIALOG_DELETE_CALL_HISTORY_ALL);
                        }
                    }).setNegativeButton(getString(AppVenderResource.string.no),
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int buttonPressed) {
                            dismissDialog(DIALOG_DELETE_CALL_HISTORY_ALL);
                        }
                    }).setTitle(getString(AppVenderResource.string.clear_call_history_title)).setMessage(
                    getString(AppVenderResource.string.clear_call_history_confirmation)).create();
            break;

        default:

            dialog = super.onCreateDialog(dialogId);
            break;
        }

        return dialog;
    }
    
    public void doNothingWhenClick(View view) {
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Whatever the request or result, returning from a screen started after a swipe hides the
        // overlay so the row looks normal again.
        if(viewToAnimate != null){
            viewToAnimate.setVisibility(View.GONE);
        }
    }
    
    private View getSwipedView(int xCoordinate, int yCoordinate){
        // pointToPosition gives an adapter position, but getChildAt counts only visible children,
        // hence the subtraction; e.g. first visible 10 and touched row 12 give child 2. A point
        // over no row yields an invalid position and a null child, which swipeView ignores.
        position = getListView().pointToPosition(xCoordinate, yCoordinate);
        return  getListView().getChildAt(position - getListView().getFirstVisiblePosition());
    }
    
    /**
     * vId names the overlay inside the row and animId names the animation resource. This activity
     * is the animation listener, so onAnimationEnd fires when the animation finishes. The row must
     * contain a header_view.
     */
    private void swipeView(View view, int vId, int animId){
        if(view != null){
            viewToAnimate = view.findViewById(vId);
            SwipeAnimation animation = new SwipeAnimation(CallHistory.this, CallHistory.this, animId, 600);
            viewToAnimate.setVisibility(View.VISIBLE);
            int height = view.getHeight();
            View headerView = view.findViewById(AppVenderResource.id.header_view);
            // When the row's section header is showing, the overlay is pushed below it and
            // shortened; e.g. a 120-pixel row with a 40-pixel header gives a top margin of 40 and
            // a height of 80.
            if(headerView.getVisibility() == View.VISIBLE){
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(viewToAnimate.getLayoutParams());
                lp.setMargins(0, headerView.getHeight(), 0, 0);
                viewToAnimate.setLayoutParams(lp);
                height = height - headerView.getHeight();
            }
            
            // The height is set on the current layout params, which also covers rows without a
            // header, where the params were not replaced.
            viewToAnimate.getLayoutParams().height = height;
            viewToAnimate.setVisibility(View.VISIBLE);
            viewToAnimate.startAnimation(animation.getAnimation());
        }
    }
    
    
    /**
     * Left swipes start no animation; only right swipes do.
     */
    public void onSwipeLeft(int xCoordinate, int yCoordinate) {
    }
    
    public void onSwipeRight(int xCoordinate, int yCoordinate) {
        View view = getSwipedView(xCoordinate, yCoordinate);
        swipeView(view, AppVenderResource.id.swipe_to_call, AppVenderResource.anim.slide_right);
    }

    @Override
    public void onAnimationEnd(int animationId) {
        // Reads the swiped row's number and name at the saved position, then restores the cursor
        // before any screen is opened.
        final int prevPos = cursor.getPosition();
        cursor.moveToPosition(position);
        String number = cursor.getString(cursor.getColumnIndex("number"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        cursor.moveToPosition(prevPos);
        // The slide_left animation opens the chat window for the number. Any other id, including
        // the slide_right used by right swipes, opens the call prompt. Both use request code 1, so
        // onActivityResult hides the overlay on return.
        if(animationId == AppVenderResource.anim.slide_left){
            // The international prefix 00 becomes +, e.g. 0044123 gives +44123, before the message
            // id lookup.
            if(number.startsWith("00")) {
                number = "+" + number.substring(2);
            }
            int msgId;
            msgId = ServiceFactory.getInstance().getMessageContentService().getMessageIdByNumber(this, number);
            Intent in;
            in = new Intent(CallHistory.this, ChatWindow.class);
            in.putExtra("message_id", msgId);
            in.putExtra("seen", 1);
            in.putExtra("contact_name", name);
            in.putExtra("from_screen", "conversation");
            in.putExtra("contact_number", number);
            in.putExtra("chat_status", false);
            startActivityForResult(in, 1);    
        }else {
            Intent intent = new Intent(CallHistory.this, PromptOnCallActivity.class);
            intent.putExtra(Intent.EXTRA_PHONE_NUMBER, number);
            intent.putExtra("call_state", false);
            startActivityForResult(intent, 1);
        }
    }

    @Override
    public void onAnimationStart() {
    }
    
    /**
     * Registered on the call log URI and its descendants. Its onChange is delivered through
     * phoenixLogHanlder.
     */
    class PhoenixLogContentObserver extends ContentObserver {

        public PhoenixLogContentObserver(final Handler handler) {

            super(handler);
        }

        @Override
        public void onChange(final boolean selfChange) {

            // Reruns the same grouped, newest-first query as onCreate; the result replaces the
            // list through cursorOnQueryComplete.
            queryHandler.startQuery(1, null, CallLog.PhoenixCallLog.CONTENT_URI, CallLog.PhoenixCallLog.projection,
                    "1=1) GROUP BY (number",
                    null, "date desc");

        }
    }

}
