/*
 * Collects the caller, recipient and user agent for an SMS rate query and hands them out as
 * ContentValues request parameters. The number setters strip international dialling prefixes as
 * the values are stored. url is kept alongside but is not one of the parameters.
 */
package com.zaldatia.data.beans;

import android.content.ContentValues;

public class SmsRateRequest {
	private String fromNumber;
	private String toNumber;
	private String userAgent;
	private String url;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getFromNumber() {
		return fromNumber;
	}

	public void setFromNumber(String fromNumber) {
		// Removes one leading "+", so "+15551234" is stored as "15551234"; a null argument throws
		// NullPointerException.
		this.fromNumber =  fromNumber.startsWith("+") ? fromNumber.substring(1,fromNumber.length()) : fromNumber;
	}

	public String getToNumber() {
		return toNumber;
	}

	public void setToNumber(String toNumber) {
		
		// Only the first matching prefix is removed: "+44…", "01144…" and "0044…" all become
		// "44…".
		if (toNumber.startsWith("+"))
			toNumber = toNumber.substring(1, toNumber.length());
		else if (toNumber.startsWith("011"))
			toNumber = toNumber.substring(3, toNumber.length());
		else if (toNumber.startsWith("00"))
			toNumber = toNumber.substring(2, toNumber.length());

		this.toNumber = toNumber;
	}

	/**
	 * Builds three entries keyed phone, tophone and useragent; unset fields go in as null values.
	 */
	public ContentValues toHttpRequestParameters() {
		ContentValues result = new ContentValues();
		result.put("phone", fromNumber);
		result.put("tophone", toNumber);
		result.put("useragent", userAgent);
		return result;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public String getUserAgent() {
		return userAgent;
	}

}
