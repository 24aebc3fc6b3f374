package com.zaldatia.data.beans;

import android.content.ContentValues;

/**
 * Parameters for fetching missed calls. md5Hash is the hex MD5 of "username:sip_server:password",
 * as in the C2DM token registration. The url is held here but is not among the HTTP parameters.
 */
public class MissedCallServiceRequest {
	private String url;
	private String userName;
	private String md5Hash;

	public ContentValues toHttpParams() {
		ContentValues cvHttpParams = new ContentValues();
		cvHttpParams.put("username", userName);
		cvHttpParams.put("md5hash", md5Hash);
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

	public void setMd5Hash(String md5Hash) {
		this.md5Hash = md5Hash;
	}

}
