/*
 * Fetches call rates for contacts' international numbers and writes them back into the contacts
 * provider. A caller gets the singleton, calls init once, then calls processRates with contact
 * ids; each stale number gets a RateInfo in the shared rates map, and the numbers go out as one
 * comma-joined request to CallRateUtil. The response callback fills those RateInfo entries and,
 * once the sync-performed preference is true, batches contact updates, drops the written entries
 * and notifies the registered RateResponse. updateRate later writes any fetched entries still held
 * from responses that arrived before the sync flag was set.
 */
package com.zaldatia.service;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.format.DateUtils;

import com.zaldatia.R;
import com.zaldatia.data.beans.CallRateResponse;
import com.zaldatia.syncadapter.ContactsManager;
import com.zaldatia.utils.CallRateUtil;
import com.zaldatia.utils.PhoenixUtil;
import com.zaldatia.utils.ToastNotificationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactsRateProcessor {

	/**
	 * Single shared instance, created lazily under a class lock in getInstance.
	 */
	private static ContactsRateProcessor contactsRateProcessor;
	private Context context;
	private Uri uri;
	private String[] params;
	private String where;
	private String zaldatiaProfileMimeType;
	/**
	 * Rates younger than one day, measured from the timestamp stored in the contact row, are not
	 * fetched again.
	 */
	private long expiryTime = DateUtils.DAY_IN_MILLIS;
	private String syncPerformedKey;
	private SharedPreferences sharedPreferences;

	/**
	 * Pending rates keyed by the cleaned number; an entry stays here from processRates until its
	 * values are written to contacts.
	 */
	private Map<String, RateInfo> rates = new HashMap<String, RateInfo>();
	private Object ratesLock = new Object();

	private RateResponse rateResponse;

	private CallRateUtil.OnRateResponse onRateResponse = new CallRateUtil.OnRateResponse() {

		@Override
		public void onCallRateResponse(CallRateResponse[] callRateResponse) {

			// A null array means the fetch failed; only a toast is shown, and the map keeps its
			// unfilled entries.
			if (callRateResponse != null) {
				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
				for (CallRateResponse rRes : callRateResponse) {
					if(rRes != null){
						// Destinations with no pending entry, such as numbers never requested or
						// already written, are skipped.
						RateInfo rateInfo = getRateInfo(rRes.getDestination());
						if(rateInfo != null) {
							rateInfo.setSignUpPacakge(rRes.isSignupPackage());
							rateInfo.setSmsPackageInfo(rRes.getSmsPackageName());
							rateInfo.setMintues(rRes.getFreeMinutes());
							// Rate and SMS rate must arrive as integer strings, because
							// Integer.parseInt throws on anything else.
							rateInfo.setRate(Integer.parseInt(rRes.getRate()));
							rateInfo.setCurrencySymbol(rRes.getBaseCurrency());
							rateInfo.setZaldatiaUser(rRes.isZaldatiaUser());
							// Holds the fetch time, not a future deadline.
							rateInfo.setExpiryTime(System.currentTimeMillis());
							rateInfo.setSmsRate(Integer.parseInt(rRes.getSmsRate()));
							rateInfo.setRoutable(rRes.isRoutable());
							rateInfo.setSmsCount(rRes.getAvailableSmsCount());
							rateInfo.rateFetched = true;
							// Before the first sync the entry only stays in the map marked as
							// fetched, and updateRate writes it later.
							if(sharedPreferences.getBoolean(syncPerformedKey, false)){
								ContactsManager.updateRate(ops, rateInfo, zaldatiaProfileMimeType);
								removeRateInfo(rRes.getDestination());
							}
						}
					}
				}
				if(ops.size() > 0) {
					ContactsManager.commitChanges(context.getContentResolver(),
							ops);
				}
				// setRateResponse must have been called before a non-null response arrives, since
				// the listener is invoked directly here.
				rateResponse.onCallRateResponse();
			} else {
				ToastNotificationUtil.showMessageTost(context,
						context.getString(R.string.lbl_cannot_fetch_rates));
			}
		}
	};

	public static ContactsRateProcessor getInstance() {
		synchronized (ContactsRateProcessor.class) {
			if (contactsRateProcessor == null) {
				contactsRateProcessor = new ContactsRateProcessor();
			}
		}
		return contactsRateProcessor;
	}

	private ContactsRateProcessor() {

	}

	/**
	 * Must run before processRates or any response, since both read the context, preferences, key
	 * and mime type set here.
	 */
	public void init(Context ctx) {
		this.context = ctx;
		zaldatiaProfileMimeType = ctx.getResources().getString(R.string.zaldatia_profile_mime_type);
		syncPerformedKey = ctx.getString(R.string.sync_performed_pref_key);
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	/**
	 * Each id is queried separately, and the due numbers are collected into one request, so
	 * numbers A and B produce "A,B," with a trailing comma; nothing is sent when none is due.
	 */
	public void processRates(List<String> contactIds) {
		StringBuffer buffer = new StringBuffer();
		for (String id : contactIds) {
			setUri(id);
			Cursor cursor = context.getContentResolver().query(uri, null, where, params, null);
			while (cursor.moveToNext()) {
				String number = PhoenixUtil.excludeDashesFromNumber(cursor.getString(cursor
						.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
				long timestamp = cursor.getLong(cursor
						.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA7));
				// A stored time of 0 is always older than a day, so unrated rows are fetched; a
				// row rated 25 hours ago also qualifies, because 25 hours exceeds the 24-hour
				// expiry.
				if (PhoenixUtil.isNumberInInternationFormat(number)
						&& (System.currentTimeMillis()) - timestamp > expiryTime) {
					// A number that is already pending keeps its first RateInfo and row id, but it
					// is still appended to the request again.
					if (!rates.containsKey(number)) {
						RateInfo rateInfo = new RateInfo(cursor.getInt(cursor
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID)), number);
						rates.put(number, rateInfo);
					}
					buffer.append(number).append(",");
				}
			}
			cursor.close();
		}

		if (buffer.length() > 0) {
			fetchRate(buffer.toString());
		}
	}

	/**
	 * After sync, the query targets this app's profile data rows by mime type; before sync, it
	 * targets the contact's plain phone rows. The fields set here feed the very next query, so the
	 * two calls must stay together.
	 */
	private void setUri(String id) {
		if(sharedPreferences.getBoolean(syncPerformedKey, false)) {
			uri = ContactsContract.Data.CONTENT_URI;
			where = ContactsContract.Data.CONTACT_ID + "=?" + " AND " + ContactsContract.Data.MIMETYPE + "=?";
			params = new String[] { id, zaldatiaProfileMimeType };	
		}else {
			uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
			where = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?";
			params = new String[] { id };
		}
	}

	private void fetchRate(String numbers) {
		CallRateUtil.getInstance().fetchCallRate(context, onRateResponse, numbers);
	}

	public RateInfo getRateInfo(String number) {
		synchronized (ratesLock) {
			return rates.get(number);
		}
	}
	
	public RateInfo removeRateInfo(String number) {
		synchronized (ratesLock) {
			return rates.remove(number);
		}
	}

	/**
	 * Writes entries whose rate has already arrived but which the callback could not write because
	 * sync had not yet been performed; nothing is written until the sync flag is true.
	 */
	public void updateRate() {
	    List<String> changeableNumbers ;
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		synchronized (ratesLock) {
			 changeableNumbers = new ArrayList<String>();
			for (String number : rates.keySet()) {
				// A Java monitor is reentrant for the thread holding it, so this nested lookup
				// under ratesLock does not block.
				RateInfo rateInfo = getRateInfo(number);
				// If sync is performed and the rate has been fetched, update the rates
				if(sharedPreferences.getBoolean(syncPerformedKey, false) && rateInfo.rateFetched ){
					ContactsManager.updateRate(ops, rateInfo, zaldatiaProfileMimeType);
					changeableNumbers.add(number);
				}
			}
			// Keys are removed after the loop, because removing from a HashMap while iterating its
			// key set would throw ConcurrentModificationException.
			for (String key : changeableNumbers) {
				rates.remove(key);
			}
		}

		// The batch is committed after the lock is released, so other threads can use the map
		// while the provider runs it.
		if(ops.size() > 0) {
			ContactsManager.commitChanges(context.getContentResolver(),
					ops);
		}
	}

	/**
	 * Rate details for one phone data row, filled from a CallRateResponse and passed to
	 * ContactsManager.updateRate.
	 */
	public class RateInfo {
		/**
		 * The _ID of the phone or profile data row that the number came from.
		 */
		private int dataId;
		private String number;
		private int rate;
		private boolean zaldatiaUser;
		private String callPackageInfo;
		private String smsPackageInfo;
		private String currencySymbol;
		private int mintues;
		private int smsRate;
		private boolean routable;
		private int smsCount;
		private boolean signUpPacakge;
		/**
		 * Set only by the response callback; updateRate writes only entries that carry this flag.
		 */
		private boolean rateFetched;

		private long expiryTime;

		public RateInfo() {

		}

		public RateInfo(int id, String number) {
			setDataId(id);
			setNumber(number);

		}

		public void setDataId(int dataId) {
			this.dataId = dataId;
		}

		public int getDataId() {
			return dataId;
		}

		public void setNumber(String number) {
			this.number = number;
		}

		public String getNumber() {
			return number;
		}

		public void setRate(int rate) {
			this.rate = rate;
		}

		public int getRate() {
			return rate;
		}

		public void setSmsPackageInfo(String smsPackageInfo) {
			this.smsPackageInfo = smsPackageInfo;
		}

		public String getSmsPackageInfo() {
			return smsPackageInfo;
		}

		public void setCallPackageInfo(String callPackageInfo) {
			this.callPackageInfo = callPackageInfo;
		}

		public String getCallPackageInfo() {
			return callPackageInfo;
		}

		public void setZaldatiaUser(boolean zaldatiaUser) {
			this.zaldatiaUser = zaldatiaUser;
		}

		public boolean isZaldatiaUser() {
			return zaldatiaUser;
		}

		public void setExpiryTime(long expiryTime) {
			this.expiryTime = expiryTime;
		}

		public long getExpiryTime() {
			return expiryTime;
		}

		public void setMintues(int mintues) {
			this.mintues = mintues;
		}

		public int getMintues() {
			return mintues;
		}

		public String getCurrencySymbol() {
			return currencySymbol;
		}

		public void setCurrencySymbol(String currencySymbol) {
			this.currencySymbol = currencySymbol;
		}

		public void setSmsRate(int smsRate) {
			this.smsRate = smsRate;
		}

		public int getSmsRate() {
			return smsRate;
		}

		public void setRoutable(boolean routable) {
			this.routable = routable;
		}

		public boolean isRoutable() {
			return routable;
		}

		public void setSmsCount(int smsCount) {
			this.smsCount = smsCount;
		}

		public int getSmsCount() {
			return smsCount;
		}

		public void setSignUpPacakge(boolean signUpPacakge) {
			this.signUpPacakge = signUpPacakge;
		}

		public boolean isSignUpPacakge() {
			return signUpPacakge;
		}
	}

	/**
	 * Notified after each non-null rate response has been processed and any batch committed.
	 */
	public interface RateResponse {
		public void onCallRateResponse();
	}

	public void setRateResponse(RateResponse rateResponse) {
		this.rateResponse = rateResponse;
	}

	public RateResponse getRateResponse() {
		return rateResponse;
	}

}
