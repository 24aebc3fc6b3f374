/*
 * Decides how an outgoing call should be placed: through the regular operator, or through the app
 * over Wi-Fi, mobile data or a local access route. The constructor captures the SIM's MCC, the
 * selected country from CurrentLocation and the dialed number rewritten to a leading-plus form.
 * shouldZaldatiaRout matches that stored number against the country's regular-expression rules
 * (local, national, international; fixed or mobile) to get a RoutingDecision. calculateCallType
 * combines that routable flag with network state and user preferences to pick a ROUTE_VIA_* or
 * refusal code. isInternationalNumber compares calling codes and records the dialed code, which
 * isOnEURoaming reads later, so call order affects that result. Static helpers read telephony
 * identifiers and log the user out.
 */
package com.zaldatia.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.zaldatia.R;
import com.zaldatia.Zaldatia;
import com.zaldatia.c2dm.C2DMessaging;
import com.zaldatia.data.beans.country.Country;
import com.zaldatia.data.beans.country.Region;
import com.zaldatia.im.PresenceIMHandler;
import com.zaldatia.template.VMUtilsImp;
import com.zaldatia.utils.country.CountryCodesUtil;
import com.zaldatia.utils.country.CountryListParser;
import com.zaldatia.utils.country.CurrentLocation;

import java.io.Serializable;
import java.util.regex.Pattern;

import resource.whitelabel.vender.AppVenderResource;

public class CallUtil {

	/**
	 * Result of shouldZaldatiaRout. Defaults to not routable, with termination over 3G allowed.
	 */
	public static class RoutingDecision implements Serializable {

		/**
		 * Set only once, at the end of shouldZaldatiaRout, from the outcome of the whole pattern
		 * cascade.
		 */
		boolean routable = false;
		
		/**
		 * First copied from the selected country's GSM-termination-over-data flag, then forced to
		 * true when an international-format number does not carry the country's own calling code.
		 */
		boolean sipTerminationOver3g = true;
		
		public boolean isRoutable() {
			return routable;
		}

		public void setRoutable(boolean routable) {
			this.routable = routable;
		}

		public boolean isSipTerminationOver3g() {
			return sipTerminationOver3g;
		}

		public void setSipTerminationOver3g(boolean sipTerminationOver3g) {
			this.sipTerminationOver3g = sipTerminationOver3g;
		}
	}
	
	/**
	 * Lengths of the international dialing prefix, returned by getCountryCodePrefixLength and used
	 * as substring offsets in isInternationalNumber; length 0 stands for a bare leading 1 when the
	 * current country code is 1.
	 */
	private static final int COUNTRY_CODE_PREFIX_0_LENGTH = 0;
	private static final int COUNTRY_CODE_PREFIX_1_LENGTH = 1;
	private static final int COUNTRY_CODE_PREFIX_2_LENGTH = 2;
	private static final int COUNTRY_CODE_PREFIX_3_LENGTH = 3;
	/**
	 * Returned by getNumberType and getCountryCodePrefixLength when no prefix rule applies; also
	 * stored as the text "-1" in mCurrentCountryCode until a country is known.
	 */
	private static final int INVALID_COUNTRY_CODE = -1;
	/**
	 * Returned by getNumberType for a number starting with a single 1 in country code 1 or 61;
	 * since it is above -1, shouldZaldatiaRout sends such numbers down the international-format
	 * branch.
	 */
	private static final int INVALID_ROUTING_STATE = 0;
	
	/**
	 * Result codes of calculateCallType; they are identifiers only, and their numeric order
	 * carries no meaning in this class.
	 */
	public static final int ROUTE_VIA_OPERATOR = 1;
	public static final int ROUTE_VIA_ZALDATIA_FREE = 5;
	public static final int ROUTE_VIA_ZALDATIA_OUT = 2;
	public static final int ROUTE_VIA_ZALDATIA_MOBILE_DATA_FREE = 3;
	public static final int ROUTE_VIA_ZALDATIA_MOBILE_DATA_OUT = 4;
	public static final int ROUTE_VIA_ZALDATIA_LOCAL = 6;
	public static final int USER_NEED_VERIFICATION = 7;
	public static final int USER_ON_ROAMING = 8;
	public static final int USER_ON_FLIGHT_MODE = 9;
	public static final int OPERATOR_NOT_AVAILABLE = 10;
	public static final int ZALDATIA_LOCAL_NOT_ALLOWED = 11;
	public static final int NATIONAL_CALL_NOT_ALLOWED_WITH_WIFI = 12;
	public static final int NATIONAL_CALL_NOT_ALLOWED_WITH_MOBILE_DATA = 13;
	public static final int NATIONAL_CALL_NOT_ALLOWED_WITH_LOCAL = 14;

	/**
	 * Calling code of the selected country, used to strip and compare leading digits; stays "-1"
	 * when no country is selected.
	 */
	private String mCurrentCountryCode;

	private CurrentLocation currentLocation;
	private String mPhoneNumber;
	
	private static final String DEFAULT_IMSI = "000000000000000";
	private static final String DEFAULT_MCC = "00000";

	/**
	 * MCC taken from the SIM's subscriber id; compared with mCurrentMcc to detect roaming.
	 */
	private String mDefaultMcc;

	private Country mCountry;

	/**
	 * Copied from the selected country at construction; false when none is selected, which turns
	 * off the prefix check in isInternationalNumber.
	 */
	private boolean isCarabian;

	/**
	 * MCC of the country selected in CurrentLocation; null when no country is selected.
	 */
	private String mCurrentMcc;

	/**
	 * Digits after the dialing prefix, as many as the current calling code has, written by
	 * isInternationalNumber; null until that method has matched a prefix.
	 */
	private String mDialedNumberCountryCode;
	
	/**
	 * The 11-prefixed variants below are checked so that 00, 011 or + followed by 11 is not taken
	 * as an international dialing prefix.
	 */
	private static final String NUMBER_PREFIX_11 = "11";
	private static final String NUMBER_PREFIX_PLUS = "+";
	private static final String NUMBER_PREFIX_PLUS_11 = "+11";
	private static final String NUMBER_PREFIX_00 = "00";
	private static final String NUMBER_PREFIX_011 = "011";
	private static final String NUMBER_PREFIX_0111 = "0111";
	private static final String NUMBER_PREFIX_0011 = "0011";
	private static final String NUMBER_PREFIX_1 = "1";

	private Context mContext ;

	/**
	 * When true, calculateCallType lowers its mobile-data speed threshold so EDGE connections
	 * qualify for data calling.
	 */
	private boolean edgeEnabled;
	
	// number is not mandatory....
	public CallUtil(Zaldatia zaldatia, String aPhoneNumber) {
		
		mContext = zaldatia;
		
		// Sentinel kept if the location or selected country is missing below.
		mCurrentCountryCode = "" + INVALID_COUNTRY_CODE;

		mDefaultMcc = getDefaultOperatorMcc(zaldatia);
		
		// currentLocation must be assigned before the number is converted on the next line,
		// because convertToInternationalFormat and getNumberType read it.
		currentLocation = CurrentLocation.getInstance(zaldatia);
		// set number
		mPhoneNumber = convertToInternationalFormat(aPhoneNumber);
		
		// With no location or country, the code stays "-1", mCurrentMcc stays null and isCarabian
		// false; isOnRoaming then reports roaming because the SIM MCC never equals null.
		if(currentLocation != null) {
			mCountry = currentLocation.getSelectedCountry();
			if(mCountry != null) {
				mCurrentCountryCode = mCountry.getCountryCC();
				mCurrentMcc = currentLocation.getSelectedMCC();
				isCarabian = mCountry.isCarabian();
			}
		}
		
		try {
			// parseBoolean yields true only for the text "true" in any case; a missing resource
			// throws and is swallowed, leaving EDGE calling off.
			edgeEnabled = Boolean.parseBoolean(mContext.getString(R.string.should_enable_calling_on_edge));
		} catch (Exception e) {
		}
	}

	public boolean isOnRoaming() {
		// Example: SIM MCC "204" with a selected country of MCC "234" gives true; matching MCCs
		// give false.
		return !mDefaultMcc.equals(mCurrentMcc);
	}

	public boolean isOnEURoaming() {

		// The dialed calling code is whatever the most recent isInternationalNumber call stored,
		// so call that first for a meaningful answer.
		return RoamingHandler.isEURoamingAvailable(mPhoneNumber, mDefaultMcc, mCurrentMcc, mCurrentCountryCode, mDialedNumberCountryCode);
	}

	public static boolean isNetworkRoaming() {
		
		boolean isNetworkOnRoaming = false;
		TelephonyManager telManager = SystemServicesUtil.getInstance().getTelephonyManager();
		// Without a telephony manager, for example on a device with no telephony service, the
		// device is reported as not roaming.
		if (telManager != null) {
			isNetworkOnRoaming = telManager.isNetworkRoaming();
		}
		return isNetworkOnRoaming;
	}

	public static String getDeviceId() {
		String imei = DEFAULT_IMSI;
		TelephonyManager telManager = SystemServicesUtil.getInstance().getTelephonyManager();
		// Falls back to the default constant whenever the device id is null.
		if (telManager.getDeviceId() != null) {
			imei = telManager.getDeviceId();
		}
		return imei;
	}

	public static boolean isDialerAvailable() {
		boolean isDialerAvailable = false;
		TelephonyManager telManager = SystemServicesUtil.getInstance().getTelephonyManager();
		if (telManager != null) {
			// If any phone type other than NONE is encountered, then we can
			// conclude the device is a phone
			if (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
				isDialerAvailable = true;
			} else {
				isDialerAvailable = false;
			}
		}
		return isDialerAvailable;
	}

	public static String getSubscriberId(Context context) {
		TelephonyManager telManager = SystemServicesUtil.getInstance().getTelephonyManager();
		// Requires at least three characters so getDefaultOperatorMcc can always cut a three-digit
		// MCC; otherwise the default constant is returned.
		if (telManager != null && telManager.getSubscriberId() != null
				&& telManager.getSubscriberId().length() >= 3) {
			return telManager.getSubscriberId();
		}
		return DEFAULT_IMSI;
	}

	public static String getDefaultOperatorMcc(Context context) {
		// An IMSI begins with the three-digit mobile country code.
		return getSubscriberId(context).substring(0, 3); // return MCC.
	}

	public static String getNetworkOperator() {
		TelephonyManager telManager = SystemServicesUtil.getInstance().getTelephonyManager();
		// The network operator string is the MCC followed by the MNC, so at least three characters
		// are needed before getCurrentOperatorMcc takes the MCC.
		if (telManager.getNetworkOperator() != null && telManager.getNetworkOperator().length() >= 3) {
			return telManager.getNetworkOperator();
		}
		return DEFAULT_MCC;
	}

	public static String getCurrentOperatorMcc() {
		return getNetworkOperator().substring(0, 3); // return MCC.
	}

	/**
	 * Check number dialed and decide to Zaldatia or not.
	 * 
	 * @return decision
	 */
	public RoutingDecision shouldZaldatiaRout() {
		
		// Starts as not routable; every path that does not reach a matching, allowed rule leaves
		// it that way.
		RoutingDecision routingDecision = new RoutingDecision();
		
		// Refreshes the country list once its stored expiry time has passed, before any rule is
		// read.
		if(currentLocation != null && mContext != null 
				&& PhoenixPreference.getCountryListExpiryTimeStamp(mContext) < System.currentTimeMillis()) {
			currentLocation.updateCountryList();
		}
		// default is no Zaldatia
		boolean shouldZaldatiaRout = false;
		Log.i("shouldZaldatiaRout", "********************************************************************************************");
		// An uninitialized location, meaning no rules are loaded, skips all matching and returns
		// not routable.
		if (currentLocation != null && currentLocation.isInit()){
			
			Log.i(
					"shouldZaldatiaRout", 
					"context is NOT null");

			// get selected country data form user's country list
			Country country = currentLocation.getSelectedCountry();
			
			// Country default for terminating over data; the international branch may override it
			// to true.
			routingDecision.setSipTerminationOver3g(country.isAllowedGsmTerminationOverDataNetwork());

			// get selected region
			Region region = currentLocation.getSelectedRegion();			
			// Strips the dialing prefix and then the current calling code only to measure the
			// subscriber part; all pattern matching below still uses the full mPhoneNumber.
			// Example with code "31": "+31612345678" gives "31612345678" and then "612345678",
			// nine digits that must exceed the country's minimum length.
			String number = mPhoneNumber;
			if (mPhoneNumber.startsWith(NUMBER_PREFIX_00)) {
				number = mPhoneNumber.substring(2);
			} else if (mPhoneNumber.startsWith(NUMBER_PREFIX_PLUS)) {
				number = mPhoneNumber.substring(1);
			} else if (mPhoneNumber.startsWith(NUMBER_PREFIX_011)) {
				number = mPhoneNumber.substring(3);
			}
			
			// The code is removed only when digits remain after it, so a number equal to the code
			// alone stays unchanged.
			if(mCurrentCountryCode.length() > 0 && number.startsWith(mCurrentCountryCode) && number.length() > mCurrentCountryCode.length())  {
				number = number.substring(mCurrentCountryCode.length());
			}
						
			// Both the subscriber length and the VMUtilsImp gate, fed by whether the location
			// supports this number, must pass; otherwise the decision stays false.
			if (number != null && number.length() > country.getMinLength()
					&& VMUtilsImp.isCallNeedToRout(mContext, currentLocation.isSupportNumber(mPhoneNumber))) {
			
				// The region minimum is compared with the full stored number, including its prefix
				// and calling code, not the stripped subscriber part.
				if (region != null && mPhoneNumber.length() < region.getRegionMinLength()) {
					Log.i("shouldZaldatiaRout", "number is less than region's min length");
					shouldZaldatiaRout = false;
					Log.i("shouldZaldatiaRout", "shouldZaldatiaRout = " + shouldZaldatiaRout);
				} else {
					Log.i("shouldZaldatiaRout", "NOT emergency");

					// Only -1 takes this branch; type 0 (a leading single 1 in code 1 or 61) and
					// types 1 to 3 go to the international-format branch.
					if (getNumberType(mPhoneNumber.toString()) <= INVALID_COUNTRY_CODE) { // number not international format

						Log.i("shouldZaldatiaRout", "NOT international format");

						// Rules are tried in fixed order, local fixed, local mobile, then
						// national; the first matching pattern decides, using that rule's allowed
						// flag.
						if (Pattern.matches(currentLocation.getREByType(
								"Local Fix").getPattern(),
								mPhoneNumber)) {

							Log.i("shouldZaldatiaRout", "local fixed matched");

							shouldZaldatiaRout = currentLocation.getREByType(
									"Local Fix").isAllowed();

							Log.i("shouldZaldatiaRout", "shouldZaldatiaRout = " + shouldZaldatiaRout);

						} else if (Pattern.matches(currentLocation
								.getREByType("Local Mobile").getPattern(),
								mPhoneNumber)) {

							Log.i("shouldZaldatiaRout", "local mobile matched");

							shouldZaldatiaRout = currentLocation.getREByType(
									"Local Mobile").isAllowed();

							Log.i("shouldZaldatiaRout", "shouldZaldatiaRout = " + shouldZaldatiaRout);

						} else {

							Log.i("shouldZaldatiaRout", "local fix & mobile could NOT matched");

							// A country without regions has no national check here, so an
							// unmatched local-format number stays not routable.
							if (country.getRegionNames().length > 0) {

								Log.i("shouldZaldatiaRout", "country has regions");

								if (Pattern.matches(currentLocation.getREByType(
										"National Fix").getPattern(),
										mPhoneNumber)) {

									Log.i("shouldZaldatiaRout", "national fix matched");

									shouldZaldatiaRout = currentLocation.getREByType(
											"National Fix").isAllowed();

									Log.i("shouldZaldatiaRout", "is allowed = " + shouldZaldatiaRout);

								} else if (Pattern.matches(currentLocation
										.getREByType("National Mobile").getPattern(),
										mPhoneNumber)) {

									Log.i("shouldZaldatiaRout", "national mobile matched");

									shouldZaldatiaRout = currentLocation.getREByType(
											"National Mobile").isAllowed();

									Log.i("shouldZaldatiaRout", "is allowed = " + shouldZaldatiaRout);

								} else {

									Log.i("shouldZaldatiaRout", "national fixed & mobile could NOT match");
									shouldZaldatiaRout = false;
									Log.i("shouldZaldatiaRout", "shouldZaldatiaRout = " + shouldZaldatiaRout);
								}
							}
						}
					} else {

						Log.i("shouldZaldatiaRout", "international format detected");

						// Example with country code "31": "+4420..." matches none of the own-code
						// forms, so data termination is forced on; "+31612..." keeps the country's
						// setting.
						if (!mPhoneNumber.startsWith(country.getCountryCC()) 
								&& !mPhoneNumber.startsWith(NUMBER_PREFIX_00 + country.getCountryCC())
								&& !mPhoneNumber.startsWith(NUMBER_PREFIX_PLUS + country.getCountryCC())
								&& (!mPhoneNumber.startsWith("01" + country.getCountryCC()) || mPhoneNumber.startsWith(NUMBER_PREFIX_0111))) {
							// number is external to the country
							routingDecision.setSipTerminationOver3g(true);
						}
						
						
						
						// Same cascade as the local-format branch, except national rules are
						// checked whether or not the country has regions and an unmatched number
						// falls through to the international rules.
						if (Pattern.matches(currentLocation.getREByType("Local Fix").getPattern(),
								mPhoneNumber)) {

							Log.i("shouldZaldatiaRout", "local fixed matched");

							shouldZaldatiaRout = currentLocation.getREByType(
									"Local Fix").isAllowed();

							Log.i("shouldZaldatiaRout", "shouldZaldatiaRout = " + shouldZaldatiaRout);

						} else if (Pattern.matches(currentLocation.getREByType(
								"Local Mobile").getPattern(), mPhoneNumber)) {

							Log.i("shouldZaldatiaRout", "local mobile matched");

							shouldZaldatiaRout = currentLocation.getREByType(
									"Local Mobile").isAllowed();

							Log.i("shouldZaldatiaRout", "shouldZaldatiaRout = " + shouldZaldatiaRout);

						} else {

							Log.i("shouldZaldatiaRout", "local fixed & mobile could NOT matched");

							if (country.getRegionNames().length > 0) {

								Log.i("shouldZaldatiaRout", "country has regions");

								if (Pattern.matches(currentLocation.getREByType("National Fix")
										.getPattern(), mPhoneNumber)) {

									Log.i("shouldZaldatiaRout", "national fix matched");

									shouldZaldatiaRout = currentLocation
											.getREByType("National Fix").isAllowed();

									Log.i("shouldZaldatiaRout", "is allowed = " + shouldZaldatiaRout);

								} else if (Pattern.matches(currentLocation
										.getREByType("National Mobile").getPattern(),
										mPhoneNumber)) {

									Log.i("shouldZaldatiaRout", "national mobile matched");

									shouldZaldatiaRout = currentLocation
											.getREByType("National Mobile").isAllowed();

									Log.i("shouldZaldatiaRout", "is allowed = " + shouldZaldatiaRout);

								} else {
									Log.i("shouldZaldatiaRout", "national fixed & mobile could NOT match");
									// Neither local nor national rules matched, so the
									// international rules decide.
									shouldZaldatiaRout = shouldRoutInternational(mPhoneNumber);
								}
							} else {

								Log.i("shouldZaldatiaRout", "country does NOT has regions");

								if (Pattern.matches(currentLocation
										.getREByType("National Fix").getPattern(),
										mPhoneNumber)) {

									Log.i("shouldZaldatiaRout", "national fix matched");

									shouldZaldatiaRout = currentLocation
											.getREByType("National Fix").isAllowed();

									Log.i("shouldZaldatiaRout", "shouldZaldatiaRout = " + shouldZaldatiaRout);

								} else if (Pattern.matches(currentLocation
										.getREByType("National Mobile").getPattern(),
										mPhoneNumber)) {

									Log.i("shouldZaldatiaRout", "national mobile matched");

									shouldZaldatiaRout = currentLocation
											.getREByType("National Mobile").isAllowed();

									Log.i("shouldZaldatiaRout", "shouldZaldatiaRout = " + shouldZaldatiaRout);

								} else {
									Log.i("shouldZaldatiaRout", "national fixed & mobile could NOT match");
									shouldZaldatiaRout = shouldRoutInternational(mPhoneNumber);
								}
							}
						}
					}
				}
			}

			Log.i("shouldZaldatiaRout", "shouldZaldatiaRout ... Decision = " + shouldZaldatiaRout);
		} else {

			Log.i(
					"shouldZaldatiaRout",
					"currentLocation is not initialized... Operator down or Country UN-Supported");
		}
		Log.i("shouldZaldatiaRout", "******************************************END***********************************************");
		routingDecision.setRoutable(shouldZaldatiaRout);
		return routingDecision;
	}

	/**
	 * check if the call should Vopiumed as long as it is international or
	 * in-land
	 * 
	 * 
	 * @return true if the call should Vopiumed
	 */
	private boolean shouldRoutInternational(CharSequence pPhoneNumber) {
		boolean shouldZaldatiaRout;
		
		Log.i("shouldZaldatiaRout", "functionB(...)");

		// International fixed is tried before international mobile; a match that is allowed routes
		// only for non-Carabian countries.
		if (Pattern.matches(currentLocation.getREByType("International Fix")
				.getPattern(), pPhoneNumber)) {

			Log.i("shouldZaldatiaRout", "international fixed matched");

			// check if international fixed call is allowed for this country
			if (currentLocation.getREByType("International Fix").isAllowed()) {

				Log.i("shouldZaldatiaRout", "international fixed is allowed");

				// if country is carabian, check if in-carabian call is allowed
				if (currentLocation.getSelectedCountry().isCarabian()) {

					Log.i("shouldZaldatiaRout", "carabian = true");

					shouldZaldatiaRout = false;

					Log.i("shouldZaldatiaRout", "shouldZaldatiaRout = " + shouldZaldatiaRout);

				} else {

					Log.i("shouldZaldatiaRout", "carabian = false");

					shouldZaldatiaRout = true;

					Log.i("shouldZaldatiaRout", "is allowed = " + shouldZaldatiaRout);
				}

			} else {

				Log.i("shouldZaldatiaRout", "international fixed is NOT allowed");
				shouldZaldatiaRout = false;
			}
		} else if (Pattern.matches(currentLocation
				.getREByType("International Mobile").getPattern(), pPhoneNumber)) {

			Log.i("shouldZaldatiaRout", "international mobile matched");

			// check if international mobile call is allowed for this country
			if (currentLocation.getREByType("International Mobile").isAllowed()) {

				Log.i("shouldZaldatiaRout", "international mobile is allowed");

				// if country is carabian, check if in-carabian call is allowed
				if (currentLocation.getSelectedCountry().isCarabian()) {

					Log.i("shouldZaldatiaRout", "carabian = true");

					shouldZaldatiaRout = false;

					Log.i("shouldZaldatiaRout", "shouldZaldatiaRout = " + shouldZaldatiaRout);
				} else {

					Log.i("shouldZaldatiaRout", "carabian = false");

					shouldZaldatiaRout = true;

					Log.i("shouldZaldatiaRout", "is allowed = " + shouldZaldatiaRout);

				}

			} else {
				Log.i("shouldZaldatiaRout", "international mobile is NOT allowed");
				shouldZaldatiaRout = false;
			}

		} else {
			Log.i("shouldZaldatiaRout", "international fixed & mobile could NOT match");

			// Inverse outcome when no international pattern matches: only a Carabian country
			// routes the number.
			if (currentLocation.getSelectedCountry().isCarabian()) {

				Log.i("shouldZaldatiaRout", "carabian = true");

				shouldZaldatiaRout = true;

				Log.i("shouldZaldatiaRout", "is allowed = " + shouldZaldatiaRout);

			} else {

				Log.i("shouldZaldatiaRout", "carabian = false");

				shouldZaldatiaRout = false;

				Log.i("shouldZaldatiaRout", "shouldZaldatiaRout = " + shouldZaldatiaRout);
			}
		}

		return shouldZaldatiaRout;
	}

	/**
	 * check number type to be in-land or inter-national type
	 * 
	 * @param phoneNumber
	 *            : a number to be Vopiumed
	 * @return -1 as NOT international, 0 as in-land, 1 as it is in +xyz format,
	 *         2 as it is 00xyz format, 3 as it is 011 xyz format for north
	 *         america
	 */
	private int getNumberType(String phoneNumber) {
		// Examples: "0044..." gives 2, "+44..." gives 1, while "0011..." and "+11..." are not
		// prefixed forms and fall through to the country check.
		if (phoneNumber != null && phoneNumber.length() > 0) {
			if (phoneNumber.startsWith(NUMBER_PREFIX_00) && !phoneNumber.startsWith(NUMBER_PREFIX_0011)) {
				return 2;
			} else if (phoneNumber.startsWith(NUMBER_PREFIX_PLUS) && !phoneNumber.startsWith(NUMBER_PREFIX_PLUS_11)) {
				return 1;
			} 
			else if (currentLocation != null && currentLocation.isInit()) {
				// The 011 and leading-1 forms count only when the selected calling code is 1 or
				// 61; for code 1, "01144..." gives 3, "1555..." gives 0 and "0111..." gives -1.
				String tempCC = currentLocation.getSelectedCountry().getCountryCC();
				if (tempCC.equalsIgnoreCase(NUMBER_PREFIX_1)
						|| tempCC.equalsIgnoreCase("61")) {
					if (phoneNumber.startsWith(NUMBER_PREFIX_011) && !phoneNumber.startsWith(NUMBER_PREFIX_0111)) { // NOT for emergency
						return 3;
					} else if (phoneNumber.startsWith(NUMBER_PREFIX_1) && !phoneNumber.startsWith(NUMBER_PREFIX_11)) { // NOT for emergency
						return INVALID_ROUTING_STATE;
					}
				}
			}
		}
		
		return INVALID_COUNTRY_CODE;
	}

	/**
	 * Branches are checked in a fixed order and the first match wins: Wi-Fi, mobile data, flight
	 * mode, operator availability, missing location data, then shouldZaldatiaRout. The result stays
	 * ROUTE_VIA_OPERATOR during a call or for an empty number.
	 */
	public int calculateCallType(Zaldatia zaldatia, String destinationPhoneNumber, boolean byPassIsVerifiedCheck, boolean shouldZaldatiaRout) {
		
		
		// Stays the operator route while a call is in progress or when the destination is empty,
		// because the decision block below is skipped.
		int callType = ROUTE_VIA_OPERATOR;
		boolean isFlightModeOn = NetworkUtils.isAirplaneModeOn(zaldatia);
		boolean isMobileDataCallingChecked = PhoenixPreference.getMobileDataCalling(zaldatia);	
		boolean isWifiCallingChecked = PhoenixPreference.getWifiCalling(zaldatia);
		boolean isLocalCallChecked = PhoenixPreference.isLocalCallAllowed(zaldatia);
		boolean isNationalCallChecked = PhoenixPreference.isNationalCallAllowed(zaldatia);

		// Mobile data qualifies when the active network's speed subtype is at least this threshold.
		// NETWORK_TYPE_GPRS is 1 and NETWORK_TYPE_UMTS is 3, so edgeEnabled also admits
		// NETWORK_TYPE_EDGE, which is 2.
		int networkType = TelephonyManager.NETWORK_TYPE_UMTS;
		// if enabled calling on edge, then its also included as 3G for us
		if(edgeEnabled) {
			networkType = TelephonyManager.NETWORK_TYPE_GPRS;
		}
		
		// The active network's speed subtype is compared with networkType to decide whether mobile
		// data is fast enough.
		NetworkInfo networkInfo = NetworkUtils.getActiveNetworkInfo();
		
		if ( !zaldatia.isInCall() && !TextUtils.isEmpty(destinationPhoneNumber)) {			
			Log.i("shouldZaldatiaRout", 
					"XML version : " + CountryListParser.getInstance(zaldatia).getXmlVersion().toString());
			boolean isLocalNumber = false;
			// isInternationalNumber also records the dialed calling code, which isOnEURoaming
			// reads afterwards.
			if (!isInternationalNumber(destinationPhoneNumber)) {
				isLocalNumber = true;
			} 
			// logic for zaldatia free
			if (NetworkUtils.isWifiConnected() && isWifiCallingChecked) {
				// Over Wi-Fi, an international number always goes out through the app; a domestic
				// one needs the national-call preference. Example: national calling off and a
				// domestic non-echo number gives NATIONAL_CALL_NOT_ALLOWED_WITH_WIFI (12).
				if(isNationalCallChecked || !isLocalNumber  ){
					callType = ROUTE_VIA_ZALDATIA_OUT;	
				} else { 
					R.string vendorStrings = AppVenderResource.string;
					// The echo-test number is exempt from the national-call preference.
					if (destinationPhoneNumber.equalsIgnoreCase(zaldatia.getString(R.string.echo_call_num))) {
						callType = ROUTE_VIA_ZALDATIA_OUT;
					}else {
						callType = NATIONAL_CALL_NOT_ALLOWED_WITH_WIFI;
					}
				}					
			} else if(networkInfo!= null && (NetworkUtils.getSpeedSubtype(networkInfo) >= networkType) && isMobileDataCallingChecked) {
				// Same rule as Wi-Fi, applied when data calling is on and the network meets the
				// speed threshold.
				if(isNationalCallChecked || !isLocalNumber) {
					callType = ROUTE_VIA_ZALDATIA_MOBILE_DATA_OUT;				
				} else { 
					R.string vendorStrings = AppVenderResource.string;
					if (destinationPhoneNumber.equalsIgnoreCase(zaldatia.getString(R.string.echo_call_num))) {
						callType = ROUTE_VIA_ZALDATIA_MOBILE_DATA_OUT;
					}else {
						callType = NATIONAL_CALL_NOT_ALLOWED_WITH_MOBILE_DATA;
					}
				}									
			} else if (isFlightModeOn) {
				// flight mode on
				callType = USER_ON_FLIGHT_MODE;
			} else if (!NetworkUtils.isOperatorAvailable()) {
				callType = OPERATOR_NOT_AVAILABLE;
			} else if (currentLocation != null && 
					(currentLocation.getSelectedCountry() == null || 
					currentLocation.getSelectedAN() == null || 
					currentLocation.getSelectedAN().equals("0"))){
				// A missing selected country, a null AN or an AN of "0" falls back to the operator
				// whatever shouldZaldatiaRout says; when currentLocation itself is null this check
				// is skipped.
				callType = ROUTE_VIA_OPERATOR;
			} else if (shouldZaldatiaRout) {	
				//logic for local call
				if(isLocalCallChecked) {
					// With the local-call preference on, only international numbers take the local
					// route; domestic ones are refused with NATIONAL_CALL_NOT_ALLOWED_WITH_LOCAL.
					if(!isLocalNumber) {
						callType = ROUTE_VIA_ZALDATIA_LOCAL;
					} else {
						callType = NATIONAL_CALL_NOT_ALLOWED_WITH_LOCAL;
					}
				//logic for National call
				} else if(!isNationalCallChecked && isLocalNumber) {
					// Local route off and national calling off: a domestic number simply uses the
					// operator.
					callType = ROUTE_VIA_OPERATOR;
				//logic for international call
				} else {
					// Local route off, with an international number or with national calling on,
					// gives ZALDATIA_LOCAL_NOT_ALLOWED.
					callType = ZALDATIA_LOCAL_NOT_ALLOWED;
				}
			} else {
				callType = ROUTE_VIA_OPERATOR;
			} 	
		}
		
		return callType;
	}

	public String getDialedNumberInInternationalFormat() {
		// mPhoneNumber was already converted in the constructor, so a "+" number passes through
		// unchanged here.
		return convertToInternationalFormat(mPhoneNumber);
	}
	
	// converts the number to E.164 format with a leading +
	private String convertToInternationalFormat(String pPhoneNumber) {
		
		String internationalFormatedPhNum = "";
		if(null != pPhoneNumber && pPhoneNumber.length() > 0) {
			// Only numbers that getNumberType classes as -1 get a calling code added, and only
			// when location data is loaded. Example, in-land with code "31": "0612345678" becomes
			// "+31612345678".
			if (getNumberType(pPhoneNumber) <= INVALID_COUNTRY_CODE && null != currentLocation && currentLocation.isInit()) {
				if(currentLocation.isInLand()) {
					// A single leading 0 or + is dropped before the selected country's code is
					// prepended.
					internationalFormatedPhNum = "+"+currentLocation.getSelectedCountry().getCountryCC()
						+pPhoneNumber.substring(((pPhoneNumber.startsWith("0") || pPhoneNumber.startsWith("+")) ? 1 : 0));
				} else {
					// Outside the home country, the code comes from CountryCodesUtil instead of
					// the selected country; if it is empty the number is returned as given.
					String countryCode = CountryCodesUtil.getInstance(mContext).getCurrentCC();
					if(null != countryCode && countryCode.length() > 0) {
						internationalFormatedPhNum = "+" + countryCode
							+ pPhoneNumber.substring(((pPhoneNumber.startsWith("0") || pPhoneNumber.startsWith("+")) ? 1 : 0));
					} else {
						internationalFormatedPhNum = pPhoneNumber;
					}
				}
			} else {
				// replace the international prefix (00 or 011) with +
				internationalFormatedPhNum = convertToE164(pPhoneNumber);
			}
		}
		return internationalFormatedPhNum;
	}
	
	private static String convertToE164(String internationalphNumber) {
		String resultantPhNum = internationalphNumber;
		if(null != internationalphNumber && internationalphNumber.length() > 0) {
			// The length guards leave a bare "00" or "011" unchanged instead of producing a lone
			// "+".
			if(internationalphNumber.startsWith(NUMBER_PREFIX_00) && internationalphNumber.length() > 2) {
				resultantPhNum = NUMBER_PREFIX_PLUS + internationalphNumber.substring(2);
			} 
			else if(internationalphNumber.startsWith(NUMBER_PREFIX_011) && internationalphNumber.length() > 3) {
				resultantPhNum = NUMBER_PREFIX_PLUS + internationalphNumber.substring(3);
			}
		}
		return resultantPhNum;
	}

	/**
	 * Retrieve the length of the current country calling code as a prefix to
	 * the supplied PhoneNumber
	 * 
	 * @param pPhoneNumber
	 *            PhoneNumber to be checked
	 * @return 1 for prefix '+', 2 for prefix '00', 3 for prefix '011', 0 for
	 *         a leading '1' in country code 1 and -1 otherwise
	 */
	private int getCountryCodePrefixLength(String pPhoneNumber) {
		// Checked in this order, so "0044..." gives 2, "+44..." gives 1, "01144..." gives 3, and
		// "1555..." gives 0 only when the current code is "1".
		if (pPhoneNumber.startsWith(NUMBER_PREFIX_00) && !pPhoneNumber.startsWith(NUMBER_PREFIX_0011)) {
			return COUNTRY_CODE_PREFIX_2_LENGTH;
		} else if (pPhoneNumber.startsWith(NUMBER_PREFIX_PLUS) && !pPhoneNumber.startsWith(NUMBER_PREFIX_PLUS_11)) {
			return COUNTRY_CODE_PREFIX_1_LENGTH;
		} else if (pPhoneNumber.startsWith(NUMBER_PREFIX_011) && !pPhoneNumber.startsWith(NUMBER_PREFIX_0111)) {
			return COUNTRY_CODE_PREFIX_3_LENGTH;
		} else if (pPhoneNumber.startsWith(NUMBER_PREFIX_1) 
				&& mCurrentCountryCode.equals(NUMBER_PREFIX_1) 
				&& !pPhoneNumber.startsWith(NUMBER_PREFIX_11) )
			{
			return COUNTRY_CODE_PREFIX_0_LENGTH;
		}
		return INVALID_COUNTRY_CODE;
	}
	
	/**
	 * method to decide if the given number is in-land or international to reduce
	 * operator charge.
	 * 
	 * @return true if the number is international
	 */
	public boolean isInternationalNumber(String phoneNumber) {

		boolean result = false;

		// Converted first, so a domestic-style number gains "+" and a calling code and can be
		// compared like any other.
		String number = convertToInternationalFormat(phoneNumber);

		int countryCodePrefixLength = getCountryCodePrefixLength(number);

		switch (countryCodePrefixLength) {
		case COUNTRY_CODE_PREFIX_0_LENGTH:
		case COUNTRY_CODE_PREFIX_1_LENGTH:
		case COUNTRY_CODE_PREFIX_2_LENGTH:
		case COUNTRY_CODE_PREFIX_3_LENGTH:
			// The number must be longer than prefix plus code. Example, current code "31":
			// "+442079460000" has prefix length 1, so the dialed code is characters 1 to 2, "44",
			// which differs from "31", giving true.
			if(number.length() > mCurrentCountryCode.length() + countryCodePrefixLength) {
				mDialedNumberCountryCode=number.substring(
												countryCodePrefixLength,
												mCurrentCountryCode.length() + countryCodePrefixLength);
				String mPhoneNumber2 = number.substring(
						mCurrentCountryCode.length() + countryCodePrefixLength,
						number.length());
				// Compares only as many digits as the current code has, so a longer dialed code
				// sharing those leading digits counts as domestic.
				result = (!mCurrentCountryCode
						.equalsIgnoreCase(mDialedNumberCountryCode));
				// same calling code in a carabian country: international unless it has a local prefix
				if(!result && isCarabian ) {
					if(isInternational(mPhoneNumber2)) {
						result =  true;
					} else {
						result =  false;
					}
				}
					
			} else {
				result =  false;
			}
			break;
		default:
			// This code path is used for noneXYZ usecases
			// Since such numbers cannot be VoPhone'd, they are tagged
			// as not international
			result = false;
			break;
		}
		return result;
	}
	
	private boolean isInternational(String pPhoneNumber) {
		boolean isExist = true;
		if(mCountry != null) {
			// Returns false as soon as the remainder starts with any of the selected country's
			// prefixes; otherwise, and when no country is set, the result is true.
			for(String prefix : mCountry.getPrefixes()) {
				if(pPhoneNumber.startsWith(prefix)) {
					return false;
				}
			}
			isExist = true;
		}
		
		return isExist;
	}
	
	public static void logout(Context context) {
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor settingsEditor = settings.edit();

        // Clears the login and verification flags and the stored home-country MCC in one edit.
        settingsEditor.putBoolean("isLoggedIn", false);
        settingsEditor.putBoolean("isVerified", false);
        
		settingsEditor.putString("home_country_country_mcc_key_name", "");
		// commit writes synchronously, so the cleared flags are stored before the token and
		// registration cleanup below.
		settingsEditor.commit();
		// clear twitter auth token while logging out
        PhoenixPreference.saveTwitterAuthToken(context, null);
        FacebookPreference.saveFacebookAccessToken(null,context);
        // Unregisters push messaging only when a registration exists.
        if (C2DMessaging.isC2dmRegistered(context)) {
            C2DMessaging.unregister(context);
        }
        
        SystemServicesUtil.getInstance().cancelAllNotifications();
        // log out of IM on a background thread
        new Thread() {
        	@Override
        	public void run() {
        		// Runs on a separate thread, so logout returns before the IM logout finishes.
        		PresenceIMHandler.getInstance().logOutIm();
        	}
        }.start();
    }
}
