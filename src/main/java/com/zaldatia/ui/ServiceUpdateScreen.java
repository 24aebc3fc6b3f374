/*
 * Lists service messages from the message-history provider, rows matching "type = 2" and newest
 * first. QueryHandler runs the query asynchronously and hands the cursor back through
 * cursorOnQueryComplete, which swaps it into the adapter. onMessageReceived reruns the same query.
 * Message-info rows get seen set to true and unread_count set to 0 at two points: on resume for
 * the row returned for the app name, and when the screen finishes for the row whose id came in the
 * extras.
 */
package com.zaldatia.ui;

import android.app.ListActivity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldatia.handlers.QueryHandler;
import com.zaldatia.interfaces.OnQueryComplete;
import com.zaldatia.listeners.MessageStateListner;
import com.zaldatia.observer.PhoenixMessageObserver;
import com.zaldatia.providers.MessageHistory;
import com.zaldatia.providers.MessageInfo;
import com.zaldatia.service.ServiceFactory;
import com.zaldatia.service.interfaces.IMessageContentService;
import com.zaldatia.utils.Resource;
import com.zaldatia.widget.ServiceMessageAdapter;

import resource.whitelabel.vender.AppVenderResource;

public class ServiceUpdateScreen extends ListActivity implements OnQueryComplete, MessageStateListner  {

	private int message_id;
	public static final String EXTRA_SERVICE_MESSAGE_ID = "extra_service_message_id";
	private QueryHandler queryHandler;
	private PhoenixMessageObserver phoenixMessageObserver;
	/**
	 * The latest cursor delivered by the query, kept so onDestroy can close it.
	 */
	private Cursor cursor;
	private ServiceMessageAdapter serviceMessageAdapter;
	private LinearLayout header;
	
	private Handler messageHandler = new Handler() {

		public void handleMessage(Message msg) {
			
		}		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(AppVenderResource.layout.service_messages);
		header = (LinearLayout)findViewById(AppVenderResource.id.service_headerasd);
		((TextView)findViewById(AppVenderResource.id.service_update_txt)).bringToFront();
		Resource.setComponentBackground(this, header, 2);
		
		
		queryHandler = new QueryHandler(this, this, true);		
		// The adapter starts with no cursor, so the list is empty until the first query completes.
		serviceMessageAdapter = new ServiceMessageAdapter(this, null);
		setListAdapter(serviceMessageAdapter);
		phoenixMessageObserver = new PhoenixMessageObserver(this,messageHandler);
		// Passing true also reports changes to URIs below the message-info URI. This is undone in
		// onDestroy.
		getContentResolver().registerContentObserver(MessageInfo.PhoenixMessageInfo.CONTENT_URI, true, phoenixMessageObserver);
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			 // Bundle.getInt returns 0 when the key is missing, so message_id stays 0 unless the
			 // launcher supplied "message_id".
			 message_id = bundle.getInt("message_id");	

		}		
		queryHandler.startQuery(3, null, MessageHistory.PhoenixMessageHistory.CONTENT_URI, MessageHistory.PhoenixMessageHistory.detailsProjection,
				"type = 2", null, "date_created desc");
				
				
	}
	
	
	
	
	@Override
	protected void onResume() {
		// Marks the first message-info row returned for the app-name string as seen with no unread
		// messages, then closes the cursor whether or not it had a row.
		IMessageContentService mContentService = ServiceFactory.getInstance().getMessageContentService();
		Cursor mdailyMessageCursor = mContentService.getMessageInfo(this,getString(AppVenderResource.string.app_name));
		ContentValues values = new ContentValues();
		if(mdailyMessageCursor!=null && mdailyMessageCursor.moveToFirst()){
			values.put("seen",true);
			values.put("unread_count",0);
			int messgeId = mdailyMessageCursor.getInt(mdailyMessageCursor.getColumnIndex("_id"));
			ServiceFactory.getInstance().getMessageContentService().updateMessageInfo(this,values, messgeId);
		}
		if(mdailyMessageCursor!=null){
			mdailyMessageCursor.close();
		}
	
		super.onResume();
	}




	@Override
	public void cursorOnQueryComplete(Cursor cursor) {
		// The reference is kept so onDestroy can close the cursor.
		this.cursor = cursor;
		serviceMessageAdapter.changeCursor(cursor);		
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The update runs only when the activity is finishing, not on an ordinary pause, and it
		// goes through QueryHandler asynchronously. For example, message_id 7 gives the selection
		// "_id=7".
		if(isFinishing() && queryHandler != null) {			 
   		  ContentValues contentValues = new ContentValues();
   		  contentValues.put("unread_count", 0);						
   		  contentValues.put("seen", true);
   		  queryHandler.startUpdate(5, null, MessageInfo.PhoenixMessageInfo.CONTENT_URI, contentValues, "_id="+message_id, null);
   	  }
	}



	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Paired with the registration in onCreate so that the observer gets no notifications
		// after the screen is gone.
		getContentResolver().unregisterContentObserver(phoenixMessageObserver);
		if(cursor!=null){
			cursor.close();
		}
		
	}
	@Override
	public void onMessageReceived() {
		// Reruns the onCreate query with the same token, selection and order, and its result
		// replaces the list's cursor.
		queryHandler.startQuery(3, null, MessageHistory.PhoenixMessageHistory.CONTENT_URI, MessageHistory.PhoenixMessageHistory.detailsProjection,
				"type = 2", null, "date_created desc");
	}	
}
