package com.zaldatia.http;

import android.content.ContentValues;

import java.io.IOException;
import java.net.ConnectException;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.NameValuePair;

/**
 * IHttpApi over okhttp. Tasks create an instance per request and ServiceFactoryImpl shares one
 * among its services, so all instances send through the one OkHttpClient, which is thread-safe.
 */
public class PhoenixHttpApi implements IHttpApi {

	private static final OkHttpClient httpClient = new OkHttpClient();

	public PhoenixHttpApi() {
	}

	/**
	 * Sends the request and returns the whole body as text. The status code is not checked:
	 * callers read the server's code from the body itself ("200|...", a JSON statuscode, ...).
	 * A timeout is thrown as java.net.SocketTimeoutException.
	 */
	@Override
	public String doHttpRequest(Request request) throws IllegalArgumentException, ConnectException, IOException {
		Response response = httpClient.newCall(request).execute();
		try {
			return response.body().string();
		} finally {
			response.close();
		}
	}

	/**
	 * Builds a form-urlencoded POST of the parameters. FormBody rejects null values, so keys
	 * without a value are left out. A malformed url throws IllegalArgumentException.
	 */
	@Override
	public Request createHttpPost(String url, ContentValues mParams) {
		FormBody.Builder form = new FormBody.Builder();
		for (Map.Entry<String, Object> param : mParams.valueSet()) {
			if (param.getValue() != null) {
				form.add(param.getKey(), param.getValue().toString());
			}
		}
		return new Request.Builder().url(url).post(form.build()).build();
	}

	/**
	 * Builds a GET with the parameters appended to the url as its query string. A malformed url
	 * throws IllegalArgumentException.
	 */
	public Request createHttpGet(String url, List<NameValuePair> params) {
		HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
		for (NameValuePair param : params) {
			urlBuilder.addQueryParameter(param.getName(), param.getValue());
		}
		return new Request.Builder().url(urlBuilder.build()).get().build();
	}
}
