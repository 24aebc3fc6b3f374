/*
 * Contract for building an OkHttp POST request from a URL and ContentValues, and for executing a
 * request to get a string result.
 */
package com.zaldatia.http;

import android.content.ContentValues;

import java.io.IOException;
import java.net.ConnectException;

import okhttp3.Request;

public interface IHttpApi {

	public String doHttpRequest(Request request)throws IllegalArgumentException, ConnectException, IOException ;
	public Request createHttpPost(String url, ContentValues mParams);

}
