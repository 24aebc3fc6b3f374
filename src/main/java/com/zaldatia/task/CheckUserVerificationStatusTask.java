package com.zaldatia.task;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.zaldatia.data.beans.LoginRequest;
import com.zaldatia.data.beans.LoginResponse;
import com.zaldatia.http.PhoenixHttpApi;
import com.zaldatia.log.Logger;
import com.zaldatia.utils.CallUtil;
import com.zaldatia.utils.PhoenixUtil;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;

import resource.whitelabel.vender.AppVenderResource;

/**
 * Asks the server for the user's verification status and wraps the reply in a LoginResponse. It
 * posts the credentials, device id, OS release, app version and user agent to a URL built from
 * vendor resources. A connect or read timeout becomes the text "408 " plus the exception message,
 * e.g. "408 Read timed out". Other network errors leave the text empty. A failure outside the
 * request catches, such as building the URL or the LoginResponse, is stored, and null is returned.
 * The listener gets the pre-execute call and a single result, as in the other tasks.
 */
public class CheckUserVerificationStatusTask extends AsyncTask<Void, Void, LoginResponse> {
	private String username;
	private String password;
	private Context context;
	private ITaskListener<LoginResponse> listener;
	private LoginRequest loginRequest;
	private Exception exception;

	public CheckUserVerificationStatusTask(ITaskListener<LoginResponse> task, LoginRequest request, Context ctx)
	{
		listener = task;
		loginRequest = request;
		context = ctx;
		// The credentials are read at construction, so the request must not be null. Later changes
		// to the request are not seen.
		username = loginRequest.getUsername();
		password = loginRequest.getPassword();
	}

	@Override
	protected void onPostExecute(LoginResponse loginResponse) {
		super.onPostExecute(loginResponse);
		if (listener != null) {
			listener.onTaskResult(loginResponse, exception);
			listener = null;
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (listener != null) {
			listener.onPreExecute();
		}
	}

	@Override
	protected LoginResponse doInBackground(Void... theSongs) {
		LoginResponse loginResult = null;
		try {

			String url = context.getString(AppVenderResource.string.user_verification_status_url, context.getString(AppVenderResource.string.domain));
			String imei = CallUtil.getDeviceId();
			ContentValues values = new ContentValues();  
			values.put("uname", username);
			values.put("passwd", password);
			values.put("imei", imei);
			values.put("osv", Build.VERSION.RELEASE);
			values.put("apv", PhoenixUtil.getAppVersion(context));
			values.put("useragent", PhoenixUtil.getUserAgent(context));

			PhoenixHttpApi api = new PhoenixHttpApi();
			String loginResultStr = "";

			try 
			{
				loginResultStr = api.doHttpRequest(api.createHttpPost(url, values));
				Logger.d("login service response: " + loginResultStr);
			}
			catch (ConnectException e)
			{
				Logger.e(e.getMessage(), e);
			}
			catch (IllegalArgumentException e)
			{
				Logger.e(e.getMessage(), e);
			}
			catch (ConnectTimeoutException e) 
			{
				Logger.e(e.getMessage(), e);
				loginResultStr = "408 " + e.getMessage();
			}
			catch (SocketTimeoutException timeOutEx) 
			{
				Logger.e(timeOutEx.getMessage(), timeOutEx);	
				loginResultStr = "408 " + timeOutEx.getMessage();
			}
			catch (IOException e) 
			{
				Logger.e(e.getMessage(), e);
			}
			// The LoginResponse is built even after a caught network error, from "" or from the
			// 408 text.
			loginResult = new LoginResponse(loginResultStr);
		}
		catch (Exception e)
		{
			exception = e;
			Logger.e(e.getMessage(), e);
		}
		return loginResult;
	}

	public void setTaskListener(ITaskListener<LoginResponse> listener) {
		this.listener = listener;
	}
}
