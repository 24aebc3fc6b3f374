package com.zaldatia.data.beans;

import android.content.ContentValues;

/**
 * Parameters for the reward values query: the user's phone number. The url is held here but is
 * not among the HTTP parameters.
 */
public class RewardValuesRequest {
	private String url;
	private String phone;

	public ContentValues toHttpParams() {
		ContentValues cvHttpParams = new ContentValues();
		cvHttpParams.put("phone", phone);
		return cvHttpParams;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

}
