/*
 * Holds the fields of a call feedback submission and converts them between three forms: an
 * '&'-joined string from toString, a constructor that parses that string back, and HTTP parameters
 * from toHttpParams. The string form always has thirteen positions in a fixed order, with null
 * optional fields written as empty text. The parsing constructor depends on that exact order and
 * count. imei, osv and apv are appended without a null check, so a null there is written as the
 * text "null" and parses back as that text.
 */
package com.zaldatia.data.beans;

import android.content.ContentValues;

public class CallFeedbackRequest {
	private String imei;
	private String osv;
	private String apv;
	private String of;
	private String cp;
	private String up;
	private String callId;
	private String useragent;
	private String scss;
	private String ecss;
	private String rating;
	private String feedbackUrl;
	private String uname;
	
	public CallFeedbackRequest() {
	}
	
	// Parses the '&'-separated form produced by toString()
	public CallFeedbackRequest(String parameters) {
		// The limit of -1 keeps trailing empty fields, so an empty uname or feedbackUrl still
		// gives 13 parts. A value containing '&' shifts every
		// later field.
		String[] paramWebForm = parameters.split("[&]", -1);
		// With fewer than 13 parts every field stays null. Parts beyond the thirteenth are
		// ignored.
		if (paramWebForm.length >= 13) {
			setImei(paramWebForm[0]);
			setOsv(paramWebForm[1]);
			setApv(paramWebForm[2]);
			// Empty optional parts are skipped so the field stays null rather than "", matching
			// how toString writes a null. A string then round-trips to the same nulls, and
			// toHttpParams still omits those fields.
			if (paramWebForm[3].length() > 0)
				setOf(paramWebForm[3]);
			if (paramWebForm[4].length() > 0)
				setCp(paramWebForm[4]);
			if (paramWebForm[5].length() > 0)
				setUp(paramWebForm[5]);
			if (paramWebForm[6].length() > 0)
				setCallId(paramWebForm[6]);
			if (paramWebForm[7].length() > 0)
				setUseragent(paramWebForm[7]);
			if (paramWebForm[8].length() > 0)
				setScss(paramWebForm[8]);
			if (paramWebForm[9].length() > 0)
				setEcss(paramWebForm[9]);
			if (paramWebForm[10].length() > 0)
				setRating(paramWebForm[10]);
			if (paramWebForm[11].length() > 0)
				setFeedbackUrl(paramWebForm[11]);
			if (paramWebForm[12].length() > 0)
				setUName(paramWebForm[12]);
			
		}
	}
	
	public String toString() {
		StringBuffer sbValue = new StringBuffer();
		
		// The append order must match the indexes read by the parsing constructor, so a new field
		// has to go in the same position in both. For example, a request with only imei "1", osv
		// "2" and apv "3" set gives "1&2&3&&&&&&&&&&".
		sbValue.append(imei).append('&').append(osv).append('&').append(apv)
				.append('&').append((this.of!=null)? of  : "").append('&').append((this.cp!=null)? cp  : "")
				.append('&').append((this.up!=null)? up  : "").append('&').append((this.callId!=null)? callId  : "")
				.append('&').append((this.useragent!=null)? useragent  : "").append('&').append((this.scss!=null)? scss  : "")
				.append('&').append((this.ecss!=null)? ecss  : "").append('&').append((this.rating!=null)? rating  : "")
				.append('&').append((this.feedbackUrl!=null)? feedbackUrl  : "").append('&').append((this.uname!=null)? uname  : "");
		return sbValue.toString();
	}
	
	/**
	 * Optional fields are added only when non-null. The call id goes under the lowercase key
	 * "callid". feedbackUrl is carried in the string form but is not added here.
	 */
	public ContentValues toHttpParams() {
		ContentValues cvHttpParams = new ContentValues();
		cvHttpParams.put("imei", getImei());
		cvHttpParams.put("osv", getOsv());
		cvHttpParams.put("apv", getApv());
		if (this.of!=null) cvHttpParams.put("of", getOf());
		if (this.cp!=null) cvHttpParams.put("cp", getCp());
		if (this.up!=null) cvHttpParams.put("up", getUp());
		if (this.callId!=null) cvHttpParams.put("callid", getCallId());
		if (this.useragent!=null) cvHttpParams.put("useragent", getUseragent());
		if (this.scss!=null) cvHttpParams.put("scss", getScss());
		if (this.ecss!=null) cvHttpParams.put("ecss", getEcss());
		if (this.rating!=null) cvHttpParams.put("rating", getRating());
		if (this.uname!=null) cvHttpParams.put("uname", getUName());
		return cvHttpParams;
	}
	
	public void setImei(String imei) {
		this.imei = imei;
	}

	public String getImei() {
		return imei;
	}

	public void setOsv(String osv) {
		this.osv = osv;
	}

	public String getOsv() {
		return osv;
	}

	public void setApv(String apv) {
		this.apv = apv;
	}

	public String getApv() {
		return apv;
	}

	public void setOf(String of) {
		this.of = of;
	}

	public String getOf() {
		return of;
	}

	public void setCp(String cp) {
		this.cp = cp;
	}

	public String getCp() {
		return cp;
	}

	public void setUp(String up) {
		this.up = up;
	}

	public String getUp() {
		return up;
	}

	public void setCallId(String callId) {
		this.callId = callId;
	}

	public String getCallId() {
		return callId;
	}

	public void setUseragent(String useragent) {
		this.useragent = useragent;
	}

	public String getUseragent() {
		return useragent;
	}

	public void setScss(String scss) {
		this.scss = scss;
	}

	public String getScss() {
		return scss;
	}

	public void setEcss(String ecss) {
		this.ecss = ecss;
	}

	public String getEcss() {
		return ecss;
	}

	public void setRating(String rating) {
		this.rating = rating;
	}

	public String getRating() {
		return rating;
	}

	public void setFeedbackUrl(String feedbackUrl) {
		this.feedbackUrl = feedbackUrl;
	}

	public String getFeedbackUrl() {
		return feedbackUrl;
	}

	public void setUName(String pUName) {
		this.uname = pUName;
	}

	public String getUName() {
		return uname;
	}
}
