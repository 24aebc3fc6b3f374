/*
 * Binds rows of a phone-number cursor into contact cards showing the number, its type, a country
 * flag and either free call and SMS labels or paid rates. newView inflates a card and caches its
 * child views in a holder, and bindView fills them per row. bindView also stores the number,
 * currency symbol, free flag and SMS rate or package as keyed tags on the call and SMS panels. The
 * network snapshot and speed threshold are fixed in the constructor and reused for every bind.
 */
package com.zaldatia.widget;

import android.content.Context;
import android.database.Cursor;
import android.net.NetworkInfo;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldatia.R;
import com.zaldatia.Zaldatia;
import com.zaldatia.im.PresenceIMHandler;
import com.zaldatia.service.ContactsRateProcessor;
import com.zaldatia.utils.CallUtil;
import com.zaldatia.utils.NetworkUtils;
import com.zaldatia.utils.PhoenixPreference;
import com.zaldatia.utils.PhoenixUtil;
import com.zaldatia.utils.country.CountryFlagsUtil;

public class ContactCardAdapter extends CursorAdapter {
	
	/**
	 * Taken once at construction and never refreshed here, so bindView judges every row by the
	 * network that was active when the adapter was built.
	 */
	private NetworkInfo networkInfo;
	private Context context;
	private int networkType;

	public ContactCardAdapter(Context context, Cursor c, boolean isEdgeEnabled) {
		// False turns off auto-requery, so the adapter does not requery the cursor by itself when
		// content changes.
		super(context, c, false);
		this.context = context;
		// Minimum network subtype for mobile-data calling. It is compared with >= against the
		// speed subtype, so with EDGE enabled any subtype from GPRS up qualifies, otherwise only
		// UMTS and up.
		networkType = isEdgeEnabled ? TelephonyManager.NETWORK_TYPE_GPRS : TelephonyManager.NETWORK_TYPE_UMTS;
		networkInfo = NetworkUtils.getActiveNetworkInfo();
	}
	
	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// newView always attaches this holder before a fresh view is bound, so the cast finds it.
		final ContactCardViewHolder holder = (ContactCardViewHolder) view.getTag();
		
		final int contactNumberType = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
		final String contactNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1));
		holder.smsPanel.setTag(R.string.number_key, contactNumber);
		holder.callPanel.setTag(R.string.number_key, contactNumber);
		holder.contactNumber.setText(contactNumber);
		
		// A zero here selects the live lookup from ContactsRateProcessor; any other value makes
		// the cursor's columns the source for every rate field below.
		final long nativeRateContactId = cursor.getLong(cursor.getColumnIndex("data7"));
		
		// rates cached in the contact row are used unless a live rate lookup is needed
		final ContactsRateProcessor.RateInfo phoenixRateInfo = (nativeRateContactId == 0) ? ContactsRateProcessor.getInstance().getRateInfo(contactNumber) : null;
		
		final String contactCurrencyType = ((phoenixRateInfo == null) ? cursor.getString(cursor.getColumnIndex("data8")) : phoenixRateInfo.getCurrencySymbol());
		// A missing currency is stored as an empty string so the tag is never null.
		holder.smsPanel.setTag(R.string.service_rate_currency_symbol, (contactCurrencyType != null) ? contactCurrencyType : "");
		holder.callPanel.setTag(R.string.service_rate_currency_symbol, (contactCurrencyType != null) ? contactCurrencyType : "");

		// Free service needs a data path, either Wi-Fi with Wi-Fi calling enabled or mobile data
		// at or above the networkType threshold with mobile-data calling enabled, and the contact
		// must be online under its dash-free number.
		if(((NetworkUtils.isWifiConnected() && PhoenixPreference.getWifiCalling(this.context)) || (this.networkInfo != null && NetworkUtils.getSpeedSubtype(this.networkInfo) >= this.networkType && PhoenixPreference.getMobileDataCalling(this.context)))
		   && PresenceIMHandler.getInstance().isContactOnline(PhoenixUtil.excludeDashesFromNumber(contactNumber))){
			updateViews(holder, true);
			holder.smsPanel.setTag(R.string.is_free_service, true);
			holder.callPanel.setTag(R.string.is_free_service, true);
			// In the free case the SMS rate tag gets the -1 sentinel and the currency tags set
			// above are cleared again.
			holder.smsPanel.setTag(R.string.service_contact_sms_rate, "-1");
			holder.smsPanel.setTag(R.string.service_rate_currency_symbol, "");
			holder.callPanel.setTag(R.string.service_rate_currency_symbol, "");
		}
		else{
			updateViews(holder, false);
			holder.smsPanel.setTag(R.string.is_free_service, false);
			holder.callPanel.setTag(R.string.is_free_service, false);
			
			//set call package, rate and sms package and rate info
			final String nativeRateSmsPackage = (phoenixRateInfo == null ? cursor.getString(cursor.getColumnIndex("data5")) : phoenixRateInfo.getSmsPackageInfo());
			final int nativeRateCallPackageMinutes = (phoenixRateInfo == null ? cursor.getInt(cursor.getColumnIndex("data6")) : phoenixRateInfo.getMintues());
			final int nativeRateSmsPackageCount = (phoenixRateInfo == null ? cursor.getInt(cursor.getColumnIndex("data14")) : phoenixRateInfo.getSmsCount());
			final boolean nativeRateTrailPackage = (phoenixRateInfo == null ? cursor.getInt(cursor.getColumnIndex("data12")) == 1 : phoenixRateInfo.isSignUpPacakge());
			
			// Any positive minute allowance shows a package label instead of a price; the sign-up
			// flag picks the try-free text over the inclusive text.
			if (nativeRateCallPackageMinutes > 0) {
				holder.callRate.setText(nativeRateTrailPackage ? context.getString(R.string.lbl_try_free) : context.getString(R.string.lbl_inclusive));
			} else {
				//set call rate
				final int nativeRateRate = (phoenixRateInfo == null ? cursor.getInt(cursor.getColumnIndex("data4")) : phoenixRateInfo.getRate());
				// A rate of 5 with currency "$" shows "5$/min"; a zero rate, a missing currency or
				// the literal string "null" leaves the label empty.
				holder.callRate.setText((nativeRateRate > 0 && contactCurrencyType != null && !contactCurrencyType.equals("null")) ? (nativeRateRate + contactCurrencyType + "/min") : "");
			}
			
			if(nativeRateSmsPackageCount > 0){
				holder.textRate.setText(nativeRateTrailPackage ? context.getString(R.string.lbl_try_free) : context.getString(R.string.lbl_inclusive));
				// The package tag joins name and count, so package "Basic" with 50 messages
				// becomes "Basic/50".
				holder.smsPanel.setTag(R.string.service_contact_sms_package, nativeRateSmsPackage + "/" + nativeRateSmsPackageCount);
				holder.smsPanel.setTag(R.string.service_contact_sms_rate, "-1");
			}
			else{
				int smsRate =(phoenixRateInfo == null ? cursor.getInt(cursor.getColumnIndex("data9")) : phoenixRateInfo.getSmsRate());
				// Here the label is blanked for the currency string "0", not "null"; a rate of 3
				// with "€" shows "3€".
				holder.textRate.setText((smsRate > 0 && contactCurrencyType != null && !contactCurrencyType.equals("0") ? (smsRate + contactCurrencyType) : ""));
				// -1 marks no positive SMS rate, the same sentinel used for packages and the free
				// case.
				holder.smsPanel.setTag(R.string.service_contact_sms_rate, (smsRate > 0) ? String.valueOf(smsRate) : "-1");
			}
		}
		
		// Only home, mobile and work get their own labels; every other type value falls back to
		// other.
		switch(contactNumberType){
			case Phone.TYPE_HOME:
				holder.contactType.setText(context.getResources().getString(R.string.home));
				break;
			case Phone.TYPE_MOBILE:
				holder.contactType.setText(context.getResources().getString(R.string.mobile));
				break;
			case Phone.TYPE_WORK:
				holder.contactType.setText(context.getResources().getString(R.string.work));
				break;
			default:
				holder.contactType.setText(context.getResources().getString(R.string.other));
		}
		
		String phoneNumber = PhoenixUtil.excludeDashesFromNumber(contactNumber);
		if(!PhoenixUtil.isNumberInInternationFormat(phoneNumber)){
			// Requires the application object to be a Zaldatia instance, or the cast throws.
			CallUtil callUtil = new CallUtil((Zaldatia) context.getApplicationContext(), phoneNumber);
			phoneNumber = callUtil.getDialedNumberInInternationalFormat();
		}
		
		// Strips the international prefix so the flag lookup sees the country code first:
		// "+441234" and "00441234" both become "441234".
		if(phoneNumber.startsWith("00")){
			phoneNumber = phoneNumber.substring(2);
		}else if (phoneNumber.startsWith("+")) {
			phoneNumber = phoneNumber.substring(1);
		}
		
		int flagRes = CountryFlagsUtil.getFlagWithCode(phoneNumber); 
		// A zero resource id means no flag matched, so the generic nocountry image is shown.
		if(flagRes != 0)
			holder.countryImage.setImageResource(flagRes);
		else 
			holder.countryImage.setImageResource(R.drawable.nocountry);
		
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ContactCardViewHolder viewHolder = new ContactCardViewHolder();
		
		View view = inflater.inflate(R.layout.contact_card_item, parent, false);
		viewHolder.contactNumber = (TextView) view.findViewById(R.id.contact_number);
		viewHolder.contactType = (TextView) view.findViewById(R.id.contact_type);
		viewHolder.callRate = (TextView) view.findViewById(R.id.call_rate);
		viewHolder.callFree = (TextView) view.findViewById(R.id.call_free);
		viewHolder.textRate = (TextView) view.findViewById(R.id.sms_rate);
		viewHolder.textFree = (TextView) view.findViewById(R.id.sms_free);
		viewHolder.callPanel = (RelativeLayout) view.findViewById(R.id.call_panel);
		viewHolder.smsPanel = (RelativeLayout) view.findViewById(R.id.sms_panel);
		viewHolder.countryImage = (ImageView) view.findViewById(R.id.country_icon);
		
		view.setTag(viewHolder);
		
		return view;
	}
	
	/**
	 * Shows either the free labels or the rate labels, never both, for call and SMS alike.
	 */
	private void updateViews(ContactCardViewHolder holder, boolean isOnline) {
		holder.callFree.setVisibility(isOnline ? View.VISIBLE : View.GONE);
		holder.textFree.setVisibility(isOnline ? View.VISIBLE : View.GONE);
		holder.callRate.setVisibility(isOnline ? View.GONE : View.VISIBLE);
		holder.textRate.setVisibility(isOnline ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * Holds the child views found once in newView so bindView can reuse them without searching the
	 * layout again.
	 */
	private static final class ContactCardViewHolder{
		TextView contactNumber;
		TextView contactType;
		TextView callRate;
		TextView callFree;
		TextView textRate;
		TextView textFree;
		RelativeLayout callPanel;
		RelativeLayout smsPanel;
		ImageView countryImage;
	}

}
