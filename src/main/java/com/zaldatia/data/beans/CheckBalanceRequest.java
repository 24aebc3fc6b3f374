/*
 * Holds the fields of a balance query; toHttpParams turns five of them into the request's form
 * fields, and the url stays apart for the caller to send to.
 */
package com.zaldatia.data.beans;

import android.content.ContentValues;

/**
 * Parameters for a balance query. The url is held here but is not among the HTTP parameters.
 */
public class CheckBalanceRequest {
	private String url;
	private String userName;
	private String password;
	private String multilang;
	private String language;
	private String userAgent;

	/**
	 * A field never set goes in as null, and PhoenixHttpApi.createHttpPost drops null values, so
	 * such a field is left out of the posted form rather than sent empty.
	 */
	public ContentValues toHttpParams() {
		ContentValues cvHttpParams = new ContentValues();
		cvHttpParams.put("username", userName);
		cvHttpParams.put("password", password);
		cvHttpParams.put("multilang", multilang);
		cvHttpParams.put("language", language);
		cvHttpParams.put("useragent", userAgent);
		return cvHttpParams;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setMultilang(String multilang) {
		this.multilang = multilang;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

}
