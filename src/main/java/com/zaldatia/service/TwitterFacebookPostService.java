/*
 * Posts text to social accounts and fetches the text to post, sending form fields through the
 * injected IHttpApi. Both methods build a ContentValues with the server's field names, create a
 * POST for the given URL, and return the raw response body unparsed. Exceptions from the HTTP
 * layer propagate to the caller.
 */
package com.zaldatia.service;

import android.content.ContentValues;

import com.zaldatia.http.IHttpApi;
import com.zaldatia.service.interfaces.ITwitterFacebookPostService;

import java.io.IOException;
import java.net.ConnectException;

import okhttp3.Request;

public class TwitterFacebookPostService implements ITwitterFacebookPostService {

	private IHttpApi httpApi;

	public TwitterFacebookPostService(IHttpApi httpApi) {
		this.httpApi = httpApi;
	}

	@Override
	public String postTwitterOrFacebookText(String url, String userName,
			String password, String text) throws IllegalArgumentException,
			ConnectException, IOException {
		ContentValues requestParams = new ContentValues();
		requestParams.put("username", userName);
		// The password field here is named passwd, unlike the password field sent by the SMS
		// service.
		requestParams.put("passwd", password);
		requestParams.put("text", text);

		Request httpPost = httpApi.createHttpPost(url, requestParams);
		String response = httpApi.doHttpRequest(httpPost);
		return response;
	}

	@Override
	public String getTextToPost(String url, String username, String mobileImei)
			throws IllegalArgumentException, ConnectException, IOException {
		ContentValues requestParams = new ContentValues();
		// The text is looked up by user name and device IMEI; the server's reply is returned as
		// the text.
		requestParams.put("username", username);
		requestParams.put("imei", mobileImei);

		Request httpPost = httpApi.createHttpPost(url, requestParams);
		String response = httpApi.doHttpRequest(httpPost);
		return response;
	}

}
