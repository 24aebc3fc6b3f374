/*
 * Mirrors the device's phone contacts into raw contacts under a sync account, so that each
 * aggregated contact also carries a call profile and an SMS profile for each of its numbers.
 * syncContacts rebuilds every mirror from scratch. syncDelta rebuilds only the contacts whose raw
 * contacts are flagged dirty or deleted. Both build lists of ContentProviderOperation through
 * addZaldatiaContact and addZaldatiaSmsContact and flush them with commitChanges. Profile data
 * rows are tagged with the account type in DATA10 and with an app-user flag in DATA11.
 * lookupProfile finds these rows by number. insertStatuses, setZaldatiaUsers and isZaldatiaUser
 * read or write through it, and updateRate fills the rate columns. getPhoneNumbersForPresence
 * snapshots the data ids and versions of all phone rows into the shared
 * Zaldatia.contactBookHashMap and into preferences, and isContactChange later compares the live
 * rows against that saved map.
 */
package com.zaldatia.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.StatusUpdates;
import android.text.TextUtils;

import com.zaldatia.R;
import com.zaldatia.Zaldatia;
import com.zaldatia.log.Logger;
import com.zaldatia.service.ContactsRateProcessor;
import com.zaldatia.service.ZaldatiaContactService;
import com.zaldatia.ui.ContactBook;
import com.zaldatia.utils.PhoenixPreference;
import com.zaldatia.utils.PhoenixUtil;
import com.zaldatia.utils.country.CurrentLocation;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no instance state. syncContacts, insertStatus and insertStatuses are static synchronized,
 * so they serialize on the class object; the other methods do not take that lock.
 */
public class ContactsManager {
	/**
	 * Written as StatusUpdates.CUSTOM_PROTOCOL on every status row that insertStatuses inserts,
	 * together with PROTOCOL_CUSTOM.
	 */
	public static final String CUSTOM_IM_PROTOCOL = "ZaldatiaIM";

	/**
	 * Projection for addContact's lookup, which reads the display name and number of the first
	 * matching phone row.
	 */
	private static final String[] COLUMN_NAMES = new String[] {
		Data._ID,
        Data.DISPLAY_NAME,
        CommonDataKinds.Phone.NUMBER
    };
	
	/**
	 * Called by syncContacts and syncDelta with the total row count and the number processed so
	 * far, at most once per 500 ms.
	 */
	public interface InsertionProgressListener {
		
		void onProgress(int total, int progress);
	}

	/**
	 * Number and phone TYPE of one phone data row, both kept as the strings read from the cursor.
	 * They are copied into DATA1 and DATA2 of each profile row.
	 */
	private static class PhoneNumber {
		String phoneNumber;
		String phoneType;
		public String getPhoneType() {
			return phoneType;
		}

		public void setPhoneType(String phoneType) {
			this.phoneType = phoneType;
		}

		public String getPhoneNumber() {
			return phoneNumber;
		}

		public void setPhoneNumber(String phoneNumber) {
			this.phoneNumber = phoneNumber;
		}
	}

	/**
	 * Map key for the phone book. Phone rows that share a contact id and a raw contact id group
	 * under one key, so a contact made of two raw contacts yields two keys.
	 */
	private static class ContactInfo {

		private String contactId;
		private String displayName;
		private String rawContactId;

		public String getRawContactId() {
			return rawContactId;
		}

		public void setRawContactId(String rawContactId) {
			this.rawContactId = rawContactId;
		}

		public String getDisplayName() {
			return displayName;
		}

		public void setDisplayName(String displayName) {
			this.displayName = displayName;
		}

		public String getContactId() {
			return contactId;
		}

		public void setContactId(String contactId) {
			this.contactId = contactId;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || o.getClass() != getClass())
				return false;
			ContactInfo other = (ContactInfo) o;
			// Both ids must match. The display name is not part of equality, so rows of the same
			// raw contact merge even if their names differ.
			return this.contactId.equals(other.contactId)
					&& this.rawContactId.equals(other.rawContactId);
		}
		
		@Override
		public int hashCode() {
			// Uses the same two fields as equals, with null counted as 0, so equal keys always
			// hash alike.
			int hash = 7;
			hash = 31 * hash + (contactId == null ? 0 : contactId.hashCode());
			hash = 31 * hash + (rawContactId == null ? 0 : rawContactId.hashCode());
			return hash;
		}

	}

	/**
	 * Full rebuild. It first deletes every raw contact of the account type and commits that at
	 * once. It then queues a new SMS mirror and a new call mirror for each phone-book key that
	 * still has no mirror, flushing the queue in chunks. Any exception other than the batch
	 * failures that commitChanges handles stops the loop, and the deletion stays committed.
	 */
	public static synchronized void syncContacts(Context context,
			Account account, InsertionProgressListener progressListener,
			Map<String, String> zaldatiaUsers) {
		
		ContentResolver resolver = context.getContentResolver();
		String profileMimeType = context.getResources()
				.getString(R.string.zaldatia_profile_mime_type);
		
		String profileSMSMimeType = context.getResources()
				.getString(R.string.zaldatia_profile_sms_mime_type);
		
		try {
			
			// One query over all phone data rows, grouped by contact and raw contact id; an empty
			// device gives an empty map, leaving only the deletion to run.
			HashMap<ContactInfo, ArrayList<PhoneNumber>> phoneBook = getContactsWithPhoneNumber(resolver);

			int counter = 0;
			// Starting at 0 makes the first progress check pass at once, because the current time
			// minus 0 exceeds 500 ms.
			long lastNotificationTime = 0;
			ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
			
			// contact del
			ArrayList<ContentProviderOperation> delOperation = new ArrayList<ContentProviderOperation>();
			// The selection matches on account type only, so raw contacts of every account of that
			// type are removed, not just this account's. The sync-adapter flag makes the provider
			// remove the rows outright instead of marking them deleted.
			Builder delBbuilder = ContentProviderOperation.newDelete(addCallerIsSyncAdapterParameter(RawContacts.CONTENT_URI));
			delBbuilder.withSelection(RawContacts.ACCOUNT_TYPE + " = ?",
					new String[] { account.type });
			delOperation.add(delBbuilder.build());
			// Committed on its own before any adds, so lookupZaldatiaRawContact below no longer
			// finds the old raw contacts.
			commitChanges(resolver, delOperation);
			
			// contact add
			for (ContactInfo contactInfo : phoneBook.keySet()) {
				// A non-zero id means a raw contact of this account type is already aggregated
				// into the contact, and that key is skipped. This can happen for a later key of
				// the same contact once an earlier batch containing its mirror has been committed.
				long zaldatiaRawContactId = lookupZaldatiaRawContact(resolver,
						account, contactInfo.getContactId());
				
				if (zaldatiaRawContactId == 0) {
					
					ArrayList<PhoneNumber> userPhoneBooks = phoneBook.get(contactInfo);
					// Each mirror appends 3 + n operations for n numbers: the raw contact, its
					// name, n profile rows and an aggregation exception. Each uses back-references
					// to its own start index, so the order of the two calls does not matter.
					addZaldatiaSmsContact(operationList,contactInfo,userPhoneBooks,account,
							profileSMSMimeType,context.getString(R.string.app_name),
							context.getString(R.string.sms_through_vender, context.getString(R.string.app_name)));
					addZaldatiaContact(operationList, contactInfo, userPhoneBooks, account, 
							profileMimeType,context.getString(R.string.app_name),
							context.getString(R.string.call_through_vender, context.getString(R.string.app_name)),zaldatiaUsers);
					
					// Flushing only between contacts keeps all of a contact's back-referencing
					// operations in one batch, since back-reference indexes are only valid within
					// a batch. A batch can therefore exceed 250 operations; for example, 248
					// queued plus 2 × (3 + 2) gives 258 before the flush.
					if(operationList.size()>250)
						commitChanges(resolver, operationList);
				}
				counter++;
				if (progressListener != null) {
					long final_time = System.currentTimeMillis();
					// Progress is throttled to one call per 500 ms, so a listener may never see
					// counter equal to the total.
					if (final_time - lastNotificationTime >= 500) {
						progressListener.onProgress(phoneBook.size(), counter);
						lastNotificationTime = final_time;
					}
				}
			}
			
			// Flushes whatever stayed under the 250 threshold; an empty list is a no-op in
			// commitChanges.
			commitChanges(resolver, operationList);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static synchronized void insertStatus(Context context,
			Account account, UserStatus userStatus) {
		// Wraps the single status so both entry points share insertStatuses; the nested call
		// re-enters the same class lock, which synchronized allows.
		ArrayList<UserStatus> userStatuses = new ArrayList<UserStatus>();
		userStatuses.add(userStatus);
		insertStatuses(context, account, userStatuses);
	}

	/**
	 * For each status, every profile row that lookupProfile matches for its phone number gets one
	 * StatusUpdates row. A number with no profile rows is skipped silently.
	 */
	public static synchronized void insertStatuses(Context context,
			Account account, List<UserStatus> userStatuses) {
		Logger.i("Syncing status");

		// Reused for every row. Every key is rewritten on each pass, so no value carries over from
		// the previous profile.
		ContentValues values = new ContentValues();
		ContentResolver resolver = context.getContentResolver();

		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		ContentResolver contentResolver = context.getContentResolver();

		String profileMimeType = context.getResources().getString(
				R.string.zaldatia_profile_mime_type);

		for (UserStatus userStatus : userStatuses) {

			List<ZaldatiaContactProfile> profileIds = lookupProfile(resolver,
					userStatus.getPhoneNumber(), account, profileMimeType);
			if (profileIds.size() > 0) {
				for(ZaldatiaContactProfile profileId:profileIds)
				{
					Logger.i("profile id: " + profileId);
	
					// Any status other than ONLINE is written as OFFLINE with the offline icon.
					int contactType = R.drawable.status_offline_icon;
					int mode = StatusUpdates.OFFLINE;
					if (userStatus.getOnlineStatus().equals(
							UserStatus.OnlineStatus.ONLINE)) {
						contactType = R.drawable.status_online_icon;
						mode = StatusUpdates.AVAILABLE;
					}
	
					values.put(StatusUpdates.DATA_ID, profileId.getProfileId());
					values.put(StatusUpdates.STATUS, userStatus.getStatusString());
					values.put(StatusUpdates.PROTOCOL,
							CommonDataKinds.Im.PROTOCOL_CUSTOM);
					values.put(StatusUpdates.CUSTOM_PROTOCOL, CUSTOM_IM_PROTOCOL);
					values.put(StatusUpdates.IM_ACCOUNT, account.name);
					values.put(StatusUpdates.IM_HANDLE, userStatus.getPhoneNumber());
					// STATUS_RES_PACKAGE tells the provider to resolve the STATUS_ICON and
					// STATUS_LABEL resource ids below inside this app's package.
					values.put(StatusUpdates.STATUS_RES_PACKAGE,
							context.getPackageName());
					values.put(StatusUpdates.PRESENCE, mode);
					values.put(StatusUpdates.STATUS_ICON, contactType);
					values.put(StatusUpdates.STATUS_LABEL, R.string.app_name);
	
					Builder builder = ContentProviderOperation
							.newInsert(android.provider.ContactsContract.StatusUpdates.CONTENT_URI);
					builder.withValues(values);
					operationList.add(builder.build());
	
					// Committed inside the inner loop, so each status row is its own batch. If a
					// commit fails the list is not cleared, and the failed insert is sent again
					// with the next one.
					commitChanges(contentResolver, operationList);
				}
			}
		}
	}

	/**
	 * Applies the whole list as one batch under the contacts authority and clears it only on
	 * success. On RemoteException or OperationApplicationException it logs and leaves the list
	 * intact, so callers that keep appending resubmit those operations. Other runtime exceptions
	 * propagate to the caller.
	 */
	public static void commitChanges(ContentResolver resolver,
			ArrayList<ContentProviderOperation> operationList) {
		if (operationList.size() > 0) {
			try {
				resolver.applyBatch(ContactsContract.AUTHORITY, operationList);
				operationList.clear();
			} catch (RemoteException e) {
				Logger.e(e.getMessage(), e);
			} catch (OperationApplicationException e) {
				Logger.e(e.getMessage(), e);
			}
		}
	}

	/**
	 * Returns every phone number in the form "#n1~#n2~#n3", each passed through
	 * excludeDashesFromNumber; for example, rows 5550100 and 5550101 give "#5550100~#5550101". As
	 * a side effect it rebuilds Zaldatia.contactBookHashMap, keyed by phone data _ID with the
	 * number and DATA_VERSION, and saves it for isContactChange.
	 */
	public static String getPhoneNumbersForPresence(Context context)
	{
		StringBuffer numbers = new StringBuffer(); 
		ContentResolver resolver = context.getContentResolver();
		
		Cursor phoneCur = resolver.query(CommonDataKinds.Phone.CONTENT_URI,
				new String[] {
						CommonDataKinds.Phone.NUMBER,
						CommonDataKinds.Phone.DATA_VERSION,
						CommonDataKinds.Phone._ID}, 
						CommonDataKinds.Phone.MIMETYPE + " = '" + CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'", 
						null, 
						null);
		
		if(phoneCur != null){
			// The shared map is cleared only when at least one phone row exists; with no rows, its
			// previous entries are saved again unchanged.
			if(phoneCur.moveToFirst()){
				numbers.append("#");
				String number = PhoenixUtil.excludeDashesFromNumber(phoneCur.getString(
						phoneCur.getColumnIndex(CommonDataKinds.Phone.NUMBER)));
				numbers.append(number);
				
				if(!Zaldatia.contactBookHashMap.isEmpty()){
					Zaldatia.contactBookHashMap.clear();
				}
				
				Zaldatia.contactBookHashMap.put(
						phoneCur.getString(phoneCur.getColumnIndex(CommonDataKinds.Phone._ID)),
						new ContactBook(
								phoneCur.getString(phoneCur.getColumnIndex(CommonDataKinds.Phone._ID)),
								number,
								phoneCur.getString(phoneCur.getColumnIndex(CommonDataKinds.Phone.DATA_VERSION))));
			}
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Stores the number of phone rows under "total_contact". The map built here has one entry
		// per distinct data _ID.
		prefs.edit().putInt("total_contact", phoneCur.getCount()).commit();
		Logger.e("Current contact Count" + phoneCur.getCount());
		
		// Continues from the first row read above; every later number is prefixed with "~#" so
		// that the separator appears only between entries.
		while (phoneCur != null && phoneCur.moveToNext()){
			
			numbers.append("~#");

			String number = PhoenixUtil.excludeDashesFromNumber(phoneCur.getString(
					phoneCur.getColumnIndex(CommonDataKinds.Phone.NUMBER)));
			numbers.append(number);
			
			Zaldatia.contactBookHashMap.put(
					phoneCur.getString(phoneCur.getColumnIndex(CommonDataKinds.Phone._ID)),
					new ContactBook(
							phoneCur.getString(phoneCur.getColumnIndex(CommonDataKinds.Phone._ID)),
							number,
							phoneCur.getString(phoneCur.getColumnIndex(CommonDataKinds.Phone.DATA_VERSION))));
		}
		
		if(phoneCur!=null)
			phoneCur.close();
		// Persists the rebuilt snapshot, which isContactChange later reloads through
		// PhoenixPreference.loadMap.
		PhoenixPreference.saveMap(Zaldatia.contactBookHashMap,context);
		Logger.e("Has map size "+Zaldatia.contactBookHashMap.size());
		String str = numbers.toString();
		Logger.e("string for contacts post: "+str);
		
		return  str;
	}
	
	/**
	 * Same numbers and order as getPhoneNumbersForPresence, returned as a list without separators
	 * and without touching the shared map or preferences.
	 */
	public static ArrayList<String> getPhoneNumbersForPresenceArrayList(Context context)
	{
		ArrayList<String> numbers = new ArrayList<String>(); 
		ContentResolver resolver = context.getContentResolver();
		
		Cursor phoneCur = resolver.query(CommonDataKinds.Phone.CONTENT_URI,
				new String[] {
						CommonDataKinds.Phone.NUMBER}, 
						CommonDataKinds.Phone.MIMETYPE + " = '" + CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'", 
						null, 
						null);
		if(phoneCur != null){
			if(phoneCur.moveToFirst()){
				String number = PhoenixUtil.excludeDashesFromNumber(phoneCur.getString(
						phoneCur.getColumnIndex(CommonDataKinds.Phone.NUMBER)));
				numbers.add(number);
			}
		}
		
		while (phoneCur.moveToNext()){

			String number = PhoenixUtil.excludeDashesFromNumber(phoneCur.getString(
					phoneCur.getColumnIndex(CommonDataKinds.Phone.NUMBER)));
			numbers.add(number);
		}
		phoneCur.close();
		return  numbers;
	}

	/**
	 * Groups all phone data rows by ContactInfo key. When several rows share a key, the first
	 * row's key object, and thus its display name, is kept and later rows only add their numbers
	 * to its list.
	 */
	private static HashMap<ContactInfo, ArrayList<PhoneNumber>> getContactsWithPhoneNumber(
			ContentResolver resolver) {
		HashMap<ContactInfo, ArrayList<PhoneNumber>> phoneBook = new HashMap<ContactInfo, ArrayList<PhoneNumber>>();
		// get all contact with phone numbers
		Cursor phn_cur = resolver.query(CommonDataKinds.Phone.CONTENT_URI,
				new String[] { CommonDataKinds.Phone.CONTACT_ID,
						CommonDataKinds.Phone.TYPE,
						CommonDataKinds.Phone.RAW_CONTACT_ID,
						CommonDataKinds.Phone.NUMBER,
						CommonDataKinds.Phone.DISPLAY_NAME }, CommonDataKinds.Phone.MIMETYPE
						+ " = '" + CommonDataKinds.Phone.CONTENT_ITEM_TYPE
						+ "'", null, null);

		// A null or empty cursor returns an empty map rather than null.
		if (phn_cur != null && phn_cur.getCount() > 0) {

			try {
				// get the phone number
				while (phn_cur.moveToNext()) {
					ContactInfo contactInfo = new ContactInfo();
					PhoneNumber phoneNumber = new PhoneNumber();
					contactInfo.setContactId(phn_cur.getString(phn_cur
							.getColumnIndex(CommonDataKinds.Phone.CONTACT_ID)));
					phoneNumber
							.setPhoneNumber(phn_cur.getString(phn_cur
									.getColumnIndex(CommonDataKinds.Phone.NUMBER)));
					phoneNumber
							.setPhoneType(phn_cur.getString(phn_cur
									.getColumnIndex(CommonDataKinds.Phone.TYPE)));
					contactInfo
							.setDisplayName(phn_cur.getString(phn_cur
									.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME)));
					contactInfo
							.setRawContactId(phn_cur.getString(phn_cur
									.getColumnIndex(CommonDataKinds.Phone.RAW_CONTACT_ID)));
					
					// add to list of numbers of the same contact
					if (!phoneBook.containsKey(contactInfo)) {
						phoneBook.put(contactInfo,
								new ArrayList<ContactsManager.PhoneNumber>());
					}
					phoneBook.get(contactInfo).add(phoneNumber);
				}
			} finally {
				if (phn_cur != null) {
					phn_cur.close();
				}
			}

		}
		return phoneBook;
	}

	/**
	 * Appends, without committing, one call-profile mirror for a contact. The operations are a raw
	 * contact in the account, a structured name, one profile row per number and a KEEP_TOGETHER
	 * exception with the original raw contact. Profile rows hold the number in DATA1, the phone
	 * type in DATA2, syncText in DATA3, the account type in DATA10 and the user flag in DATA11.
	 */
	private static void addZaldatiaContact(
			ArrayList<ContentProviderOperation> operationList,
			ContactInfo contactInfo, ArrayList<PhoneNumber> phoneNumbers,
			Account account, String profileMimeType, String syncLabel,
			String syncText, Map<String, String> zaldatiaUsers) {
		Builder builder;
		// Start insertion from current array list size
		int rawContactInsertIndex = operationList.size();

		builder = ContentProviderOperation
				.newInsert(
						(addCallerIsSyncAdapterParameter(RawContacts.CONTENT_URI)))
				.withValue(RawContacts.ACCOUNT_TYPE, account.type)
				.withValue(RawContacts.ACCOUNT_NAME, account.name)
				.withValue(RawContacts.SYNC1, syncLabel);

		operationList.add(builder.build());

		builder = ContentProviderOperation
				.newInsert(addCallerIsSyncAdapterParameter(Data.CONTENT_URI))
				.withValueBackReference(StructuredName.RAW_CONTACT_ID,
						rawContactInsertIndex)
				.withValue(Data.MIMETYPE,
						StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.DISPLAY_NAME,
						contactInfo.getDisplayName());
		
		operationList.add(builder.build());

		// add profile for each phone numbers
		for (PhoneNumber phoneNumber : phoneNumbers) {
			builder = ContentProviderOperation
					.newInsert(
							addCallerIsSyncAdapterParameter(Data.CONTENT_URI))
					.withValueBackReference(
							Data.RAW_CONTACT_ID, rawContactInsertIndex)
					.withValue(Data.MIMETYPE,
							profileMimeType)
					.withValue(Data.DATA1,
							phoneNumber.getPhoneNumber())
					.withValue(Data.DATA2, phoneNumber.getPhoneType())
					.withValue(Data.DATA3, syncText)
					.withValue(
							Data.DATA10,
							account.type);

			// Dashes and a leading plus are removed so the number matches the keys of zaldatiaUsers.
			// Example: "+1-555-0100" becomes "15550100".
			String strippingNumber = PhoenixUtil.excludeDashesFromNumber(phoneNumber.getPhoneNumber());
			if(strippingNumber.startsWith("+"))
				strippingNumber = strippingNumber.substring(1);
			
			// The flag is 1 only when a users map is given and contains the stripped number; a
			// null map, as syncDelta passes, writes 0 on every profile.
			builder.withValue(
							Data.DATA11,
							zaldatiaUsers == null ? 0 : zaldatiaUsers.containsKey(strippingNumber) ? 1 : 0);

			operationList.add(builder.build());
		}

		// aggregate with the original contact
		builder = ContentProviderOperation.newUpdate(
				addCallerIsSyncAdapterParameter(ContactsContract.AggregationExceptions.CONTENT_URI))
				.withValueBackReference(
						ContactsContract.AggregationExceptions.RAW_CONTACT_ID1,
						rawContactInsertIndex)
				.withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2,
						contactInfo.getRawContactId())
				.withValue(
						ContactsContract.AggregationExceptions.TYPE,
						ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER);
		
		operationList.add(builder.build());		
	}

	/**
	 * Same layout as addZaldatiaContact, also appending 3 + n operations, but under the SMS
	 * profile MIME type and without writing DATA11, so SMS profile rows carry no user flag.
	 */
	private static void addZaldatiaSmsContact(
			ArrayList<ContentProviderOperation> operationList,
			ContactInfo contactInfo, ArrayList<PhoneNumber> phoneNumbers,
			Account account, String profileMimeType, String syncLabel,
			String syncText) {
		Builder builder;
		// Start insertion from current array list size
		int rawContactInsertIndex = operationList.size();

		builder = ContentProviderOperation
				.newInsert(
						(addCallerIsSyncAdapterParameter(RawContacts.CONTENT_URI)))
				.withValue(RawContacts.ACCOUNT_TYPE, account.type)
				.withValue(RawContacts.ACCOUNT_NAME, account.name)
				.withValue(RawContacts.SYNC1, syncLabel);

		operationList.add(builder.build());

		builder = ContentProviderOperation
				.newInsert(addCallerIsSyncAdapterParameter(Data.CONTENT_URI))
				.withValueBackReference(StructuredName.RAW_CONTACT_ID,
						rawContactInsertIndex)
				.withValue(Data.MIMETYPE,
						StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.DISPLAY_NAME,
						contactInfo.getDisplayName());
		
		operationList.add(builder.build());

		// add profile for each phone numbers
		for (PhoneNumber phoneNumber : phoneNumbers) {
			builder = ContentProviderOperation
					.newInsert(
							addCallerIsSyncAdapterParameter(Data.CONTENT_URI))
					.withValueBackReference(
							Data.RAW_CONTACT_ID, rawContactInsertIndex)
					.withValue(Data.MIMETYPE,
							profileMimeType)
					.withValue(Data.DATA1,
							phoneNumber.getPhoneNumber())
					.withValue(Data.DATA2, phoneNumber.getPhoneType())
					.withValue(Data.DATA3, syncText)
					.withValue(
							Data.DATA10,
							account.type);

			operationList.add(builder.build());
		}

		// aggregate with the original contact
		builder = ContentProviderOperation.newUpdate(
				addCallerIsSyncAdapterParameter(ContactsContract.AggregationExceptions.CONTENT_URI))
				.withValueBackReference(
						ContactsContract.AggregationExceptions.RAW_CONTACT_ID1,
						rawContactInsertIndex)
				.withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2,
						contactInfo.getRawContactId())
				.withValue(
						ContactsContract.AggregationExceptions.TYPE,
						ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER);
		
		operationList.add(builder.build());		
	}

	/**
	 * Returns the _ID of the first raw contact of the account type aggregated into the given
	 * contact, or 0 when there is none. Callers treat 0 as "no mirror".
	 */
	private static long lookupZaldatiaRawContact(ContentResolver resolver,
			Account account, String contactId) {
		long zaldatiaRawContactId = 0;
		Cursor c = resolver.query(RawContacts.CONTENT_URI,
				new String[] { RawContacts._ID },
				RawContacts.CONTACT_ID + "=? and "
						+ RawContacts.ACCOUNT_TYPE + "=?", new String[] {
						contactId, account.type }, null);
		try {
			if (c != null && c.moveToFirst()) {
				String _id = c.getString(c.getColumnIndex(RawContacts._ID));
				zaldatiaRawContactId = Long.parseLong(_id);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return zaldatiaRawContactId;
	}

	/**
	 * Besides finding the mirror, this variant reads its profile rows, found by DATA10 equal to
	 * the account type. When a stored number is not contained in phoneNumbers, it deletes the
	 * mirror's data and raw contact immediately through the resolver, outside any batch, and
	 * returns 0.
	 */
	private static long lookupZaldatiaRawContact(ContentResolver resolver,
			Account account, ContactInfo info,
			ArrayList<PhoneNumber> phoneNumbers) {
		long zaldatiaRawContactId = 0;
		Cursor c = resolver.query(RawContacts.CONTENT_URI,
				new String[] { RawContacts._ID },
				RawContacts.CONTACT_ID + "=? and "
						+ RawContacts.ACCOUNT_TYPE + "=?", new String[] {
						info.getContactId(), account.type }, null);

		try {
			if (c != null && c.moveToFirst()) {
				String _id = c.getString(c.getColumnIndex(RawContacts._ID));
				zaldatiaRawContactId = Long.parseLong(_id);

				if (zaldatiaRawContactId > 0) {
					Cursor profileCursor = resolver.query(
							Data.CONTENT_URI,
							new String[] {},
							Data.RAW_CONTACT_ID + " = ? and "
									+ Data.DATA10 + " = ?",
							new String[] { String.valueOf(zaldatiaRawContactId),
									account.type }, null);

					try {
						while (profileCursor != null
								&& profileCursor.moveToNext()) {
							PhoneNumber phoneNumber = new PhoneNumber();
							phoneNumber
									.setPhoneNumber(profileCursor.getString(profileCursor
											.getColumnIndex(Data.DATA1)));
							phoneNumber
									.setPhoneType(profileCursor.getString(profileCursor
											.getColumnIndex(Data.DATA2)));
							if (!phoneNumbers.contains(phoneNumber)) {

								// Data rows are removed before the raw contact row that owns them.
								resolver.delete(Data.CONTENT_URI,
										Data.RAW_CONTACT_ID + " = ?",
										new String[] { String
												.valueOf(zaldatiaRawContactId) });

								resolver.delete(RawContacts.CONTENT_URI,
										RawContacts._ID + " = ?",
										new String[] { String
												.valueOf(zaldatiaRawContactId) });
								zaldatiaRawContactId = 0;
							}
						}
					} finally {
						if (profileCursor != null) {
							profileCursor.close();
						}
					}
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return zaldatiaRawContactId;
	}

	/**
	 * Looks for a phone row whose display name equals firstName or whose number equals number, and
	 * uses the first match in name order. If that match has a different number, every mobile
	 * number of contacts with that display name is overwritten with the new number. If it has the
	 * same number, nothing changes. With no match, a local contact with name, mobile number and
	 * photo is inserted in one batch.
	 */
	public static void addContact(final Context context,
			final String firstName, final String lastName, final String number,
			ContentResolver resolver) 
	{
		Cursor cursor = resolver.query(
				CommonDataKinds.Phone.CONTENT_URI,
				COLUMN_NAMES,
				Data.DISPLAY_NAME + "=?" + " OR " + CommonDataKinds.Phone.NUMBER +"=?",
				new String[]{firstName,number},
				Data.DISPLAY_NAME + " ASC");

		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		ContentProviderOperation.Builder builder;

		boolean updating = false;
		if (cursor!=null && cursor.moveToFirst())
		{
			String existingName = cursor.getString(cursor.getColumnIndex(Data.DISPLAY_NAME));
			String existingNumber = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.NUMBER));
			cursor.getString(cursor.getColumnIndex(Data._ID));

			// found existing contact name but with different number
			if (!number.equals(existingNumber) && !updating)
			{
				// The selection is by display name, not by the matched row, so every mobile phone
				// row of every contact with that name is rewritten.
				String where = Data.DISPLAY_NAME + " = ? AND " 
						+ Data.MIMETYPE + " = ? AND " 
						+ CommonDataKinds.Phone.TYPE + " = ? ";
				String[] params = new String[] { existingName,
						CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
						String.valueOf(CommonDataKinds.Phone.TYPE_MOBILE)};

				// This update has no sync-adapter flag, so the provider marks the affected raw
				// contacts dirty, which makes them visible to syncDelta.
				operationList.add(ContentProviderOperation
						.newUpdate(Data.CONTENT_URI).withSelection(where,
								params)
								.withValue(CommonDataKinds.Phone.NUMBER,
										number).build());

				updating = true;
				Logger.i("Dummy Contact exists: " + existingName + " -> " + existingNumber + ". updating");
			}

			if (!updating)
			{
				Logger.i("Dummy Contact exists: " + existingName + " -> " + existingNumber + ". skipping");
			}
			
			if(updating)
				commitChanges(resolver,operationList);

			cursor.close();
		}
		else
		{
			Logger.i("Adding dummy contact: " + firstName + " " + lastName + " -> " + number);

			// A null account type and name create a device-local raw contact that belongs to no
			// sync account.
			builder = ContentProviderOperation
					.newInsert(
							(addCallerIsSyncAdapterParameter(RawContacts.CONTENT_URI)))
					.withValue(RawContacts.ACCOUNT_TYPE, null)
					.withValue(RawContacts.ACCOUNT_NAME, null);

			operationList.add(builder.build());

			// Back-reference 0 is valid because the list starts empty here. For the name kind,
			// DATA1, DATA2 and DATA3 are the display, given and family name columns.
			builder = ContentProviderOperation
					.newInsert(addCallerIsSyncAdapterParameter(Data.CONTENT_URI))
					.withValueBackReference(StructuredName.RAW_CONTACT_ID, 0)
					.withValue(CommonDataKinds.Phone.DATA1, firstName + " " + lastName)
					.withValue(CommonDataKinds.Phone.DATA2, firstName)
					.withValue(CommonDataKinds.Phone.DATA3, lastName)
					.withValue(Data.MIMETYPE,
							StructuredName.CONTENT_ITEM_TYPE);

			operationList.add(builder.build());

			builder = ContentProviderOperation
					.newInsert(
							addCallerIsSyncAdapterParameter(Data.CONTENT_URI))
					.withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(CommonDataKinds.Phone.DATA1,
							number).withValue(Data.MIMETYPE,
									CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
									.withValue(CommonDataKinds.Phone.TYPE,
											CommonDataKinds.Phone.TYPE_MOBILE).withValue(
													CommonDataKinds.Phone.DATA1,
													number);

			operationList.add(builder.build());

			// set photo
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			Bitmap icon = BitmapFactory.decodeResource(context
					.getResources(), R.drawable.pro_call_icon);
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			icon.compress(Bitmap.CompressFormat.PNG, 100, stream);

			builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
			builder.withValueBackReference(Data.RAW_CONTACT_ID, 0);			
			builder.withValue(Data.MIMETYPE, CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
			builder.withValue(CommonDataKinds.Photo.PHOTO, stream.toByteArray());
						
			operationList.add(builder.build());
		
			commitChanges(resolver,operationList);
		}	
	}

	/**
	 * Sets DATA11 to 1 on every not-yet-flagged profile row matching the given numbers, using the
	 * first account of the configured type. Nothing happens when no such account exists. Because
	 * lookupProfile filters on DATA1 and DATA10 only, rows of both profile MIME types written by
	 * this class are flagged.
	 */
	public static void setZaldatiaUsers(Context context, List<String> numbers) {
		
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		ContentResolver resolver= context.getContentResolver();
		String profileMimeType = context.getResources().getString(R.string.zaldatia_profile_mime_type);
		String accountType = context.getResources().getString(R.string.zaldatia_account_type);
		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccountsByType(accountType);
		
		if(accounts.length > 0)
		{
			Account account = accounts[0];
			for(String number:numbers)
			{
				List<ZaldatiaContactProfile> profileIds = lookupProfile(resolver,number, account, profileMimeType);
				for(ZaldatiaContactProfile profileId: profileIds)
				{
					if(!profileId.isZaldatiaUser())
					{
						// Each update targets one data row by its _ID, and the sync-adapter flag
						// keeps the provider from marking the raw contact dirty.
						Uri uriToUpdate = ContentUris.withAppendedId(addCallerIsSyncAdapterParameter(Data.CONTENT_URI),
								profileId.getProfileId());
						Builder builder = ContentProviderOperation
								.newUpdate(uriToUpdate);
						 
						builder.withValue(Data.DATA11, 1);		
								
						operationList.add(builder.build());
					}
				}
				// Flushed between numbers once more than 250 updates are queued; the rest go in
				// the final commit.
				if(operationList.size() > 250)
					commitChanges(resolver, operationList);
			}
			commitChanges(resolver, operationList);
		}
		
	}

	/**
	 * Compares live phone rows with the snapshot saved by getPhoneNumbersForPresence. It returns
	 * true at the first row where the row count differs from the map size, a data _ID is missing
	 * from the map, or DATA_VERSION is higher than the saved version. For example, saved version
	 * "2" against a live 3 gives true. No rows, an empty saved map or any exception give false.
	 */
	public static boolean isContactChange(Context context) {
		
		ContentResolver resolver= context.getContentResolver();
		try{
			Cursor phoneCur = resolver.query(CommonDataKinds.Phone.CONTENT_URI,
					new String[] {
							CommonDataKinds.Phone.NUMBER,
							CommonDataKinds.Phone.DATA_VERSION,
							CommonDataKinds.Phone._ID
					}, 
					CommonDataKinds.Phone.MIMETYPE + " = '" + CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'", 
					null, 
					null);

			if(phoneCur!=null && phoneCur.moveToFirst()){
				HashMap<String, ContactBook> contactHashMapTemp = new HashMap<String, ContactBook>();
				Logger.i("old contact count"+PhoenixPreference.getContactCount(context)+"current db contact count"+phoneCur.getCount());
				Logger.i("Current contact Count" + phoneCur.getCount());
				contactHashMapTemp = PhoenixPreference.loadMap(context);
				Logger.i("Hash map size "+contactHashMapTemp.size());
				// An empty saved map skips all checks, so before the first snapshot the method
				// reports no change.
				if(!contactHashMapTemp.isEmpty()){
					while(true){
						// The count does not change inside the loop, so a count mismatch is caught
						// on the first row; for example, 3 saved entries against 4 rows returns
						// true at once.
						if(phoneCur.getCount()!=contactHashMapTemp.size()){
							Logger.e("Cursor count not equal return true");
							return true;
						}
						else if(!contactHashMapTemp.containsKey(
								phoneCur.getString(phoneCur.getColumnIndex(CommonDataKinds.Phone._ID)))){
							Logger.e("Contact added or delete");
						   return true;
						}else if(phoneCur.getString(phoneCur.getColumnIndex(CommonDataKinds.Phone._ID)).equalsIgnoreCase(
								contactHashMapTemp.get(phoneCur.getString(phoneCur.getColumnIndex(CommonDataKinds.Phone._ID))).getContactDataId()) &&
								phoneCur.getInt(phoneCur.getColumnIndex(CommonDataKinds.Phone.DATA_VERSION))>
						Integer.parseInt(contactHashMapTemp.get(phoneCur.getString(phoneCur.getColumnIndex(CommonDataKinds.Phone._ID))).getContactVersion()))
						{
							Logger.e("Number Edited Found"+phoneCur.getString(phoneCur.getColumnIndex(CommonDataKinds.Phone.NUMBER)));
							Logger.e("Number old version "+contactHashMapTemp.get(phoneCur.getString(phoneCur.getColumnIndex(CommonDataKinds.Phone._ID))).getContactVersion()+
									"Number new version"+phoneCur.getInt(phoneCur.getColumnIndex(CommonDataKinds.Phone.DATA_VERSION)));
							return true;
						}
						if(phoneCur.moveToNext()){
							//do nothing;
						}else{
							break;
						}
					}
				}
			}
			else
			{
				return false;
			}

		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		Logger.e("Non change Required");
		return false;
		
	}
	
	/**
	 * One profile data row found by lookupProfile: its Data._ID and whether its DATA11 equals 1.
	 */
	private static class ZaldatiaContactProfile {
		long profileId;
		boolean zaldatiaUser;
		public long getProfileId() {
			return profileId;
		}
		public void setProfileId(long profileId) {
			this.profileId = profileId;
		}
		public boolean isZaldatiaUser() {
			return zaldatiaUser;
		}
		public void setZaldatiaUser(boolean zaldatiaUser) {
			this.zaldatiaUser = zaldatiaUser;
		}
	}

	/**
	 * Always false while ZaldatiaContactService.isBusy; otherwise true when any profile row of the
	 * number is marked with DATA11 = 1.
	 */
	public static boolean isZaldatiaUser(Context context, String phoneNumber) {
		if (ZaldatiaContactService.isBusy)
			return false;
		String profileMimeType = context.getResources().getString(R.string.zaldatia_profile_mime_type);
		String accountType = context.getResources().getString(R.string.zaldatia_account_type);
		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccountsByType(accountType);
		
		// Only the first account of the configured type is consulted; with none the answer is
		// false.
		if(accounts.length > 0)
		{
			Account account = accounts[0];
			ContentResolver resolver= context.getContentResolver();
			List<ZaldatiaContactProfile> profileIds = lookupProfile(resolver,phoneNumber, account, profileMimeType);
			for(ZaldatiaContactProfile profileId:profileIds)
			{
				if(profileId.isZaldatiaUser())
					return true;
			}
		}
		return false;
	}

	/**
	 * Rewrites a local number into +country-code form using the selected country, and only when
	 * the location is initialised. Empty numbers, numbers already starting with "+", numbers
	 * containing "*" or "#", and numbers of at most 3 characters such as "112" come back
	 * unchanged.
	 */
	public static String convertToE164(String number, Context context) {
		
		CurrentLocation currentLocation = CurrentLocation.getInstance(context);		
		if (currentLocation.isInit()) {
			
			String countryCode = currentLocation.getSelectedCountry().getCountryCC();
			if (!TextUtils.isEmpty(number) && !number.startsWith("+") && !number.contains("*") && !number.contains("#"))
			{				
				if (number.length() > 3)
				{
					// handle cc number
					if (number.startsWith(countryCode) && countryCode.length() != 0) {
						number = "+" + number;
					} else if (!number.startsWith("+")) {
						if (number.startsWith("00"))
							number = "+" + number.substring(2);
						else if (number.startsWith("0")) 
							number = "+" + countryCode + number.substring(1);
						else
							number = "+" + countryCode + number;
					}
				}
			}
		}
		return number;
	}

	/**
	 * Returns the profile rows whose DATA1 holds the given number, or one of the stored numbers
	 * the provider's phone lookup matches to it, and whose DATA10 is the account type. The result
	 * is never null; nothing matched gives an empty list.
	 */
	private static List<ZaldatiaContactProfile> lookupProfile(
			ContentResolver resolver, String phoneNumber, Account account,
			String profileMimeType) {
		
		List<ZaldatiaContactProfile> profileIds = new ArrayList<ZaldatiaContactProfile>();
		
		// PhoneLookup applies the provider's number matching, so stored numbers written in other
		// formats are also collected.
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phoneNumber));
		
		Cursor c = resolver.query(uri, new String[] { ContactsContract.PhoneLookup.NUMBER }, null, null, null);
		
		try 
		{
			List<String> phoneNumbers = new ArrayList<String>();
			if (c!=null)
			{
				while(c.moveToNext()){
					phoneNumbers.add(c.getString(c.getColumnIndex(ContactsContract.PhoneLookup.NUMBER)));
				}
			}
			// one placeholder per number, bound as selection arguments
			List<String> selectionArgs = new ArrayList<String>();
			StringBuffer strPhoneNumbers = new StringBuffer();
			for (String phoneNumberFromDb:phoneNumbers)
			{
				strPhoneNumbers.append("?").append(",");
				selectionArgs.add(String.valueOf(phoneNumberFromDb));
			}
			// The input number always gets the last placeholder, so the IN list is never empty.
			// For example, two lookup hits give "in (?,?,?)" and four arguments, the fourth being
			// the account type.
			strPhoneNumbers.append("?");
			selectionArgs.add(String.valueOf(phoneNumber));
			selectionArgs.add(account.type);
			Cursor profileCursor = resolver.query(ContactsContract.Data.CONTENT_URI,
					new String[] {
							Data._ID,
							Data.DATA11
							},
					Data.DATA1 + " in (" + strPhoneNumbers.toString() + ") AND " + Data.DATA10 + "= ?", 
					selectionArgs.toArray(new String[selectionArgs.size()]),
					null);

			try 
			{
				while(profileCursor != null && profileCursor.moveToNext())
				{
					ZaldatiaContactProfile zaldatiaProfile = new ZaldatiaContactProfile();
					zaldatiaProfile.setProfileId(profileCursor.getLong(profileCursor.getColumnIndex(Data._ID)));
					zaldatiaProfile.setZaldatiaUser(profileCursor.getInt(profileCursor.getColumnIndex(Data.DATA11)) == 1);
					profileIds.add(zaldatiaProfile);
				}
			} 
			finally 
			{
				if(profileCursor != null){
					profileCursor.close();
				}
			}
		}
		finally {
			if(c != null){
				c.close();
			}
		}
		return profileIds;
	}

	/**
	 * Incremental sync over raw contacts of any account flagged DIRTY or DELETED. For each one
	 * whose contact still has phone numbers, it queues deletion of the contact's existing mirrors
	 * and profile rows and queues fresh call and SMS mirrors. It then clears the flags. All
	 * operations go into a single batch committed at the end, and nothing is committed when no row
	 * is flagged.
	 */
	public static void syncDelta(Context context, Account account, InsertionProgressListener progressListener) 
	{
		String zaldatiaProfileMimeType = context.getResources().getString(R.string.zaldatia_profile_mime_type);
		String zaldatiaProfileSmsMimeType = context.getResources().getString(R.string.zaldatia_profile_sms_mime_type);
		String appName = context.getString(R.string.app_name);
		String vopiumcall = context.getString(R.string.call_through_vender, appName);
		String zaldatiaSms = context.getString(R.string.sms_through_vender, appName);
		ContentResolver resolver = context.getContentResolver(); 
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		
		Cursor c1 = resolver.query(
				RawContacts.CONTENT_URI,
				new String[] {
						ContactsContract.RawContacts._ID,
						ContactsContract.RawContacts.CONTACT_ID,
						ContactsContract.RawContacts.DIRTY,
						ContactsContract.RawContacts.DELETED,
						ContactsContract.RawContacts.VERSION
				},
				RawContacts.DIRTY + " = 1" + " OR " + RawContacts.DELETED + " = 1",
				null,
				null);
		
		int counter = 0;
		long lastNotificationTime = 0;
		Logger.i("--before while --->"+c1);
		if (c1!=null && c1.moveToNext()) 
		{
			do{
				// The total row count is used as the progress total.
				int cursorCount = c1.getCount();
				Logger.i(c1.getLong(c1.getColumnIndex(RawContacts.CONTACT_ID)) + "--cursor size --->" + c1.getCount());
				
				Cursor pCursor = resolver.query(CommonDataKinds.Phone.CONTENT_URI,
						new String[] { CommonDataKinds.Phone.CONTACT_ID,
								CommonDataKinds.Phone.TYPE,
								CommonDataKinds.Phone.RAW_CONTACT_ID,
								CommonDataKinds.Phone.NUMBER,
								CommonDataKinds.Phone.DISPLAY_NAME }, 
								CommonDataKinds.Phone.MIMETYPE
								+ " = '" + CommonDataKinds.Phone.CONTENT_ITEM_TYPE 	+ "'" 
								+ " AND " 
								+ CommonDataKinds.Phone.CONTACT_ID + "=" + c1.getLong(c1.getColumnIndex(RawContacts.CONTACT_ID)), 
								null, null);
				
				if(pCursor != null && pCursor.getCount()>0)
				{
					Logger.i("pCursor size --->"+pCursor.getCount());
					// One ContactInfo is overwritten per phone row, so after the loop it holds the
					// last row's raw contact id and display name, which the new mirrors use.
					ContactInfo contactInfo = new ContactInfo();
					ArrayList<PhoneNumber> phoneNumbers = new ArrayList<PhoneNumber>();
					
					while(pCursor.moveToNext())
					{
						PhoneNumber phoneNumber = new PhoneNumber();
						contactInfo.setContactId(pCursor.getString(pCursor
										.getColumnIndex(CommonDataKinds.Phone.CONTACT_ID)));
						phoneNumber
								.setPhoneNumber(pCursor.getString(pCursor
										.getColumnIndex(CommonDataKinds.Phone.NUMBER)));
						phoneNumber
								.setPhoneType(pCursor.getString(pCursor
										.getColumnIndex(CommonDataKinds.Phone.TYPE)));
						contactInfo
								.setDisplayName(pCursor.getString(pCursor
										.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME)));
						contactInfo
								.setRawContactId(pCursor.getString(pCursor
										.getColumnIndex(CommonDataKinds.Phone.RAW_CONTACT_ID)));						
						phoneNumbers.add(phoneNumber);
					}
					pCursor.close();
					
					String contactId = String.valueOf(c1.getLong(c1.getColumnIndex(RawContacts.CONTACT_ID)));
					// Delete the existing profiles
					long rcId = lookupZaldatiaRawContact(resolver, account, contactId);
					// Old mirrors are removed when one exists or when the source raw contact is
					// flagged deleted. The new mirrors are still added afterwards as long as the
					// contact has phone numbers.
					if(rcId > 0 || c1.getLong(c1.getColumnIndex(RawContacts.DELETED)) == 1)
					{
						// AND binds tighter than OR in SQL, so this reads as (contact and call
						// MIME) or (contact and SMS MIME).
						String selectionToDelete = CommonDataKinds.Phone.CONTACT_ID + " =? AND " 
								+ CommonDataKinds.Phone.MIMETYPE + " =? OR " 
								+ CommonDataKinds.Phone.CONTACT_ID + " =? AND " 
								+ CommonDataKinds.Phone.MIMETYPE + " =?";
						String[] argsToDelete = new String[] {contactId,
								zaldatiaProfileMimeType,contactId,zaldatiaProfileSmsMimeType};
						
						// These deletes are queued before the adds below. Operations run in list
						// order, so the deletes cannot remove the mirrors this same batch creates.
						Builder delBbuilder = ContentProviderOperation.newDelete(addCallerIsSyncAdapterParameter(RawContacts.CONTENT_URI));
						delBbuilder.withSelection(RawContacts.ACCOUNT_TYPE + " = ? AND " + RawContacts.CONTACT_ID+"=?",
								new String[] {account.type,String.valueOf(contactId)});
						operationList.add(delBbuilder.build());
						
						Builder delDataBuilder = ContentProviderOperation.newDelete(addCallerIsSyncAdapterParameter(Data.CONTENT_URI));
						delDataBuilder.withSelection(selectionToDelete, argsToDelete);
						operationList.add(delDataBuilder.build());
					}
					
					// A null users map writes DATA11 = 0 on every rebuilt call profile, until
					// setZaldatiaUsers or updateRate sets it again.
					addZaldatiaContact(operationList, contactInfo, phoneNumbers, account, zaldatiaProfileMimeType, appName, vopiumcall, null);
					addZaldatiaSmsContact(operationList, contactInfo, phoneNumbers, account, zaldatiaProfileSmsMimeType, appName, zaldatiaSms);
				}

				// The sync-adapter flag keeps this update from marking the row dirty again, so it
				// does not come back on the next run.
				Uri uri = addCallerIsSyncAdapterParameter(RawContacts.CONTENT_URI);
				Builder b = ContentProviderOperation.newUpdate(uri);
				// Clears both flags, whether or not it had phone numbers, only when the raw contact
				// belongs to this account type or to no account; other accounts keep their flags for
				// their own sync.
				b.withSelection(RawContacts._ID + "=? AND (" + RawContacts.ACCOUNT_TYPE + "=? OR " + RawContacts.ACCOUNT_TYPE + " IS NULL)", new String[]{c1.getString(c1.getColumnIndex(RawContacts._ID)), account.type});
				b.withValue(RawContacts.DIRTY, 0);
				b.withValue(RawContacts.DELETED, 0);
				operationList.add(b.build());
				
				counter++;
				if (progressListener != null) {
					long final_time = System.currentTimeMillis();
					if (final_time - lastNotificationTime >= 500) {
						progressListener.onProgress(cursorCount, counter);
						lastNotificationTime = final_time;
					}
				}
				
			}while(c1.moveToNext());
		
			c1.close();
			Logger.i("operations size --->"+operationList.size());
			// The flags are cleared only by this same batch, so if it fails the rows stay flagged
			// for the next delta.
			if(operationList.size()>0)
				commitChanges(resolver, operationList);
		}
	}

	/**
	 * Adds caller_is_syncadapter=true. The contacts provider then leaves DIRTY unchanged on
	 * updates and removes rows outright on deletes.
	 */
	private static Uri addCallerIsSyncAdapterParameter(Uri uri) 
	{
		return uri.buildUpon().appendQueryParameter(
				ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
	}

	/**
	 * Queues, without committing, an update of one profile data row chosen by its _ID and MIME
	 * type, writing the rate fields into DATA4 through DATA15. Booleans are stored as 1 or 0.
	 * DATA10, which holds the account type used for lookups, is not touched.
	 */
	public static void updateRate(
			ArrayList<ContentProviderOperation> operationList,
			ContactsRateProcessor.RateInfo info,
			String mimeType) {

		String where = CommonDataKinds.Phone._ID + " = ? AND "
				+ CommonDataKinds.Phone.MIMETYPE + " = ?";
		String[] params = new String[] { String.valueOf(info.getDataId()),
				mimeType };

		Builder builder = ContentProviderOperation
				.newUpdate(
						addCallerIsSyncAdapterParameter(Data.CONTENT_URI))
				.withSelection(where, params)
				.withValue(CommonDataKinds.Phone.DATA4, info.getRate())
				.withValue(CommonDataKinds.Phone.DATA5, info.getSmsPackageInfo())
				.withValue(CommonDataKinds.Phone.DATA6, info.getMintues())
				.withValue(CommonDataKinds.Phone.DATA7, info.getExpiryTime())
				.withValue(CommonDataKinds.Phone.DATA8, info.getCurrencySymbol())
				.withValue(CommonDataKinds.Phone.DATA9, info.getSmsRate())
				.withValue(CommonDataKinds.Phone.DATA11, info.isZaldatiaUser() ? 1 : 0)
				.withValue(CommonDataKinds.Phone.DATA12, info.isSignUpPacakge() ? 1 : 0)
				.withValue(CommonDataKinds.Phone.DATA13, info.isRoutable() ? 1 : 0)
				.withValue(CommonDataKinds.Phone.DATA14, info.getSmsCount())
				.withValue(CommonDataKinds.Phone.DATA15, info.getCallPackageInfo());

		operationList.add(builder.build());
	}

	/**
	 * Sets DATA7, the expiry column written by updateRate, to 0 on every row of the given MIME
	 * type and commits immediately.
	 */
	public static void updateExpiryTime(ContentResolver resolver, String mimeType) {
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		String where = CommonDataKinds.Phone.MIMETYPE + " = ?";
		
		String[] params = new String[] { mimeType };

		Builder builder = ContentProviderOperation.newUpdate(
						addCallerIsSyncAdapterParameter(Data.CONTENT_URI))
				.withSelection(where, params)
				.withValue(CommonDataKinds.Phone.DATA7, 0);

		operationList.add(builder.build());
		commitChanges(resolver, operationList);
	}

	/**
	 * Returns the CONTACT_IDs of all raw contacts of the first account's type, joined by commas
	 * with no trailing comma. The result is empty when there is no account or no row. A contact's
	 * call and SMS mirrors share one contact id, so an id may appear more than once.
	 */
	public static String getContactIds(Context context) {
		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccountsByType(context.getResources().getString(R.string.zaldatia_account_type));
		StringBuffer sb = new StringBuffer();
		if(accounts.length >0)
		{
			Cursor c = context.getContentResolver().query(RawContacts.CONTENT_URI,
					new String[]{ContactsContract.RawContacts._ID,ContactsContract.RawContacts.CONTACT_ID},
					RawContacts.ACCOUNT_TYPE + "=?", new String[]{accounts[0].type}, null);
			try 
			{
				while(c.moveToNext())
				{
					sb.append(c.getString(c.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID)));
					if(!c.isLast())
						sb.append(",");
				}
			}
			finally
			{
				if(c!=null)
					c.close();
			}
				
		}
		return sb.toString();
	}

	/**
	 * Returns the comma-joined CONTACT_IDs of rows of the given MIME type whose DATA11 is 1. A
	 * comma goes before each id after the first, and the result is empty when nothing matches.
	 */
	public static String getNonZaldatiaContactsId(ContentResolver contentResolver, String mimeType) {
		
		StringBuffer sb = new StringBuffer();
		Cursor phone = contentResolver.query(ContactsContract.Data.CONTENT_URI, 
				new String[] {ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DATA11},
				ContactsContract.Data.MIMETYPE + " = '" + mimeType +"'",null, null);
		
		if(phone!=null&& phone.getCount() >0)
		{
			try{
				while (phone.moveToNext()) {
					if (phone.getInt(phone.getColumnIndex(ContactsContract.Data.DATA11)) == 1) {
						if(sb.length() >0)
							sb.append(",");
						sb.append(phone.getString(phone.getColumnIndex(ContactsContract.Data.CONTACT_ID)));
					}
				}
			}finally{
				if(phone!=null)
					phone.close();
			}
			
		}
		return sb.toString();
	}
}
