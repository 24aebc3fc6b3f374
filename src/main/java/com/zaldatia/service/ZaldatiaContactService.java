/*
 * Runs contact sync jobs on the IntentService worker thread, picking one of three by the intent's
 * action: insert contacts into the device account, post the phone's numbers to the server, or
 * apply a delta sync. onHandleIntent builds one ongoing notification with a custom progress
 * layout. It stores that notification and the NotificationManager in fields that every helper
 * updates under id 103, so each update replaces the last. postContacts feeds the server's reply
 * into insertContacts, which writes contacts, requests a system sync, sets preference flags and
 * broadcasts SYNC_COMPLETION. When the job returns, the notification turns dismissable and shows
 * the completed text.
 */
package com.zaldatia.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.widget.RemoteViews;

import com.zaldatia.http.PhoenixHttpApi;
import com.zaldatia.log.Logger;
import com.zaldatia.observer.ContactsObserver;
import com.zaldatia.syncadapter.ContactsManager;
import com.zaldatia.syncadapter.ContactsManager.InsertionProgressListener;
import com.zaldatia.template.VMUtilsImp;
import com.zaldatia.ui.ZaldatiaMain;
import com.zaldatia.utils.PhoenixUtil;
import com.zaldatia.utils.SystemServicesUtil;

import java.io.IOException;
import java.net.ConnectException;
import java.util.Map;

import resource.whitelabel.vender.AppVenderResource;

public class ZaldatiaContactService extends IntentService {
	
	public static final String ACTION_INSERT_ZALDATIA_CONTACTS = "inserZaldatiaContacts";
	public static final String ACTION_POST_CONTACTS = "postContacts";
	public static final String ACTION_SYNC_CONTACTS_DELTA = "syncContactsDelta";
	
	/**
	 * Raised at the start of each run and lowered once the chosen job returns, so other code can
	 * see whether a sync is under way.
	 */
	public static boolean isBusy;
	
	/**
	 * Set at the start of each onHandleIntent and read by every helper, so the helpers may run
	 * only after it.
	 */
	NotificationManager notificationManager;
	Notification syncStatusNotification;
	
	public ZaldatiaContactService(){
		super("Contacts Service");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		isBusy = true;
		
		SystemServicesUtil systemServicesUtil = SystemServicesUtil.getInstance();
		notificationManager = systemServicesUtil.getNotificationManager();
				
		int icon = AppVenderResource.drawable.contacts_sync_notification;
        String tickerText = getResources().getString(AppVenderResource.string.start_contacts_sync);
        long when = System.currentTimeMillis();
        
        syncStatusNotification = new Notification(icon, tickerText, when);
        
        Intent notificationIntent = new Intent(this, ZaldatiaMain.class);
        // The request code comes from the current time, and FLAG_CANCEL_CURRENT replaces any
        // earlier PendingIntent, so each run gets a fresh intent to ZaldatiaMain.
        PendingIntent mainIntent = PendingIntent.getActivity(this, (int)System.currentTimeMillis(), notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        
        syncStatusNotification.contentIntent = mainIntent;
        
        // Ongoing keeps the notification from being swiped away while the job runs; auto-cancel is
        // added only after the job.
        syncStatusNotification.flags |= Notification.FLAG_ONGOING_EVENT;
        
        // The custom layout holds the status text and progress bar that the helpers and progress
        // listeners update.
        syncStatusNotification.contentView = new RemoteViews(getApplicationContext().getPackageName(), AppVenderResource.layout.sync_progress);
                		
		// The action must be non-null; the comparison ignores case, and an action matching none of
		// the three runs no job but still posts the completed notification.
		if(intent.getAction().equalsIgnoreCase(ACTION_INSERT_ZALDATIA_CONTACTS)){
			// Passes null for users, whereas postContacts passes the map from the server reply.
			insertContacts(null);
			
		}else if(intent.getAction().equalsIgnoreCase(ACTION_POST_CONTACTS)){
			postContacts();
			
		}else if(intent.getAction().equalsIgnoreCase(ACTION_SYNC_CONTACTS_DELTA)){
			syncContactsDelta();
		}
		
		isBusy = false;
		
		// Auto-cancel makes a tap on the finished notification dismiss it.
		syncStatusNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		syncStatusNotification.setLatestEventInfo(this, getResources().getString(AppVenderResource.string.contacts_sync_cmpltd), getResources().getString(AppVenderResource.string.contacts_sync_cmpltd), mainIntent);
        
		// Uses the same id as every progress update, so this replaces the progress notification
		// instead of adding a second one.
		notificationManager.notify(103, syncStatusNotification);
	}
	
	/**
	 * Uses only the first account of the configured type and hands users straight to
	 * ContactsManager.syncContacts; with no such account it only posts the configuring text,
	 * setting no preferences and sending no broadcast.
	 */
	private void insertContacts(Map<String, String> users){
		AccountManager accountManager = AccountManager.get(this);
		Account[] accounts = accountManager.getAccountsByType(getResources().getString(AppVenderResource.string.zaldatia_account_type));
		
		syncStatusNotification.contentView.setTextViewText(AppVenderResource.id.sync_status_text, getString(AppVenderResource.string.lbl_configuring_contacts, getString(AppVenderResource.string.app_name)));
		
		notificationManager.notify(103, syncStatusNotification);
		
		if(accounts.length > 0){
			InsertionProgressListener insertionProgressListener = new InsertionProgressListener(){

				@Override
				public void onProgress(int totalCount, int currentCount) {
					// Determinate mode shows the real fraction, e.g. totalCount 200 and
					// currentCount 50 draw the bar a quarter full.
					syncStatusNotification.contentView.setProgressBar(AppVenderResource.id.sync_status_progress, totalCount, currentCount, false);
					notificationManager.notify(103, syncStatusNotification);
				}
			};
			
			
			Logger.d("start: inserting zaldatia contacts");
			
			long startTime = System.currentTimeMillis();
			
			ContactsManager.syncContacts(this, accounts[0], insertionProgressListener, users);
    	  
    		// Asks the system to sync the same account for the contacts authority once the local
    		// insert has finished.
    		ContentResolver.requestSync(accounts[0], ContactsContract.AUTHORITY, new Bundle());
    		
    		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    		// commit writes synchronously, so the flag is stored before the rate update and the
    		// broadcast.
    		sharedPreferences.edit().putBoolean(getString(AppVenderResource.string.sync_performed_pref_key), true).commit();
    		ContactsRateProcessor contactsRateProcessor = ContactsRateProcessor.getInstance();
    		contactsRateProcessor.updateRate();
    		
    		SharedPreferences.Editor settingsEditor = sharedPreferences.edit();
			settingsEditor.putBoolean("contacts_configured", true);
			settingsEditor.commit();


    		// Sent only after the insert and the preference writes have finished.
    		sendBroadcast(new Intent("android.intent.action.SYNC_COMPLETION"));
    		
    		Logger.d("End: inserting zaldatia raw contacts");
    		
    		long endTime = System.currentTimeMillis();
    		
    		// Integer division of elapsed milliseconds, so 2999 ms logs 2.
    		Logger.d("time to insert contacts: " + ((endTime-startTime)/1000));
		}
	}
	
	/**
	 * Same account lookup and progress wiring as insertContacts, but calls
	 * ContactsManager.syncDelta and sets no preferences or sync request.
	 */
	private void syncContactsDelta(){
		AccountManager accountManager = AccountManager.get(this);
		Account[] accounts = accountManager.getAccountsByType(getResources().getString(AppVenderResource.string.zaldatia_account_type));
		
		syncStatusNotification.contentView.setTextViewText(AppVenderResource.id.sync_status_text, getString(AppVenderResource.string.lbl_configuring_contacts, getString(AppVenderResource.string.app_name)));
		
		notificationManager.notify(103, syncStatusNotification);
		
		if(accounts.length > 0){
			InsertionProgressListener insertionProgressListener = new InsertionProgressListener(){

				@Override
				public void onProgress(int totalCount, int currentCount) {
					syncStatusNotification.contentView.setProgressBar(AppVenderResource.id.sync_status_progress, totalCount, currentCount, false);
					notificationManager.notify(103, syncStatusNotification);
				}
			};
			ContactsManager.syncDelta(this, accounts[0], insertionProgressListener);
			sendBroadcast(new Intent("android.intent.action.SYNC_COMPLETION"));
		}
	}
	
	/**
	 * Posts the stored credentials and the numbers from ContactsManager to the contact-post URL.
	 * If VMUtilsImp accepts the reply, it hands the returned map to insertContacts and clears the
	 * pending-post flags. Missing credentials default to empty strings.
	 */
	private void postContacts(){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

		String userName = settings.getString("userName", "");
		String password = settings.getString("password", "");

		syncStatusNotification.contentView.setTextViewText(AppVenderResource.id.sync_status_text, getString(AppVenderResource.string.lbl_syncing_contacts, getString(AppVenderResource.string.app_name)));
		
		notificationManager.notify(103, syncStatusNotification);
		
		String userContacts = ContactsManager.getPhoneNumbersForPresence(this);
		
		// Indeterminate mode makes the bar animate instead of showing 25 of 100 while the request
		// runs.
		syncStatusNotification.contentView.setProgressBar(AppVenderResource.id.sync_status_progress, 100, 25, true);
		notificationManager.notify(103, syncStatusNotification);
		
		// The post URL is a formatted string resource filled in with the domain resource.
		String url = getString(AppVenderResource.string.contact_post_url, getString(AppVenderResource.string.domain));

		PhoenixHttpApi httpApi = new PhoenixHttpApi();

		ContentValues data = new ContentValues();
		data.put("username", userName);
		data.put("password", password);
		data.put("usercontacts", userContacts);
		data.put("type", "set");
		data.put("respondback", "1");
		data.put("useragent", PhoenixUtil.getUserAgent(this));

		String response;
		// Request failures are only logged; ConnectException is caught before its parent
		// IOException, and the progress finish below runs either way.
		try {
			response = httpApi.doHttpRequest(httpApi.createHttpPost(url, data));
			
			Logger.e("Contact Sync service response" + response.toString());
			
			// A null map means the reply was not accepted, so no contacts are inserted and the
			// preferences stay as they were.
			Map<String, String> users = VMUtilsImp.isSuccessResponse(this, response);
			
			if (users != null) {
				insertContacts(users);
				
				// Written only after insertContacts returns: the pending-post and new-contact
				// flags drop to false and is_contact_synced becomes true.
				SharedPreferences.Editor settingsEditor = settings.edit();
				settingsEditor.putBoolean("shouldPostContacts", false);
				settingsEditor.putBoolean("new_contact_added", false);
				settingsEditor.putBoolean("contact_syncing", false);
				settingsEditor.putBoolean("is_contact_synced", true);

				ContactsObserver obs = ContactsObserver.getInstance(getApplicationContext());
				// Frees the shared contacts observer for further use.
				obs.inUse = false;
				settingsEditor.commit();
			}
		} catch (ConnectException e ) {
			Logger.e(e.getMessage(), e);
		} catch (IllegalArgumentException e) {
			Logger.e(e.getMessage(), e);
		} catch (IOException e) {
			Logger.e(e.getMessage(), e);
		}
		
		syncStatusNotification.contentView.setProgressBar(AppVenderResource.id.sync_status_progress, 100, 100, true);
		notificationManager.notify(103, syncStatusNotification);
		
		stopForeground(true);
	}
}
