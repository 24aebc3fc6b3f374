/*
 * Requests the country list by posting the given version, language, multilang and user agent, plus
 * a fixed file format, as form values to the given URL through IHttpApi, and returns the result of
 * that request.
 */
package com.zaldatia.service;

import android.content.ContentValues;

import com.zaldatia.http.IHttpApi;
import com.zaldatia.service.interfaces.ICountryService;

import java.io.IOException;
import java.net.ConnectException;

import okhttp3.Request;

public class CountryService implements ICountryService {

    /**
     * Sent as the fileformat value on every country list request.
     */
    public static final int ROUTING_FILE_FORMAT = 4;
	private IHttpApi httpApi;
	
	public CountryService(IHttpApi httpApi) {
		this.httpApi = httpApi;
	}
	
	@Override
	public String updatCountryList(String url, String version, String userAgent,
			String multilang, String language) throws IllegalArgumentException,
			ConnectException, IOException {
		ContentValues contentValues = new ContentValues();
        contentValues.put("version", version);
        contentValues.put("fileformat", Integer.toString(ROUTING_FILE_FORMAT));
        contentValues.put("language", language);
        contentValues.put("multilang", multilang);
        contentValues.put("useragent", userAgent);
		Request post = httpApi.createHttpPost(url, contentValues);
	    return httpApi.doHttpRequest(post);
	}
}
