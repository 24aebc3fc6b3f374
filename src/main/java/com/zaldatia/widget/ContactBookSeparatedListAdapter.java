/*
 * Fills a contacts list from a cursor of contacts. Each row shows a name, a letter header, a rate
 * or free-call label, a country flag and a photo. While the list is idle, bindView queries each
 * contact's data rows (built by setUri) and picks the number to call and the number to text,
 * storing them as keyed tags on the row view. Photos are decoded by ImageDbFetcher on a shared
 * three-thread pool, kept as soft references in mBitmapCache, and handed to ImageFetchHandler,
 * which sets them only if the icon still belongs to the same contact. Section lookups go to an
 * AlphabetIndexer that changeCursor rebuilds.
 */
package com.zaldatia.widget;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AlphabetIndexer;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.zaldatia.R;
import com.zaldatia.Zaldatia;
import com.zaldatia.data.beans.ContactType;
import com.zaldatia.im.PresenceIMHandler;
import com.zaldatia.log.Logger;
import com.zaldatia.service.ContactsRateProcessor;
import com.zaldatia.syncadapter.ContactsManager;
import com.zaldatia.utils.CallUtil;
import com.zaldatia.utils.NetworkUtils;
import com.zaldatia.utils.PhoenixPreference;
import com.zaldatia.utils.PhoenixUtil;
import com.zaldatia.utils.country.CountryFlagsUtil;
import com.zaldatia.utils.country.CurrentLocation;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import resource.whitelabel.vender.AppVenderResource;

public class ContactBookSeparatedListAdapter extends CursorAdapter implements
		SectionIndexer  {

	/**
	 * Message code for a decoded photo; clearImageFecthing drops pending messages with this code.
	 */
	private static final int FETCH_IMAGE_MSG = 1;
	private AlphabetIndexer alphaIndexer;
	/**
	 * Only setBusy writes it and isBusy reads it; volatile so a read on another thread sees the
	 * latest write.
	 */
	private volatile boolean isBusy;
	/**
	 * Row mode; when it is 3, bindView hides the rate panel and runs no data query.
	 */
	private int type;
	/**
	 * Keyed by contact id. Soft references let the VM free bitmaps under memory pressure, so a
	 * lookup can find a cleared entry, which readers then remove. Every access synchronizes on the
	 * map because pool threads write to it.
	 */
	public HashMap<Long, SoftReference<Bitmap>> mBitmapCache = null;
	/**
	 * Static, so every adapter instance shares it; created lazily in sendFetchImageMessage and set
	 * back to null by clearImageFetching.
	 */
	private static ExecutorService sImageFetchThreadPool;
	private ImageDbFetcher mImageFetcher;
	private Activity activity;
	/**
	 * Public so a scroll listener can set it; bindView skips the data query unless idle and skips
	 * photo requests during a fling.
	 */
	public int mScrollState;
	/**
	 * Icons still showing the placeholder; processMissingImageItems requests them again, and the
	 * handler removes each one once its photo is set.
	 */
	private HashSet<ImageView> mItemsMissingImages = null;
	private ImageFetchHandler mHandler;
	/**
	 * Display name of the row above the one being bound, used to decide whether the letter header
	 * is shown.
	 */
	private String prevName;
	private SharedPreferences sharedPreferences;
	private String syncPerformedKey;
	private String zaldatiaProfileMimeType;
	private String lblTryFree;
	private String lblInclusive;
	private String countryCode;
	/**
	 * Query target, selection and arguments, rebuilt by setUri for each row before bindView
	 * queries.
	 */
	private Uri uri;
	private String where;
	private String[] params;
	private int networkType;
	/**
	 * Read only in the constructor, so bindView's free-call check keeps using the network state
	 * from when the adapter was built.
	 */
	private NetworkInfo networkInfo;
	/**
	 * Decides in setUri whether the DATA11 filter is added; replaced by the two-argument
	 * changeCursor.
	 */
	private ContactType e_ContactType;

	/**
	 * With a null cursor, alphaIndexer stays null until changeCursor supplies one, so section
	 * lookups need a cursor first.
	 */
	public ContactBookSeparatedListAdapter(Activity context, Cursor cursor,
			int type, boolean onEdgeEnable) {
		super(context, cursor, false);
		this.type = type;
		activity = context;
		mScrollState = OnScrollListener.SCROLL_STATE_IDLE;
		mHandler = new ImageFetchHandler();
		mBitmapCache = new HashMap<Long, SoftReference<Bitmap>>();
		mItemsMissingImages = new HashSet<ImageView>();
		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		zaldatiaProfileMimeType = activity.getResources().getString(
				R.string.zaldatia_profile_mime_type);
		syncPerformedKey = activity
				.getString(R.string.sync_performed_pref_key);
		lblTryFree = activity.getString(R.string.lbl_try_free);
		lblInclusive = activity.getString(R.string.lbl_inclusive);
		countryCode = CurrentLocation.getInstance(activity)
				.getSelectedCountry().getCountryCC();
		// Minimum network subtype that allows free calls over mobile data
		networkType = onEdgeEnable ? 1 : 3;
		networkInfo = NetworkUtils.getActiveNetworkInfo();
		if (cursor != null) {
			alphaIndexer = alphaIndexerFor(cursor);
		}
		
		e_ContactType = ContactType.E_ALL_CONTACTS;
				
	}

	/**
	 * After a sync the query reads the contact's Data rows with the app's profile MIME type;
	 * before a sync it reads the contact's Phone rows. For example, contact id 42 after a sync
	 * gives params {"42", profile MIME type}, and app-contacts mode appends "1".
	 */
	private void setUri(Cursor cursor) {
		boolean isSyncPerformed = sharedPreferences.getBoolean(syncPerformedKey,
				false);
		if (isSyncPerformed) {
			uri = Data.CONTENT_URI;
			where = Data.CONTACT_ID + "=? AND "
					+ ContactsContract.Data.MIMETYPE + "=?";
			params = new String[] {
					""
							+ cursor.getInt(cursor
									.getColumnIndex(Contacts._ID)),
					zaldatiaProfileMimeType };
		} else {
			uri = Phone.CONTENT_URI;
			where = Phone.CONTACT_ID + "=?";
			params = new String[] { ""
					+ cursor.getInt(cursor.getColumnIndex(Contacts._ID)) };
		}
		
		// For app contacts only, rows are further limited to DATA11 = 1, which is passed as the
		// last parameter.
		if(e_ContactType==ContactType.E_APP_CONTACTS) {
			where += " AND " + Data.DATA11 + "=?";
			// The array is grown by one so the new placeholder has a matching argument; argument
			// order must follow placeholder order.
			params = Arrays.copyOf(params, params.length + 1);
			params[params.length - 1] = "1";
		}
	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}

	@Override
	public long getItemId(int position) {
		// Ids are list positions, not contact ids, which is why hasStableIds reports false.
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}


	/**
	 * newView creates one holder per inflated row and stores it as the view's plain tag; bindView
	 * reads it back. The keyed tags set in bindView use separate slots and do not disturb it.
	 */
	private static final class ContactViewHolder {
		TextView contactName;

		TextView rateInfo;

		ImageView contactIcon;

		ImageView zaldatia_tag;

		RelativeLayout contactInfo;

		TextView freeCall;

		DontPressWithHeader contactViewheader;
		
		ImageView countryIcon;
	}

	/*
	 * This function will change a cursor and set the particular contact type to appContacts/allContacts
	 */
	public void changeCursor(Cursor cursor,ContactType contactType) {
		// Set before the cursor swap so rows bound for the new cursor build their query with the
		// new filter.
		this.e_ContactType = contactType;
		changeCursor(cursor);
	}
	
	@Override
	public void changeCursor(Cursor cursor) {
		// Rebuilt before the superclass swaps cursors so that section lookups index the new
		// cursor.
		alphaIndexer = alphaIndexerFor(cursor);
		super.changeCursor(cursor);
	}

	/** Sections of the display names; the alphabet puts ' ' and '#' ahead of A–Z. */
	private static AlphabetIndexer alphaIndexerFor(Cursor cursor) {
		// AlphabetIndexer expects the cursor to be sorted by display name. With this alphabet,
		// section 0 is ' ', 1 is '#' and 2 is 'A', so 'C' is section 4.
		return new AlphabetIndexer(cursor, cursor
				.getColumnIndex(Contacts.DISPLAY_NAME), " #ABCDEFGHIJKLMNOPQRSTUVWXYZ");
	}
	
	
	/**
	 * Reduces the number to bare international digits, then looks up a flag. Local numbers go
	 * through CallUtil first, then a leading "00" or "+" is cut, so "0044…" and "+44…" both become
	 * "44…".
	 */
	public void setCountryFlag(ContactViewHolder viewHolder,String number)
	{
		
		String mobileNumber = PhoenixUtil.excludeDashesFromNumber(number);
		
		if (!PhoenixUtil.isNumberInInternationFormat(mobileNumber))
			mobileNumber = new CallUtil(((Zaldatia) activity.getApplicationContext()),
					mobileNumber).getDialedNumberInInternationalFormat();
		
		if (mobileNumber.startsWith("00")) {
			mobileNumber = mobileNumber.substring(2);
		} else if (mobileNumber.startsWith("+")) {
			 mobileNumber = mobileNumber
					.substring(1);
		}

		int resourceID = CountryFlagsUtil.getFlagWithCode(mobileNumber);
		// Zero is never a valid resource id, so it means no country matched and the no-country
		// drawable is used.
		if (resourceID != 0) {
			viewHolder.countryIcon.setImageResource(resourceID);
		} else {
			viewHolder.countryIcon.setImageResource(AppVenderResource.drawable.nocountry);
		}
	}
	
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ContactViewHolder viewHolder = (ContactViewHolder) view.getTag();
		long resourceId = cursor.getLong(cursor
				.getColumnIndex(Contacts._ID));
		if(resourceId==53)
		{
			Logger.i("Its Alex with multiple numbers");
		}
		String displayName = cursor.getString(cursor
				.getColumnIndex(Contacts.DISPLAY_NAME));
		viewHolder.contactName.setText(displayName);
		
		// Rows are recycled, so while scrolling the row is reset to a neutral state instead of
		// querying: rate panel visible, free label hidden, blank rate, no-country flag and tag
		// hidden.
		if (mScrollState != OnScrollListener.SCROLL_STATE_IDLE) {
			
			viewHolder.contactInfo.setVisibility(View.VISIBLE);
			viewHolder.freeCall.setVisibility(View.GONE);
			viewHolder.rateInfo.setText("");
			viewHolder.countryIcon.setImageResource(AppVenderResource.drawable.nocountry);
			if (viewHolder.zaldatia_tag.getVisibility() == View.VISIBLE) {
				viewHolder.zaldatia_tag.setVisibility(View.GONE);
			}
			
		} else if (type == 3) {
			viewHolder.contactInfo.setVisibility(View.GONE);
		} else {
			
			// setUri must run first because it fills uri, where and params from the current cursor
			// row.
			setUri(cursor);
			Cursor phCur = context.getContentResolver().query(uri, null, where,
					params, null);

			String resultPhoneNumber = null;
			// 999999 means no positive rate has been seen yet; tags then store -1 or an empty
			// string instead.
			int lowestRate = 999999;
			int lowestSMSRate = 999999;
			String rateCurrency = "";
			String resultSMSPhoneNumber = null;
			boolean callPhoneFound = false;
			boolean smsPhoneFound = false;
			// Set zaldatia tag
			if (phCur.moveToFirst()) {
				Logger.e("===============");
				Logger.e(displayName);
				Logger.e("ID::"+cursor.getLong(cursor
						.getColumnIndex(Contacts._ID)));
				Logger.e("DATA11::"+phCur.getInt(phCur.getColumnIndex(Data.DATA11)));
				if (phCur.getInt(phCur.getColumnIndex(Data.DATA11)) == 1) {
					if (viewHolder.zaldatia_tag.getVisibility() == View.GONE) {
						viewHolder.zaldatia_tag.setVisibility(View.VISIBLE);
					}
				} else {
					if (viewHolder.zaldatia_tag.getVisibility() == View.VISIBLE) {
						viewHolder.zaldatia_tag.setVisibility(View.GONE);
					}
				}
			}

			// Each data row is examined in turn. The loop ends early at the first number that
			// qualifies for a free call; otherwise it keeps the best call and SMS choices found so
			// far.
			if (phCur != null && phCur.moveToFirst()) {
				do {
					boolean isSignupPackage = false;
					int k = 0;
					String phoneNumber = phCur.getString(phCur
							.getColumnIndex(Phone.NUMBER));
					// The first row's number is the default for both SMS and call until a better
					// row replaces it.
					if (resultSMSPhoneNumber == null) {
						resultSMSPhoneNumber = phoneNumber;
					}

					if (resultPhoneNumber == null) {
						resultPhoneNumber = phoneNumber;
						setCountryFlag(viewHolder,resultPhoneNumber);
					}

					// Zaldatia to Zaldatia cheking will start here..
					if (((NetworkUtils.isWifiConnected() && PhoenixPreference.getWifiCalling(activity)) || ((networkInfo != null
							&& NetworkUtils.getSpeedSubtype(networkInfo) >= networkType && 
							 PhoenixPreference.getMobileDataCalling(activity))))
							&&
							PresenceIMHandler.getInstance().isContactOnline(
								PhoenixUtil
										.excludeDashesFromNumber(phoneNumber))) {
						
						viewHolder.contactInfo.setVisibility(View.GONE);
						viewHolder.freeCall.setVisibility(View.VISIBLE);
						view.setTag(AppVenderResource.string.is_free_service, true);
						view.setTag(AppVenderResource.string.service_contact_sms_rate, ""+-1);
						view.setTag(AppVenderResource.string.service_rate_currency_symbol, "");
						phoneNumber = PhoenixUtil
								.excludeDashesFromNumber(phoneNumber);
						view.setTag(AppVenderResource.string.call_phone_number, phoneNumber);
						view.setTag(AppVenderResource.string.sms_phone_number, phoneNumber);
						setCountryFlag(viewHolder, resultPhoneNumber);
						
						break;

					}
					
					viewHolder.contactInfo.setVisibility(View.VISIBLE);
					viewHolder.freeCall.setVisibility(View.GONE);
					// When DATA7 is 0, fresh info is requested from ContactsRateProcessor for the
					// E.164 form of the number. If that returns null, or DATA7 is non-zero, the
					// row's own columns are used.
					long rateExpiryTime = phCur
							.getLong(phCur.getColumnIndex(Phone.DATA7));
					ContactsRateProcessor.RateInfo info = null;
					// Check for the web response
					if (rateExpiryTime == 0) {
						String mobileNumber = ContactsManager.convertToE164(phoneNumber,
								context);
						info = ContactsRateProcessor.getInstance().getRateInfo(mobileNumber);
					}
					
					/*
					 * If web response is null then set the default rate offered by country save else set offered by zaldatia
					 */
					String smsPackage = (info == null) ? phCur
							.getString(phCur.getColumnIndex(Phone.DATA5))
							: info.getSmsPackageInfo();
					
					int smsCount =  (info == null) ? phCur
								.getInt(phCur.getColumnIndex(Phone.DATA14))
								: info.getSmsCount();
					
					/*
					 * Set the actual package minutes to check if its equal to 0
					 */
					int callPackageMin = (info == null) ? phCur
							.getInt(phCur.getColumnIndex(Phone.DATA6))
							: info.getMintues();
								
					if (info == null) {
						// DATA12 equal to 1 marks a sign-up package when no fresh info is
						// available.
						if (phCur.getInt(phCur.getColumnIndex(Phone.DATA12)) != 1) {
							isSignupPackage = false;
						} else {
							isSignupPackage = true;
						}
					} else {
						isSignupPackage = info.isSignUpPacakge();
					}
					
					// The first row with a positive SMS count wins and locks the SMS choice. Until
					// then the lowest positive SMS rate is kept: rates 5, 3 and 0 give 3, since 0
					// is ignored.
					if(!smsPhoneFound)
					{
						if(smsCount > 0)
						{	
							smsPhoneFound = true;
							view.setTag(AppVenderResource.string.service_contact_sms_package, smsPackage+"/"+smsCount);
							resultSMSPhoneNumber = phoneNumber;
							
							view.setTag(AppVenderResource.string.service_contact_sms_rate, ""+-1);
								
						}
						else
						{	
							
							int smsRate = (info == null) ? phCur
									.getInt(phCur.getColumnIndex(Phone.DATA9))
									: info.getSmsRate();
									
							if(smsRate>0 && lowestSMSRate > smsRate)
							{
								resultSMSPhoneNumber = phoneNumber;
								
								rateCurrency = (info == null) ? phCur.getString(phCur
										.getColumnIndex(Phone.DATA8)) : info.getCurrencySymbol();
								
								
								lowestSMSRate = smsRate;	
							}
							
							// Written on every row, so the tag always holds the lowest rate seen
							// so far, or -1 if none.
							view.setTag(AppVenderResource.string.service_contact_sms_rate, (lowestSMSRate== 999999)?""+-1:String.valueOf(lowestSMSRate));
							
							view.setTag(AppVenderResource.string.service_rate_currency_symbol,rateCurrency!=null ? rateCurrency:"");
							
						}
				
				      	view.setTag(AppVenderResource.string.sms_phone_number, PhoenixUtil
						.excludeDashesFromNumber(resultSMSPhoneNumber));
						
					}
					
					// Reset on every row that is not free, so a recycled view never keeps a stale
					// true.
					view.setTag(AppVenderResource.string.is_free_service, false);

					// The first row with positive package minutes wins and locks the call choice,
					// labelled with the try-free text for a sign-up package and the inclusive text
					// otherwise.
					if(!callPhoneFound)
					{	
						if (callPackageMin > 0) {
							callPhoneFound = true;
							resultPhoneNumber = phoneNumber;
							if (isSignupPackage) {
								viewHolder.rateInfo.setText(lblTryFree);
								
							} else {
								viewHolder.rateInfo.setText(lblInclusive);
							}
							
							setCountryFlag(viewHolder,resultPhoneNumber);
							
		
						} else {
							/*
							 * Check for rate_offered_by
							 */
		
							k = (info == null) ? phCur.getInt(phCur
									.getColumnIndex(Phone.DATA4)) : info.getRate();
		
							if (k > 0 && lowestRate > k) {
								resultPhoneNumber = phoneNumber;
								lowestRate = k;
								
								setCountryFlag(viewHolder, resultPhoneNumber);
								
								// rateCurrency is shared with the SMS branch, so the stored
								// currency is whichever branch assigned it last.
								rateCurrency = (info == null) ? phCur.getString(phCur
										.getColumnIndex(Phone.DATA8)) : info.getCurrencySymbol();
		
							}
							viewHolder.rateInfo
									.setText((lowestRate == 999999) ? ""
											: lowestRate
													+ rateCurrency
													+ "/min");
		
							view.setTag(AppVenderResource.string.service_contact_call_rate,
									(lowestRate == 999999) ? "" : String.valueOf(lowestRate));
							view.setTag(AppVenderResource.string.service_rate_currency_symbol, rateCurrency!=null ? rateCurrency : "");
							
						}
						view.setTag(AppVenderResource.string.call_phone_number, PhoenixUtil
								.excludeDashesFromNumber(resultPhoneNumber));
						
					}

				} while (phCur.moveToNext());

			}

			phCur.close();
		}

		// The photo key is the contact id, not a photo row id.
		long photoId = resourceId;
		ImageView contactIcon = viewHolder.contactIcon;
		// The tag lets the handler check, after an async decode, that the icon still shows the
		// same contact.
		contactIcon.setTag(new PhotoInfo(cursor.getPosition(), photoId));

		if (photoId == 0L) {
			contactIcon.setImageResource(AppVenderResource.drawable.avatar);
		} else {
			Bitmap bitmap = null;
			// A cleared soft reference is removed here so the next miss triggers a new fetch.
			synchronized (mBitmapCache) {
				SoftReference<Bitmap> thumb = mBitmapCache.get(photoId);
				if (thumb != null) {
					bitmap = thumb.get();
					if (bitmap == null)
						mBitmapCache.remove(photoId);
				}
			}
			if (bitmap != null) {
				contactIcon.setImageBitmap(bitmap);
			} else {
				contactIcon.setImageResource(AppVenderResource.drawable.avatar);
				mItemsMissingImages.add(contactIcon);
				// During a fling the icon only joins the missing set; processMissingImageItems
				// requests it later.
				if (mScrollState != OnScrollListener.SCROLL_STATE_FLING) {
					sendFetchImageMessage(contactIcon);
				}
			}
		}
		// Peeks at the previous row's name and then steps forward again, because the cursor must
		// stay on the row being bound. If moveToPrevious fails, prevName keeps its last value.
		if (cursor.getPosition() > 0 && cursor.moveToPrevious()) {
			prevName = cursor.getString(cursor
					.getColumnIndex(Contacts.DISPLAY_NAME));
			cursor.moveToNext();
		} else if (cursor.getPosition() == 0) {
			prevName = null;
		}

		// The header is hidden when both names start with the same letter, ignoring case: "anna"
		// after "Adam" hides it, while "Bob" shows "B".
		if (prevName != null
				&& displayName.toUpperCase().charAt(0) == prevName
						.toUpperCase().charAt(0)) {
			viewHolder.contactViewheader.setVisibility(View.GONE);
		} else {
			viewHolder.contactViewheader.setVisibility(View.VISIBLE);
			viewHolder.contactViewheader.setText(String.valueOf(displayName
					.toUpperCase().charAt(0)));
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// The view lookups are done once here and cached in the holder, so bindView avoids
		// findViewById on each bind.
		final LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ContactViewHolder viewHolder = new ContactViewHolder();
		View view = inflater.inflate(AppVenderResource.layout.contact_item, parent,
				false);
		viewHolder.contactName = (TextView) view
				.findViewById(AppVenderResource.id.contact_name);
		viewHolder.rateInfo = (TextView) view
				.findViewById(AppVenderResource.id.rate_info);
		viewHolder.contactIcon = (ImageView) view
				.findViewById(AppVenderResource.id.contact_icon);
		viewHolder.zaldatia_tag = (ImageView) view
				.findViewById(AppVenderResource.id.zaldatia_tag);
		viewHolder.contactViewheader = (DontPressWithHeader) view
				.findViewById(AppVenderResource.id.header_view);

		viewHolder.contactInfo = (RelativeLayout) view
				.findViewById(AppVenderResource.id.contact_info);

		viewHolder.freeCall = (TextView) view
				.findViewById(AppVenderResource.id.freeCall);
		
		viewHolder.countryIcon = (ImageView)view
		.findViewById(AppVenderResource.id.country_icon);

		view.setTag(viewHolder);
		return view;

	}

	public void setBusy(boolean busy) {
		this.isBusy = busy;
	}

	public boolean isBusy() {
		return isBusy;
	}

	/*
	 * SectionIndexer implementation
	 */

	@Override
	public int getPositionForSection(int sectionIndex) {

		// These lookups rely on alphaIndexer having been built from a cursor.
		return alphaIndexer.getPositionForSection(sectionIndex);
	}

	@Override
	public int getSectionForPosition(int position) {

		return alphaIndexer.getSectionForPosition(position);
	}

	@Override
	public Object[] getSections() {

		return alphaIndexer.getSections();
	}

	// Tag of a contact icon view
	static final class PhotoInfo {
		public PhotoInfo(int position, long photoId) {
			this.position = position;
			this.photoId = photoId;
		}

		public int position;

		public long photoId;

	}

	/*
	 * List fling section
	 */

	public void processMissingImageItems(AbsListView view) {
		// Items stay in the set until their photo is delivered, so repeated calls may fetch the
		// same photo more than once.
		ImageView imageView = null;
		for (Iterator<ImageView> iter = mItemsMissingImages.iterator(); iter
				.hasNext();) {
			imageView = iter.next();
			sendFetchImageMessage(imageView);
		}
	}

	/**
	 * Fetch missing image for an ImageView..
	 * 
	 * @param view
	 *            The ImageView
	 */
	private void sendFetchImageMessage(ImageView view) {
		// An icon whose tag is missing or has a zero id is skipped.
		PhotoInfo info = (PhotoInfo) view.getTag();
		if (info != null) {
			long photoId = info.photoId;
			if (photoId != 0L) {
				// This field is overwritten on each call; each fetcher is kept alive only by the
				// pool queue.
				mImageFetcher = new ImageDbFetcher(photoId, view);
				// Locking the activity makes concurrent first requests from this adapter create
				// one pool; a fixed pool runs at most three decodes at once.
				synchronized (activity) {
					if (sImageFetchThreadPool == null) {
						sImageFetchThreadPool = Executors.newFixedThreadPool(3);
					}
					sImageFetchThreadPool.execute(mImageFetcher);
				}
			}
		}
	}

	/*
	 * Thread for fetching image
	 */

	private class ImageDbFetcher implements Runnable {
		private ImageView mImageView;

		long mPhotoId;

		public ImageDbFetcher(long photoId, ImageView imageView) {
			mPhotoId = photoId;
			mImageView = imageView;
		}

		public void run() {
			// Checked before decoding; Thread.interrupted() is static, tests the current thread
			// and clears its interrupt flag, which shutdownNow sets.
			if (activity.isFinishing())
				return;
			if (Thread.currentThread().interrupted())
				return;
			Bitmap photo = null;

			// Fetch the thumbnail
			try {
				Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, mPhotoId);
		        if (contactUri != null) {
		            InputStream photoDataStream = Contacts.openContactPhotoInputStream(activity.getContentResolver(), 
		                    contactUri);
		            // A null stream means the contact has no photo, and the avatar placeholder
		            // stays.
		            if (photoDataStream != null) {
		                photo = BitmapFactory.decodeStream(photoDataStream);
		            }
		        }
			} catch (OutOfMemoryError e) {
				// Not enough memory; skip this fetch and try again later.
			}

			if (photo != null) {
				synchronized (mBitmapCache) {
					// The bitmap is cached before the message is sent because the message carries
					// only the view and the handler reads the bitmap from the cache by id.
					mBitmapCache.put(mPhotoId, new SoftReference<Bitmap>(photo));
				}

				if (Thread.currentThread().interrupted())
					return;
				Message msg = new Message();
				msg.what = FETCH_IMAGE_MSG;
				msg.obj = mImageView;
				mHandler.sendMessage(msg);
			}
		}

	}

	// Delivers fetched images to their views
	private class ImageFetchHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// Messages for a finishing activity are dropped without touching views.
			if (activity.isFinishing())
				return;

			switch (msg.what) {
			case FETCH_IMAGE_MSG: {
				ImageView imageView = (ImageView) msg.obj;
				if (imageView == null)
					break;
				PhotoInfo info = (PhotoInfo) imageView.getTag();
				if (info == null)
					break;
				long photoId = info.photoId;
				if (photoId == 0L)
					break;

				SoftReference<Bitmap> photoRef;
				synchronized (mBitmapCache) {
					photoRef = mBitmapCache.get(photoId);
				}
				if (photoRef == null)
					break;
				Bitmap photo = photoRef.get();
				// A reference cleared between caching and delivery is removed, and the icon keeps
				// its placeholder until another request.
				if (photo == null) {
					synchronized (mBitmapCache) {
						mBitmapCache.remove(photoId);
					}
					break;
				}

				// Make sure the photo belongs to the right position
				// (cursor position has not changed)
				synchronized (imageView) {
					// The tag is read again because the view may have been rebound while the
					// decode ran; a different id discards the result.
					info = (PhotoInfo) imageView.getTag();
					long currentPhotoId = info.photoId;
					if (currentPhotoId != photoId)
						break;
					imageView.setImageBitmap(photo);

					mItemsMissingImages.remove(imageView);
				}

				break;
			}
			}
		}

		/**
		 * Only drops queued deliveries; fetches already running can still post afterwards.
		 */
		public void clearImageFecthing() {
			removeMessages(FETCH_IMAGE_MSG);
		}
	}

	/**
	 * shutdownNow interrupts running fetchers and discards queued ones; nulling the pool lets a
	 * later request build a new one. The bitmap cache and missing set are kept.
	 */
	public void clearImageFetching() {
		synchronized (activity) {
			if (sImageFetchThreadPool != null) {

				sImageFetchThreadPool.shutdownNow();
				sImageFetchThreadPool = null;
			}
		}
		mHandler.clearImageFecthing();
	}
}
