/*
 * Parses a pipe-separated SMS rate reply. The result starts as ERROR and becomes SUCCESS only when
 * there are at least seven tokens and the first is "00". The next five tokens fill the rate and
 * currency fields. Token 6 is either the literal "null", meaning no package, or package info
 * followed by a free-SMS count in token 7. getRateInfoForDisplay later picks between the per-SMS
 * small rate and that package text.
 */
package com.zaldatia.data.beans;

import android.text.TextUtils;

import com.zaldatia.log.Logger;

public class SmsRateResponse {

	private SmsRateResponseCode responseCode;
	private String fullRate;
	private String currencySymbol;
	private String currencyIsoLatters;
	private String smallRate;
	private String smallSymbol;
	private String packageInfo;
	private String numFreeSms;

	public enum SmsRateResponseCode {
		SUCCESS, ERROR
	}

	private SmsRateResponse() {
	}

	/**
	 * Always returns an object, never null, so callers test getResponseCode. A null strResponse
	 * throws NullPointerException from split, which is not caught here.
	 */
	public static SmsRateResponse parseResponseString(String strResponse) {
		SmsRateResponse result = new SmsRateResponse();
		result.responseCode = SmsRateResponseCode.ERROR;
		try {
			final String[] rateTokens = strResponse.split("[|]");
			if (rateTokens.length >= 7
					&& rateTokens[0].equalsIgnoreCase("00")) {
				result.responseCode = SmsRateResponseCode.SUCCESS;
				result.fullRate = rateTokens[1];
				result.currencySymbol = rateTokens[2];
				result.currencyIsoLatters = rateTokens[3];
				result.smallRate = rateTokens[4];
				result.smallSymbol = rateTokens[5];
				// "00|0.10|$|USD|10|c|null" leaves both package fields null.
				// "00|0.10|$|USD|10|c|PKG|50" sets packageInfo "PKG" and numFreeSms "50". A
				// seventh token other than "null" with no eighth token also leaves both null.
				if (rateTokens[6].equalsIgnoreCase("null")) {
					result.packageInfo = null;
					result.numFreeSms = null;
				} else if (rateTokens.length >= 8) {
					result.packageInfo = rateTokens[6];
					result.numFreeSms = rateTokens[7];
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			Logger.e(e.getMessage(),e);
			// Fields already copied stay set; only the code is forced back to ERROR.
			result.responseCode = SmsRateResponseCode.ERROR;
		}
		return result;
	}

	public SmsRateResponseCode getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(SmsRateResponseCode responseCode) {
		this.responseCode = responseCode;
	}

	/**
	 * With no package, the example above gives "10 c"; with a package it gives "PKG/50".
	 */
	public String getRateInfoForDisplay() {
		return TextUtils.isEmpty(packageInfo) ? smallRate + " " + smallSymbol
				: packageInfo + "/" + numFreeSms;
	}

	public String getFullRate() {
		return fullRate;
	}

	public void setFullRate(String fullRate) {
		this.fullRate = fullRate;
	}

	public String getCurrencySymbol() {
		return currencySymbol;
	}

	public void setCurrencySymbol(String currencySymbol) {
		this.currencySymbol = currencySymbol;
	}

	public String getCurrencyIsoLatters() {
		return currencyIsoLatters;
	}

	public void setCurrencyIsoLatters(String currencyIsoLatters) {
		this.currencyIsoLatters = currencyIsoLatters;
	}

	public String getSmallRate() {
		return smallRate;
	}

	public void setSmallRate(String smallRate) {
		this.smallRate = smallRate;
	}

	public String getSmallSymbol() {
		return smallSymbol;
	}

	public void setSmallSymbol(String smallSymbol) {
		this.smallSymbol = smallSymbol;
	}

	public String getPackageInfo() {
		return packageInfo;
	}

	public void setPackageInfo(String packageInfo) {
		this.packageInfo = packageInfo;
	}

	public String getNumFreeSms() {
		return numFreeSms;
	}

	public void setNumFreeSms(String numFreeSms) {
		this.numFreeSms = numFreeSms;
	}

}
