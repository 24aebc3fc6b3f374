/*
 * Collects the inputs of a call rate lookup and turns them into HTTP parameters with toHttpParams.
 * The url field is held for the caller and is not among the parameters. setSrcNumber rewrites the
 * international prefix of the source number before storing it.
 */
package com.zaldatia.data.beans;

import android.content.ContentValues;

public class CallRateRequest {
	private String url;
	private String srcNumber;
	private String mcc;
	private String mnc;
	private String partnerId;
	private String currentNetworkType;
	/**
	 * Sent under the key "respsmallcurrecy" and starts as "y". No setter changes it.
	 */
	private String respsmallcurrecyFlag = "y";

	private String destinationNumber;
	private String sipState;
	private String userAgent;

	public ContentValues toHttpParams() {
		ContentValues cvHttpParams = new ContentValues();
		cvHttpParams.put("source", srcNumber);
		cvHttpParams.put("destination", destinationNumber);
		cvHttpParams.put("partner_id", partnerId);
		cvHttpParams.put("mcc", mcc);
		cvHttpParams.put("mnc", mnc);
		cvHttpParams.put("sip", sipState);
		cvHttpParams.put("useragent", userAgent);
		cvHttpParams.put("respsmallcurrecy", respsmallcurrecyFlag);
		// A null network type becomes "" so the "network" parameter is always present. This also
		// writes "" back into the field.
		if (currentNetworkType == null)
			currentNetworkType = "";
		cvHttpParams.put("network", currentNetworkType);
		return cvHttpParams;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getSrcNumber() {
		return srcNumber;
	}

	public void setSrcNumber(String srcNumber) {
		// Example: "+4412" becomes "004412" and "0114412" becomes "004412"; any other number is
		// stored unchanged. A null argument throws NullPointerException at startsWith.
		if (srcNumber.startsWith("+")) {
			srcNumber = "00" + srcNumber.substring(1, srcNumber.length());
		} else if (srcNumber.startsWith("011")) {
			srcNumber = "00" + srcNumber.substring(3, srcNumber.length());
		}
		this.srcNumber = srcNumber;
	}

	public String getMcc() {
		return mcc;
	}

	public void setMcc(String mcc) {
		this.mcc = mcc;
	}

	public String getMnc() {
		return mnc;
	}

	public void setMnc(String mnc) {
		this.mnc = mnc;
	}

	public String getPartnerId() {
		return partnerId;
	}

	public void setPartnerId(String partnerId) {
		this.partnerId = partnerId;
	}

	public String getDestinationNumber() {
		return destinationNumber;
	}

	public void setDestinationNumber(String destinationNumber) {
		this.destinationNumber = destinationNumber;
	}

	public String getSipState() {
		return sipState;
	}

	public void setSipState(String sipState) {
		this.sipState = sipState;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setCurrentNetworkType(String currentNtwrokType) {
		this.currentNetworkType = currentNtwrokType;
	}

}
