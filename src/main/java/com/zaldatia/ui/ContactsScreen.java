/*
 * Shows the device's contacts that have a phone number in a list, in one of three modes read from
 * the launching intent: a contact book, a standard picker, or a tell-a-friend picker. Until the
 * sync-performed preference is set, a sync placeholder is shown instead; the sync-completion
 * broadcast then swaps in the list. The first load runs through QueryHandler, while search, mode
 * switches and the filter menu re-query the content resolver and hand each new cursor to
 * ContactBookSeparatedListAdapter. When scrolling stops, the ids of the visible rows go to a small
 * thread pool that asks ContactsRateProcessor for rates, and rate responses redraw the list. In
 * contact-book mode a right swipe animates a row overlay, and the end of that animation opens a
 * call prompt or a chat; picker modes return the chosen number and name to the caller.
 */
package com.zaldatia.ui;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.Contacts;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.zaldatia.Zaldatia;
import com.zaldatia.data.beans.ContactType;
import com.zaldatia.handlers.QueryHandler;
import com.zaldatia.im.PresenceIMHandler;
import com.zaldatia.interfaces.OnQueryComplete;
import com.zaldatia.log.Logger;
import com.zaldatia.service.ContactsRateProcessor;
import com.zaldatia.service.ServiceFactory;
import com.zaldatia.swipe.AnimationStateListener;
import com.zaldatia.swipe.SwipeAnimation;
import com.zaldatia.swipe.SwipeGestureDetector;
import com.zaldatia.swipe.SwipeStateListener;
import com.zaldatia.syncadapter.ContactsManager;
import com.zaldatia.utils.AnalyticsUtils;
import com.zaldatia.utils.CallUtil;
import com.zaldatia.utils.NetworkUtils;
import com.zaldatia.utils.PhoenixPreference;
import com.zaldatia.widget.ContactBookSeparatedListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The activity is its own listener for list long-clicks, scrolling, swipes, animation end, rate
 * responses, query completion and menu selection, so these callbacks all share the fields below.
 */
public class ContactsScreen extends ListActivity implements OnItemLongClickListener, OnScrollListener , SwipeStateListener, AnimationStateListener, ContactsRateProcessor.RateResponse, OnQueryComplete, MainMenuPopover.MainMenuListener {
	
	/**
	 * Used as the log tag when the id of a clicked contact is logged.
	 */
	public static final String TAG = "ContactsFragment";
	public static final  String DISPLAY_NAME = Contacts.DISPLAY_NAME;
	/**
	 * Extra key used both to read the number returned by ContactPickerDetail and to write it into
	 * this activity's own result.
	 */
	public static final  String PHONE_NUMBER = "phone_number";
	/**
	 * Mode constants compared against type; onCreate falls back to TYPE_CONTACT_BOOK when the
	 * intent carries no mode extra.
	 */
	public final static int TYPE_CONTACT_BOOK=1;
	public final static int TYPE_CONTACT_PICKER_STANDARD=2;
	public static final int TYPE_CONTACT_PICKER_TELL_A_FRIEND=3;
	private boolean IgnoreSwipe=false;
	private GestureDetector gestureDetector;
	private ContactBookSeparatedListAdapter contactBookSeparatedListAdapter;
	private OnTouchListener gestureListener;
	/**
	 * Columns for every contacts query here; the bind value "0" for HAS_PHONE_NUMBER > ? keeps
	 * only contacts with at least one number.
	 */
	public static final String[] projection = { Contacts._ID,
													DISPLAY_NAME,
													Contacts.HAS_PHONE_NUMBER  };
	/**
	 * Set once in onCreate; decides which receivers are registered, whether swiping is wired,
	 * which header is shown and what a row click opens.
	 */
	private int type;
	private LinearLayout listContainer;
	RelativeLayout searchContainer;
	RelativeLayout actionItemContainer;
	private RelativeLayout syncContainer;
	private TextView echoName;
	private String where;
	private String[] params;
	/**
	 * The cursor most recently given to the adapter. Click, scroll-idle and animation-end code
	 * move it to list positions, so it must describe the same rows the adapter shows.
	 */
	private Cursor cursor;
	private EditText searchText;
	/**
	 * Shared by setContactsList, the search watcher, the filter menu and
	 * setSearchContainerVisibility; each query binds "0" to its trailing HAS_PHONE_NUMBER > ?.
	 */
	private String whereClause;
	private boolean edgeEnabled;
	private SharedPreferences sharedPreferences;
	private Zaldatia zaldatia;
	/**
	 * Together with firstVisibleItem, this marks the rows whose rates are fetched once scrolling
	 * goes idle; onScroll and cursorOnQueryComplete keep both up to date.
	 */
	private int visibleItemCount;
	private int firstVisibleItem;
	private String smsPackage; 
	private String contactName;
	/**
	 * The list position of the last swiped row, set by getSwipedView and read again in
	 * onAnimationEnd.
	 */
	private int position;
	/**
	 * The overlay inside the swiped row; it is shown for the animation and hidden again when an
	 * activity started with request code 1 returns.
	 */
	private View viewToAnimate;
	/**
	 * This field and the rate, package and number fields after it are copied from the swiped row's
	 * view tags in swipeView, then forwarded as extras in onAnimationEnd.
	 */
	private boolean isServiceFree;
	private String contactSmsRate;
	private String contactCallRate;
	private String rateCurrencySymbol;
	private ContactsRatesFetcher ratesFetcher;
	/**
	 * Caps the rate-fetch window at ten rows right after a query completes, before any onScroll
	 * callback has reported the real window.
	 */
	private final int LIMIT = 10;
	/**
	 * A true value for this preference means contacts were synced before, so the list is shown at
	 * once.
	 */
	private String syncPerformedKey;
	private String zaldatiaProfileMimeType;
	private String smsContactNumber = null;
	private String callContactNumber = null;
	/**
	 * The current filter: E_ALL_CONTACTS after setContactsList, then whatever the popover menu
	 * last selected.
	 */
	private ContactType e_ContactType;
	private QueryHandler queryHandler;

	/**
	 * Static, so every instance shares it; it is created on the first rate fetch with three worker
	 * threads.
	 */
	private static ExecutorService ratesFetchThreadPool;
	
	
	/**
	 * Registered in onCreate with three filters, one each for screen on, screen off and the app's
	 * network-state action.
	 */
	private BroadcastReceiver phoneStateChangedNotification = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reacts only while ZaldatiaMain.isChatTab is set. Screen off logs out of IM, and screen
			// on or a network change logs back in.
			if(ZaldatiaMain.isChatTab){
			Logger.i("here in new phoneStateChangedNotification ()--");
            // The action string decides the branch: screen off logs out, while screen on and the
            // network action both reconnect.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				PresenceIMHandler.getInstance().logOutIm();
            } else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON) || (intent.getAction().equals("com.zaldatia.ui.network.STATE_CHANGED"))) {
            connectIm();
            	
        }
	}
		}
	};	
	/**
	 * Redraws the rows when SIP registration or connectivity changes. It is registered only
	 * outside tell-a-friend mode, and onDestroy applies the same test before unregistering it.
	 */
	private BroadcastReceiver sipRegistrationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			contactBookSeparatedListAdapter.notifyDataSetChanged();
		}
	};
	/**
	 * Fires after a contacts sync, which replaces the sync placeholder with the list and loads it.
	 */
	private BroadcastReceiver syncCompletionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			setContactsList();
			setSearchContainerVisibility();
		}
	};
	private MainMenuPopover mainMenuPopover;

	/**
	 * Never logs in while in tell-a-friend mode, and only when the app service preference is on
	 * and a data plan is reported.
	 */
	private void connectIm() {
		if(type != TYPE_CONTACT_PICKER_TELL_A_FRIEND) {
			if(PhoenixPreference.isZaldatiaServiceOn(this) && NetworkUtils.isDataPlanAvailable()){
				PresenceIMHandler.getInstance().startLogin();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout must be set before the findViewById calls below, or they return null.
		setContentView(resource.whitelabel.vender.AppVenderResource.layout.contact_book);
		
		searchContainer = (RelativeLayout) findViewById(resource.whitelabel.vender.AppVenderResource.id.search_container);
		actionItemContainer = (RelativeLayout) findViewById(resource.whitelabel.vender.AppVenderResource.id.action_item_container);
		searchText = (EditText) findViewById(resource.whitelabel.vender.AppVenderResource.id.search_text);
		echoName = (TextView) findViewById(resource.whitelabel.vender.AppVenderResource.id.echo_name);
		listContainer = (LinearLayout) findViewById(resource.whitelabel.vender.AppVenderResource.id.list_container);
		syncContainer = (RelativeLayout) findViewById(resource.whitelabel.vender.AppVenderResource.id.sync_container);
		echoName.setText(getString(resource.whitelabel.vender.AppVenderResource.string.lbl_echo_call, getString(resource.whitelabel.vender.AppVenderResource.string.app_name)));
	
		Intent intent=getIntent();
		// The extra's key is a string resource; with no extra, the screen acts as a contact book.
		type=intent.getIntExtra(getString(resource.whitelabel.vender.AppVenderResource.string.contact_book_type_id),TYPE_CONTACT_BOOK);
		
		zaldatia = (Zaldatia) getApplicationContext();
		
		registerReceiver(phoneStateChangedNotification, new IntentFilter(
                Intent.ACTION_SCREEN_ON));

        registerReceiver(phoneStateChangedNotification, new IntentFilter(
                Intent.ACTION_SCREEN_OFF));
        
        registerReceiver(phoneStateChangedNotification, new IntentFilter(
        		"com.zaldatia.ui.network.STATE_CHANGED"));
        
		registerReceiver(syncCompletionReceiver, new IntentFilter("android.intent.action.SYNC_COMPLETION"));
		
		if (type != TYPE_CONTACT_PICKER_TELL_A_FRIEND) {
			registerReceiver(sipRegistrationReceiver, new IntentFilter("com.zaldatia.service.REGISTRATION_CHANGED"));
			registerReceiver(sipRegistrationReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}

		mainMenuPopover = new MainMenuPopover(this, resource.whitelabel.vender.AppVenderResource.layout.main_menu_popover, this);
		
		// Registers this activity with the shared rate processor so that rate results reach
		// onCallRateResponse.
		ContactsRateProcessor.getInstance().init(this);
		ContactsRateProcessor.getInstance().setRateResponse(this);

		// Only the contact book handles swipes: touches on the list go to a GestureDetector
		// wrapping SwipeGestureDetector, which calls back onSwipeRight or onSwipeLeft.
		if (this.type == TYPE_CONTACT_BOOK) {
			SwipeGestureDetector mSwipeGestureDetector = new SwipeGestureDetector(this);
			gestureDetector = new GestureDetector(mSwipeGestureDetector);

			gestureListener = new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return gestureDetector.onTouchEvent(event);
				}
			};
			getListView().setOnTouchListener(gestureListener);
		}
		try {
			// parseBoolean yields true only for "true" in any case. Any exception from the lookup
			// is swallowed, leaving edgeEnabled at false.
			this.edgeEnabled=Boolean.parseBoolean(getString(resource.whitelabel.vender.AppVenderResource.string.should_enable_calling_on_edge));
		} catch (Exception e) {
		}

		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		zaldatiaProfileMimeType = getResources().getString(resource.whitelabel.vender.AppVenderResource.string.zaldatia_profile_mime_type);
		syncPerformedKey = getString(resource.whitelabel.vender.AppVenderResource.string.sync_performed_pref_key);
		
		// The adapter starts without a cursor; rows appear once a query hands one over.
		contactBookSeparatedListAdapter = new ContactBookSeparatedListAdapter(this, null, type, edgeEnabled);
		setListAdapter(contactBookSeparatedListAdapter);
		
		// Without a recorded sync, the list stays hidden until syncCompletionReceiver fires.
		if(sharedPreferences.getBoolean(syncPerformedKey, false)){
			setContactsList();
			setSearchContainerVisibility();
		} else{
			listContainer.setVisibility(View.GONE);
			syncContainer.setVisibility(View.VISIBLE);
		}
		searchText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The trailing % makes LIKE match names that start with the typed text, so "An"
				// becomes "An%". Empty text gives just "%", of length 1, which takes the
				// unfiltered branch.
				String  str = searchText.getText().toString()+"%";
				// The id set is rebuilt on every keystroke, from either all contact ids or the ids
				// returned by getNonZaldatiaContactsId, depending on the current filter.
				if(e_ContactType == ContactType.E_ALL_CONTACTS)
					whereClause = Contacts._ID + " in (" +ContactsManager.getContactIds(getApplicationContext())+") AND " + Contacts.HAS_PHONE_NUMBER +">?";
				else
					whereClause = Contacts._ID + " in (" +ContactsManager.getNonZaldatiaContactsId(getApplicationContext().getContentResolver(), zaldatiaProfileMimeType) + ") AND " + Contacts.HAS_PHONE_NUMBER +">?";
				if(str.length()>1){
				 // Two bind values: "0" for the phone-number test and the pattern for the name
				 // match. Results are sorted case-insensitively via UPPER.
				 cursor = getContentResolver().query(Contacts.CONTENT_URI, projection,  
						 																	whereClause +
						 																	" AND display_name" + " like ? ", 
																							 new String[]{"0",str},
																							 "UPPER("+DISPLAY_NAME+")" +" asc");
				}else{
				  cursor = getContentResolver().query(Contacts.CONTENT_URI, projection,
						 																	whereClause,
						 																	new String[]{"0"}, 
						 																	"UPPER("+DISPLAY_NAME+")" +" asc");
				}
				 contactBookSeparatedListAdapter.changeCursor(cursor);
			}
		});
		
		// Scroll callbacks drive both image loading and rate fetching.
		getListView().setOnScrollListener(this);
				
	}
	
	@Override
	public void onResume() {
		super.onResume();
			// Reconnects IM on every resume if the session has dropped.
			if (!PresenceIMHandler.getInstance().isImLoggedIn()){
				connectIm();
			}
	
		if (syncContainer.getVisibility() == View.GONE) {
			sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		}
		// Locks the cache object itself while clearing it, so rows reload their pictures after the
		// screen returns.
		if (contactBookSeparatedListAdapter.mBitmapCache != null)
			synchronized (contactBookSeparatedListAdapter.mBitmapCache) {
				contactBookSeparatedListAdapter.mBitmapCache.clear();
			}
		// Runs on every resume, so a change to the echo-call preference takes effect on return.
		HandleEchoCall();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Logger.i("here in contact list fragment--"+position);
		// The list position is used directly as a cursor position.
		cursor.moveToPosition(position);
		Log.v(TAG, cursor.getString(cursor.getColumnIndex(Contacts._ID)));
		String name=cursor.getString(cursor.getColumnIndex(DISPLAY_NAME));
		// CONTACT_TYPE is 1 under the all-contacts filter and 2 under any other filter.
		int contact_type = 2;
		if(e_ContactType == ContactType.E_ALL_CONTACTS)
			contact_type = 1;
		// The contact book opens the contact card. Pickers open ContactPickerDetail with request
		// code 2, whose result onActivityResult turns into this activity's result.
		if(type==TYPE_CONTACT_BOOK){

			startActivity(new Intent(v.getContext(), ContactCard.class)
			.putExtra("CONTACT_ID",cursor.getString(cursor.getColumnIndex(Contacts._ID)))
			.putExtra("CONTACT_NAME",name)
			.putExtra("CONTACT_TYPE",contact_type));
			Logger.i("here in contact list fragment--"+position);
			
		}else
		{
			// Saved so onActivityResult can return the name along with the picked number.
			contactName=cursor.getString(cursor.getColumnIndex(DISPLAY_NAME));
			startActivityForResult(new Intent(v.getContext(), ContactPickerDetail.class).putExtra("CONTACT_ID",cursor.getString(cursor.getColumnIndex(Contacts._ID))).putExtra(getString(resource.whitelabel.vender.AppVenderResource.string.contact_book_type_id), type),2);
		}
	}
	
	/**
	 * Shows the list, resets the filter to all contacts, and starts an asynchronous query with
	 * token 1; the cursor arrives in cursorOnQueryComplete. queryHandler is created only here, and
	 * mainMenuItemSelected reuses it.
	 */
	private void setContactsList() {
		e_ContactType = ContactType.E_ALL_CONTACTS;
		listContainer.setVisibility(View.VISIBLE);
		syncContainer.setVisibility(View.GONE);
		queryHandler = new QueryHandler(this, this, true);
		// Every mode ends up with the same clause: contacts with a phone number.
		if (type == TYPE_CONTACT_PICKER_STANDARD || type == TYPE_CONTACT_BOOK) {
			whereClause = Contacts.HAS_PHONE_NUMBER + ">?";
		}
		else {
			whereClause = Contacts.HAS_PHONE_NUMBER + ">?";
		}
		queryHandler.startQuery(1, null,Contacts.CONTENT_URI, projection, whereClause, new String[]{"0"}, "UPPER("+DISPLAY_NAME+")" +" asc");
	}

	/**
	 * Builds the routing decision and call type for the echo-test number. CallSplashScreen starts
	 * only when the user is logged in and the service is on; otherwise the click does nothing.
	 */
	private void onEchoCallClicked() {
		CallUtil mCallUtil = new CallUtil(zaldatia,
				getString(resource.whitelabel.vender.AppVenderResource.string.echo_call_num));
		CallUtil.RoutingDecision mVopiumroutingDecision = mCallUtil
				.shouldZaldatiaRout();
		// The decision is marked routable before calculateCallType runs, so the call type is
		// computed for a routed call.
		mVopiumroutingDecision.setRoutable(true);
		int mCallType = mCallUtil.calculateCallType(zaldatia, getString(resource.whitelabel.vender.AppVenderResource.string.echo_call_num),
				true,
				mVopiumroutingDecision != null ? mVopiumroutingDecision
						.isRoutable() : false);
		if(PhoenixPreference.isLoggedIn(this) && PhoenixPreference.isZaldatiaServiceOn(this)) {
			Intent intent = new Intent();
			intent.setClass(ContactsScreen.this, CallSplashScreen.class);
			intent.putExtra(Intent.EXTRA_PHONE_NUMBER, getString(resource.whitelabel.vender.AppVenderResource.string.echo_call_num));
			intent.putExtra("should_zaldatia_routing_decision", mVopiumroutingDecision);
			intent.putExtra("call_type", mCallType);
			// Passes on the call_state flag from this activity's own intent, defaulting to false.
			intent.putExtra("call_state", getIntent().getBooleanExtra("call_state", false));
			AnalyticsUtils.getInstance(zaldatia).trackEvent("VMCall",
					"Routed", "AutoDecision", 0);

			startActivity(intent);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters to match onCreate: the sip receiver only outside tell-a-friend mode, and the
		// IM logout only for the standard picker.
		unregisterReceiver(phoneStateChangedNotification);
		unregisterReceiver(syncCompletionReceiver);
		if(cursor != null)
			cursor.close();
		if (type != TYPE_CONTACT_PICKER_TELL_A_FRIEND)
			unregisterReceiver(sipRegistrationReceiver);
		if(type == TYPE_CONTACT_PICKER_STANDARD){
			if(PresenceIMHandler.getInstance().isImLoggedIn()){
				PresenceIMHandler.getInstance().logOutIm();
			}
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,long id) {
		// Returns true for every mode.
		if(type!=TYPE_CONTACT_PICKER_STANDARD)
			return true;
			else
		return true;
	}
	
	/**
	 * Pickers show the search box and hide the action bar and back icon, while the contact book
	 * does the reverse. The list is then re-queried with the current whereClause.
	 */
	public void setSearchContainerVisibility() {
		if(type == TYPE_CONTACT_PICKER_STANDARD || type == TYPE_CONTACT_PICKER_TELL_A_FRIEND) {
			searchContainer.setVisibility(View.VISIBLE);
			actionItemContainer.setVisibility(View.GONE);
			ImageView iv_back = (ImageView) findViewById(resource.whitelabel.vender.AppVenderResource.id.back_icon);
			iv_back.setVisibility(View.GONE);
		}else if(type == TYPE_CONTACT_BOOK) {
			searchContainer.setVisibility(View.GONE);
			actionItemContainer.setVisibility(View.VISIBLE);
		}
		// When search is hidden, the leftover text and the soft keyboard are cleared.
		if(searchContainer.getVisibility() == View.GONE) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			searchText.getText().clear();
			imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
		}
		// A blocking query on the current clause; its one bind value fills the HAS_PHONE_NUMBER >
		// ? that every whereClause ends with.
		cursor = getContentResolver().query(Contacts.CONTENT_URI, projection, whereClause, new String[] { "0" }, "UPPER("+DISPLAY_NAME+")" + " asc"); 
		contactBookSeparatedListAdapter.changeCursor(cursor);
	}
	
	@Override
	public void cursorOnQueryComplete(Cursor cursor) {
		// Stores the cursor, passes the filter to the adapter, and treats the first min(count, 10)
		// rows as visible. With 4 contacts the window is 4 rows; with 25 it is 10; with none, no
		// rate fetch starts.
		this.cursor = cursor;
		contactBookSeparatedListAdapter.changeCursor(cursor, e_ContactType);
		firstVisibleItem = 0;
		visibleItemCount = cursor.getCount() < LIMIT ? cursor.getCount() : LIMIT;
		if (visibleItemCount > 0) {
			// Simulates an idle list with a null view so rates for the first rows are fetched
			// without any scrolling.
			onScrollStateChanged(null, SCROLL_STATE_IDLE);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.firstVisibleItem = firstVisibleItem;
		this.visibleItemCount = visibleItemCount;
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The adapter keeps the scroll state; onCallRateResponse reads it.
		contactBookSeparatedListAdapter.mScrollState  = scrollState;
		// During a fling, pending image loads are dropped. Any other state asks the adapter to
		// load pictures still missing from view.
		if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
			contactBookSeparatedListAdapter.clearImageFetching();
		} else {
			contactBookSeparatedListAdapter.processMissingImageItems(view);
			if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
				// Collect the ids of the visible contacts and fetch their rates
				List<String> contacts = new ArrayList<String>();
				// The cursor's position is saved and restored so the id scan leaves it where other
				// code put it.
				int oldPosition = cursor.getPosition();
				// Collects the ids at positions firstVisibleItem through firstVisibleItem +
				// visibleItemCount - 1. For example, first = 5 and count = 10 reads positions 5 to
				// 14, which is ten ids.
				for (int i = firstVisibleItem; i < (visibleItemCount + firstVisibleItem); i++) {
					cursor.moveToPosition(i);
					contacts.add(cursor.getString(cursor.getColumnIndex(Contacts._ID)));
				}
				cursor.moveToPosition(oldPosition);
				fetchContactsRates(contacts);
				// Redraws immediately if idle, while the fetch started above runs on its own in
				// the pool.
				onCallRateResponse();
			}
		}
	}

	/**
	 * Each call wraps the id list in a new Runnable; the pool runs up to three at a time.
	 * ratesFetcher holds only the latest one.
	 */
	private void fetchContactsRates(List<String> contacts) {
		ratesFetcher = new ContactsRatesFetcher(contacts);
		if (ratesFetchThreadPool == null) {
			ratesFetchThreadPool = Executors.newFixedThreadPool(3);
		}
		ratesFetchThreadPool.execute(ratesFetcher);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 1 is the chat or call prompt started after a swipe; on return, for any result, the
		// overlay is hidden. Code 2 is the picker detail, and only RESULT_OK produces a result.
		if (requestCode == 1) {
			if (viewToAnimate != null)
				viewToAnimate.setVisibility(View.GONE);
		} else if (requestCode == 2 && resultCode == RESULT_OK) {
			Bundle bundle = new Bundle();
			bundle.putString(PHONE_NUMBER, data.getExtras().getString(PHONE_NUMBER));
			bundle.putString(DISPLAY_NAME, contactName);
			Intent mIntent = new Intent();
			mIntent.putExtras(bundle);
			// When hosted inside a parent activity, the result is set on the parent so its caller
			// receives it; either way this screen finishes.
			if (getParent() == null) {
				setResult(RESULT_OK, mIntent);
			}
			else{
			getParent().setResult(RESULT_OK, mIntent);
			}
			finish();
		}
	}
	
	/**
	 * pointToPosition gives an adapter position; subtracting the first visible position gives the
	 * child index. With the first visible row at 20 and position 23, child 3 is returned. With no
	 * row under the point, the index is negative, getChildAt returns null, and swipeView does
	 * nothing.
	 */
	private View getSwipedView(int x, int y) {
		position =  getListView().pointToPosition(x, y);
		return getListView().getChildAt(position - getListView().getFirstVisiblePosition());
	}

	/**
	 * Reads the free flag, rates, currency, SMS package and both numbers from the row's tags, then
	 * shows and animates the overlay with the id vId. This activity listens for both the swipe and
	 * the animation callbacks.
	 */
	private void swipeView(View view, int vId, int animId) {
		if (view != null) {
			viewToAnimate = view.findViewById(vId);
			isServiceFree = (Boolean) view.getTag(resource.whitelabel.vender.AppVenderResource.string.is_free_service);
			contactSmsRate = (String) view.getTag(resource.whitelabel.vender.AppVenderResource.string.service_contact_sms_rate);
			contactCallRate = (String) view.getTag(resource.whitelabel.vender.AppVenderResource.string.service_contact_call_rate);
			rateCurrencySymbol = (String) view.getTag(resource.whitelabel.vender.AppVenderResource.string.service_rate_currency_symbol);
			smsPackage = (String) view.getTag(resource.whitelabel.vender.AppVenderResource.string.service_contact_sms_package);
			smsContactNumber = (String) view.getTag(resource.whitelabel.vender.AppVenderResource.string.sms_phone_number);
			callContactNumber = (String) view.getTag(resource.whitelabel.vender.AppVenderResource.string.call_phone_number);
			
			SwipeAnimation swipeAnimation = new SwipeAnimation(this, this, animId, 600);
			viewToAnimate.setVisibility(View.VISIBLE);
		
			// When the row shows a section header, the overlay gets a top margin equal to the
			// header's height. A 40-pixel header gives a 40-pixel margin, so the overlay covers
			// only the contact part.
			View v = view.findViewById(resource.whitelabel.vender.AppVenderResource.id.header_view);
			if (v.getVisibility() == View.VISIBLE) {
				LayoutParams params = new LayoutParams(viewToAnimate.getLayoutParams());
				params.setMargins(0, v.getHeight(), 0, 0);
				viewToAnimate.setLayoutParams(params);
			}
			viewToAnimate.startAnimation(swipeAnimation.getAnimation());
		}
	}
	
	@Override
	public void onSwipeLeft(int x, int y) {
	}

	@Override
	public void onSwipeRight(int x, int y) {
		// A right swipe shows the swipe_to_call overlay with the slide_right animation.
		swipeView(getSwipedView(x, y), resource.whitelabel.vender.AppVenderResource.id.swipe_to_call, resource.whitelabel.vender.AppVenderResource.anim.slide_right);
	}

	@Override
	public void onAnimationEnd(int animationId) {
		// Moves the cursor back to the swiped row to read the name passed to the next screen.
		cursor.moveToPosition(position);
		String name = cursor.getString(cursor.getColumnIndex(DISPLAY_NAME));
		// slide_left opens a chat; any other animation id opens the call prompt. Both use request
		// code 1, which hides the overlay on return.
		if (animationId == resource.whitelabel.vender.AppVenderResource.anim.slide_left) {
			// A leading "00" becomes "+", so "0044123" turns into "+44123" before the message
			// lookup.
			if (smsContactNumber.startsWith("00")) {
				smsContactNumber = "+" + smsContactNumber.substring(2);
			}
			// Looks up the existing message id for this number, so the chat opens on that
			// conversation.
			int messageId = ServiceFactory.getInstance().getMessageContentService().getMessageIdByNumber(this, smsContactNumber);

			Intent chatIntent = new Intent(this, ChatWindow.class);
			chatIntent.putExtra("message_id", messageId);
			chatIntent.putExtra("seen", 1);
			chatIntent.putExtra("contact_name", name);
			chatIntent.putExtra("from_screen", "conversation");
			chatIntent.putExtra("contact_number", smsContactNumber);
			chatIntent.putExtra("chat_status", isServiceFree);
			chatIntent.putExtra("sms_rate", contactSmsRate);
			chatIntent.putExtra("currency_symbol", rateCurrencySymbol);
			chatIntent.putExtra("sms_package", smsPackage);
			startActivityForResult(chatIntent, 1);
		} else {
		Intent intent = new Intent(this, PromptOnCallActivity.class);
		intent.putExtra(Intent.EXTRA_PHONE_NUMBER, callContactNumber);
		intent.putExtra("call_state", isServiceFree);
		intent.putExtra("call_rate", contactCallRate);
		intent.putExtra("currency_symbol", rateCurrencySymbol);
		startActivityForResult(intent, 1);
		}
	}

	@Override
	public void onAnimationStart() {
		
	}

	/**
	 * Redraws only while the list is idle, so rate results do not rebind rows during a scroll or
	 * fling.
	 */
	@Override
	public void onCallRateResponse() {
		if (contactBookSeparatedListAdapter.mScrollState == OnScrollListener.SCROLL_STATE_IDLE) 
			contactBookSeparatedListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Runs on a pool thread, so processRates works off the main thread for one window of contact
	 * ids.
	 */
	private class ContactsRatesFetcher implements Runnable {
		List<String> contacts;
		public ContactsRatesFetcher(List<String> contacts) {
			this.contacts = contacts;
		}
		@Override
		public void run() {
			ContactsRateProcessor.getInstance().processRates(contacts);
		}
	}

	/**
	 * No-op handler with the signature android:onClick needs.
	 */
	public void doNothingWhenClick(View view) {
		
	}
	
	/**
	 * Undoes onSearchClicked. Clearing the text re-runs the search watcher, which restores the
	 * unfiltered list for the current filter.
	 */
	public void onBackClicked(View view) {
		actionItemContainer.setVisibility(View.VISIBLE);
		searchContainer.setVisibility(View.GONE);
		searchText.getText().clear();
		hideSoftKeyboard(searchText);
	}
	
	public void hideSoftKeyboard(View view) {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
	public void onSearchClicked(View view) {
		actionItemContainer.setVisibility(View.GONE);
		searchContainer.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Opens the system's new-contact screen with request code 3, which onActivityResult does not
	 * handle.
	 */
	public void onAddClicked(View view) {
		Intent i = new Intent(Intent.ACTION_INSERT);
		i.setType(Contacts.CONTENT_TYPE);
		startActivityForResult(i, 3);
	}
	
	/**
	 * Shows the filter popover anchored to the tapped view.
	 */
	public void onAllClicked(View view) {
		mainMenuPopover.show(view);		
	}
	
	@Override
	public boolean shouldAddMenuItem(ContactType itemId) {
		switch (itemId) {
		case E_ALL_CONTACTS:
		case E_APP_CONTACTS:
		default:
			return true;
		}
	}
	
	@Override
	public void mainMenuItemSelected(ContactType item, Intent customIntent) {
		// Re-queries only when the filter actually changes, reusing the queryHandler that
		// setContactsList created. e_ContactType is updated before the asynchronous result reaches
		// cursorOnQueryComplete, so the adapter gets the new filter.
		if(e_ContactType != item) {
			switch (item) {
			case E_ALL_CONTACTS:
				whereClause = Contacts._ID + " in (" +ContactsManager.getContactIds(this)+") AND " + Contacts.HAS_PHONE_NUMBER +">?";
				break;
			case E_APP_CONTACTS:
				whereClause = Contacts._ID + " in (" +ContactsManager.getNonZaldatiaContactsId(this.getContentResolver(), zaldatiaProfileMimeType) + ") AND " + Contacts.HAS_PHONE_NUMBER +">?";
				break;
			default:
				break;
			}
			queryHandler.startQuery(1, null,Contacts.CONTENT_URI, projection, whereClause,  new String[]{"0"}, "UPPER("+DISPLAY_NAME+")" +" asc");
		}
		e_ContactType = item;
	}
	
	/**
	 * Shows the echo-test entry unless its preference, which defaults to true, is false; tapping
	 * it runs onEchoCallClicked.
	 */
	private void HandleEchoCall () {
		TextView tv_echo_call = (TextView) findViewById(resource.whitelabel.vender.AppVenderResource.id.echo_call);
		if(sharedPreferences.getBoolean(getString(resource.whitelabel.vender.AppVenderResource.string.echo_test_call_key_pref), true)) {
			tv_echo_call.setText(getString(resource.whitelabel.vender.AppVenderResource.string.lbl_echo_call, 
					getString(resource.whitelabel.vender.AppVenderResource.string.app_name)));
			tv_echo_call.setVisibility(View.VISIBLE);
			tv_echo_call.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onEchoCallClicked();
				}
			});
		} else {
			tv_echo_call.setVisibility(View.GONE);
		}
	}
	
}
