/*
 * Resolves a phone number to the display name of a matching device contact through the platform
 * PhoneLookup filter, first stripping one leading zero from numbers not in international form, and
 * returns an empty string when nothing matches.
 */
package com.zaldatia.service;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.zaldatia.service.interfaces.IContactsContentService;
import com.zaldatia.utils.PhoenixUtil;

public class ContactsContentService implements IContactsContentService {

	@Override
	public String getContactName(Context context, String phoneNumber) {
		String cleanedNumber = "";
		// Only a non-international number starting with 0 loses that one character, so "0301234"
		// is looked up as "301234" while international numbers pass unchanged.
		if (!PhoenixUtil.isNumberInInternationFormat(phoneNumber)
				&& !TextUtils.isEmpty(phoneNumber)
				&& phoneNumber.charAt(0) == '0') {
			cleanedNumber = phoneNumber
					.substring(1, phoneNumber.length());
		} else {
			cleanedNumber = phoneNumber;
		}
		ContentResolver contentResolver = context.getContentResolver();
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(cleanedNumber));
		Cursor cursor = contentResolver.query(uri, new String[] {
				ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);

		// Stays empty when the cursor is null or has no rows, so callers can test the result with
		// isEmpty.
		String constantName = "";
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				constantName = cursor.getString(cursor
						.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return constantName;
	}

}
