/*
 * Sends SMS text to a remote server and keeps a local per-number message record. sendSMS posts the
 * account credentials, recipients and text as form fields through the injected IHttpApi and
 * returns the raw response body. saveMessage gets the contacts and message content services from
 * ServiceFactory, splits the recipient list, and for each number either updates that number's
 * existing summary row or inserts a new one. It then adds a history row linked to the summary
 * row's id. sendIMChat returns null.
 */
package com.zaldatia.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.zaldatia.http.IHttpApi;
import com.zaldatia.service.interfaces.IContactsContentService;
import com.zaldatia.service.interfaces.IMessageContentService;
import com.zaldatia.service.interfaces.IMessageService;

import java.io.IOException;
import java.net.ConnectException;
import java.util.Date;

import okhttp3.Request;

public class MessageService implements IMessageService {
	
	private IHttpApi httpApi;
	
	public MessageService(IHttpApi httpApi) {
		this.httpApi = httpApi;
	}

	@Override
	public String sendSMS(String url, String userName, String password,
			String toNumbers, String smsText, String userAgent,
			String language, String multilang) throws IllegalArgumentException,
			ConnectException, IOException {
		
		// Keys are the form field names sent in the POST; toNumbers goes as a single field, so a
		// comma-separated list is passed through unchanged.
		ContentValues requestParams = new ContentValues();
		requestParams.put("username", userName);
		requestParams.put("password", password);
		requestParams.put("tophone", toNumbers);
		requestParams.put("message", smsText);
		requestParams.put("language", language);
		requestParams.put("multilang", multilang);
		requestParams.put("useragent", userAgent);

		// Exceptions from building or running the request propagate to the caller; the response
		// string is returned without parsing.
		Request httpPost = httpApi.createHttpPost(url, requestParams);
		String response = httpApi.doHttpRequest(httpPost);
		return response;
	}

	@Override
	public String sendIMChat() {
		return null;
	}
	
	/**
	 * Save a message to data base
	 * */
	@Override
	public void saveMessage(Context context, String message,
			String toNumbers, boolean type, boolean direction) {
		
		IContactsContentService cs = ServiceFactory.getInstance().getContactsContentService();
		IMessageContentService ms = ServiceFactory.getInstance().getMessageContentService();

		// A list such as "111,222" gives two iterations, and each number gets its own summary row
		// and history row.
		String [] numbers = toNumbers.split("[,]");
		
		// One timestamp is taken before the loop so that every recipient's rows carry the same
		// time.
		Date date = new Date();
		// This object is reused across iterations, so put overwrites the same keys each time;
		// direction does not change inside the loop, so the set of keys stays the same for every
		// number.
		ContentValues messageInfoValues = new ContentValues();
		for (String number : numbers){
			//Obtain the contact name from data base contact table 
			String contactName = cs.getContactName(context, number);
			// With no stored contact name, the number itself is saved as the display name.
			if (TextUtils.isEmpty(contactName)){
				contactName = number;
			}
			Cursor msgInfoCursor = ms.getMessageInfo(context, number);//Get message info of the number
			if (msgInfoCursor != null && msgInfoCursor.moveToFirst()){//And this number has recorded before
				
				// The stored count is incremented below only for messages saved with direction
				// set.
				int unreadCount = msgInfoCursor.getInt(msgInfoCursor.getColumnIndex("unread_count"));
				messageInfoValues.put("last_update", date.getTime());
				messageInfoValues.put("contact_name", contactName);
				// When direction is false, unread_count and seen are not put, so the update leaves
				// their stored values as they are.
				if (direction){//Only count unread messages when direction is set
					messageInfoValues.put("unread_count", unreadCount+1);
					messageInfoValues.put("seen", false);
				}
				
				int msg_info_id = msgInfoCursor.getInt(msgInfoCursor.getColumnIndex("_id"));
				//update last message to message_info table
				ms.updateMessageInfo(context, messageInfoValues, msg_info_id);

				// The history row is linked to the summary row through msg_info_id; type is stored
				// as 1 or 0.
				ms.insertMessageHistory(context, msg_info_id, "", message, type?1:0, direction, "", date.getTime());
				
			}
			else {//Ok,lets add a new record for this number
				// A new summary starts with an unread count of 1 and seen false when direction is
				// true, and with 0 and seen true otherwise.
				Uri msgInfoUri = ms.insertMessageInfo(context, contactName, number, direction? 1:0, !direction, date.getTime(), type? 1:0);
				// The new row id is read from the last path segment of the returned Uri, so
				// ".../12" gives 12; parseInt throws if that segment is not numeric.
				int msgInfoId = Integer.parseInt(msgInfoUri.getLastPathSegment());
				ms.insertMessageHistory(context, msgInfoId, "", message, type?1:0, direction, "", date.getTime());
			}

			// The cursor is closed on both branches, including when it was empty and the
			// new-record branch ran.
			if (msgInfoCursor != null){
				msgInfoCursor.close();
			}
			
		}
	}

}
