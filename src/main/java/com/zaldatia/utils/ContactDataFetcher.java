/*
 * Looks up the device contact that matches a phone number and returns its display name and photo.
 * The lookup queries the contacts provider through the phone-lookup filter. It takes the first
 * matching row and then opens that contact's photo stream. Any failure is logged and swallowed.
 */
package com.zaldatia.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;

import com.zaldatia.data.beans.ContactData;
import com.zaldatia.log.Logger;

import java.io.InputStream;

public class ContactDataFetcher {

	ContentResolver	contentResolver	= null;

	public ContactDataFetcher(ContentResolver contentResolver) {
		this.contentResolver = contentResolver;
	}

	/**
	 * Always returns a ContactData with the phone number set. The name and photo are filled only
	 * when a contact matches and, for the photo, when one exists.
	 */
	public ContactData getContactData(String phoneNumber) {
		ContactData conatctData = new ContactData();
		conatctData.setPhoneNumber(phoneNumber);
		Cursor cursor = null;
		try {
			Uri personUri = Uri.withAppendedPath(
					PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
			cursor = contentResolver.query(personUri, new String[] { BaseColumns._ID, 
					PhoneLookup.DISPLAY_NAME }, null, null, null);
			if (cursor.moveToFirst()) {
				long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
				conatctData.setContactName(cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME)));
				InputStream inputStream = null;
				Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, id);
				if (uri != null)
					inputStream = Contacts.openContactPhotoInputStream(contentResolver, uri);
				if (inputStream != null) {
					conatctData.setPhoto(BitmapFactory.decodeStream(inputStream));
				}
			}
		} catch (Exception e) {
			Logger.e(e.getMessage(), e);
		} finally {
			// The cursor is closed whether the lookup succeeded, matched nothing, or threw.
			if (cursor != null){
				cursor.close();
			}
		}
		return conatctData;
	}

}
