package com.zaldatia.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads what the device owner's own contact card (ContactsContract.Profile) says about the user.
 * Needs READ_CONTACTS.
 */
public class AccountUtils {

	/** The phone numbers on the owner's profile, the primary one first. */
	public static UserProfile getUserProfile(Context context) {
		UserProfile userProfile = new UserProfile();
		Uri profileData = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI,
				ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
		Cursor cursor = context.getContentResolver().query(profileData, new String[] { Phone.NUMBER },
				ContactsContract.Contacts.Data.MIMETYPE + "=?", new String[] { Phone.CONTENT_ITEM_TYPE },
				ContactsContract.Contacts.Data.IS_PRIMARY + " DESC");
		// A missing provider answers null.
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					String number = cursor.getString(0);
					if (number != null && !userProfile.phoneNumbers.contains(number)) {
						userProfile.phoneNumbers.add(number);
					}
				}
			} finally {
				cursor.close();
			}
		}
		return userProfile;
	}

	public static class UserProfile {
		private final List<String> phoneNumbers = new ArrayList<String>();

		public List<String> possiblePhoneNumbers() {
			return phoneNumbers;
		}
	}
}
