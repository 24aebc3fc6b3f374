/*
 * Parses the server's call rate reply, a JSON object or an array of objects, into CallRateResponse
 * instances. Instances come only from parseFromString because the constructor is private. Each
 * object's string flags become booleans, and absent keys get defaults. parseFromString returns
 * null for empty input, an empty array, or any JSONException.
 */
package com.zaldatia.data.beans;

import android.text.Html;
import android.text.TextUtils;

import com.zaldatia.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallRateResponse {
	private String smsRate;
	private String destination;
	private String cnc;
	private String rate;
	private String baseCurrency;
	private String currencySymbol;
	private Integer freeMinutes;
	private Integer availableSmsCount;
	private String smsPackageName;
	private String callPackageName;
	private boolean zaldatiaUser;
	private boolean isOnline;
	private boolean isOnPush;
	private boolean routable;
	private boolean signupPackage;

	private CallRateResponse() {
	}

	public static CallRateResponse[] parseFromString(String strResponse) {
		CallRateResponse[] arrCallRateResponse = null;
		try {
			if (!(TextUtils.isEmpty(strResponse))) {
				// "</br>" tags are stripped before parsing. A bare object is wrapped into a
				// one-element array, so {"destination":"x"} becomes [{"destination":"x"}] and both
				// reply shapes go through the same loop.
				strResponse = strResponse.replaceAll("</br>", "");
				if (!strResponse.startsWith("[")) {
					strResponse = "[" + strResponse + "]";
				}
				JSONArray jsonCallRateList = new JSONArray(strResponse);
				if (jsonCallRateList.length() <= 0) {
					return null;
				}
				// There is one slot per JSON element, and a skipped element leaves its slot null.
				// For example, three objects where the second has a blank destination give [cr,
				// null, cr], so callers must handle null entries.
				arrCallRateResponse = new CallRateResponse[jsonCallRateList
						.length()];

				for (int x = 0; x < jsonCallRateList.length(); x++) {
					JSONObject currentObj = jsonCallRateList.getJSONObject(x);
					// An element with an absent or blank destination is skipped.
					if (currentObj.optString("destination") == null
							|| currentObj.optString("destination").trim()
									.equals("")) {
						continue;
					}
					CallRateResponse cr = new CallRateResponse();
					cr.destination = currentObj.optString("destination");
					// rate and smsRate default to the text "0". The counts default to 0 and the
					// text fields to "".
					cr.smsRate = currentObj.optString("sms_rate", "0");
					cr.setSignupPackage(currentObj.optString(
							"is_signup_package", "").equalsIgnoreCase("Y"));
					cr.rate = currentObj.optString("rate", "0");
					cr.cnc = currentObj.optString("cnc", "");
					cr.baseCurrency = currentObj.optString("base_currency", "");
					cr.freeMinutes = currentObj.optInt("free_minutes", 0);
					cr.availableSmsCount = currentObj.optInt("available_sms", 0);
					cr.smsPackageName = currentObj
							.optString("sms_package_name", "");
					cr.callPackageName = currentObj.optString(
							"call_package_name", "");
					// Each flag is true only when its value equals "Y", ignoring case; an absent
					// key gives false. routable differs: it compares against "YES" with default
					// "YES", so an absent key gives true.
					cr.zaldatiaUser = currentObj.optString("dest_on_net", "")
							.equalsIgnoreCase("Y");
					cr.isOnline = currentObj.optString("dest_on_sip", "N")
							.equalsIgnoreCase("Y");
					cr.isOnPush = currentObj.optString("dest_on_push", "N")
							.equalsIgnoreCase("Y");
					cr.routable = currentObj.optString("routable", "YES")
							.equalsIgnoreCase("YES");
					// The currency symbol may arrive as HTML, and Html.fromHtml converts it to
					// plain text. An absent value gives "$".
					cr.currencySymbol = Html.fromHtml(
							currentObj.optString("html_currency_symbol", "$"))
							.toString();
					arrCallRateResponse[x] = cr;
				}
			}
		} catch (JSONException ex) {
			// Any JSONException, such as an element that is not an object, discards the entries
			// built so far and returns null.
			Logger.e(ex.getMessage(), ex);
			return null;
		}
		return arrCallRateResponse;
	}

	public String getCnc() {
		return cnc;
	}

	public void setCnc(String cnc) {
		this.cnc = cnc;
	}

	public void setRate(String rate) {
		this.rate = rate;
	}

	public String getRate() {
		return rate;
	}

	public void setBaseCurrency(String baseCurrency) {
		this.baseCurrency = baseCurrency;
	}

	public String getBaseCurrency() {
		return baseCurrency;
	}

	public void setFreeMinutes(Integer freeMinutes) {
		this.freeMinutes = freeMinutes;
	}

	public Integer getFreeMinutes() {
		return freeMinutes;
	}

	public void setSmsPackageName(String smsPackageName) {
		this.smsPackageName = smsPackageName;
	}

	public String getSmsPackageName() {
		return smsPackageName;
	}

	public void setCallPackageName(String callPackageName) {
		this.callPackageName = callPackageName;
	}

	public String getCallPackageName() {
		return callPackageName;
	}

	public void setZaldatiaUser(boolean zaldatiaUser) {
		this.zaldatiaUser = zaldatiaUser;
	}

	public boolean isZaldatiaUser() {
		return zaldatiaUser;
	}

	public boolean isOnline() {
		return isOnline;
	}

	public boolean isOnPush() {
		return isOnPush;
	}

	public boolean isRoutable() {
		return routable;
	}

	public String getCurrencySymbol() {
		return currencySymbol;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getDestination() {
		return destination;
	}

	public void setSmsRate(String smsRate) {
		this.smsRate = smsRate;
	}

	public String getSmsRate() {
		return smsRate;
	}

	public void setSignupPackage(boolean signupPackage) {
		this.signupPackage = signupPackage;
	}

	public boolean isSignupPackage() {
		return signupPackage;
	}

	public void setAvailableSmsCount(Integer availableSmsCount) {
		this.availableSmsCount = availableSmsCount;
	}

	public Integer getAvailableSmsCount() {
		return availableSmsCount;
	}

}
