package com.zaldatia.task;

import android.content.ContentValues;
import android.os.AsyncTask;

import com.zaldatia.http.PhoenixHttpApi;
import com.zaldatia.log.Logger;

import java.io.IOException;

/**
 * Posts the user name, country code, device id and user agent to the given URL and only logs the
 * server's reply. The task always returns null.
 */
public class CallMeForVerificationTask extends AsyncTask<Void, Void, String>
{
	private String userName;
	private String countryCode;
	private String imei;
	private String userAgent;
	private String url;

	public CallMeForVerificationTask(String serverUrl, String username, String country, String deviceId, String uAgent)
	{
		url = serverUrl;
		userName = username;
		countryCode = country;
		imei = deviceId;
		userAgent = uAgent;
	}

	@Override
	protected String doInBackground(Void... theSongs) {
		ContentValues values = new ContentValues();  
		values.put("username", userName);
		values.put("ccode", countryCode);
		values.put("imei", imei);
		values.put("useragent", userAgent);

		PhoenixHttpApi api = new PhoenixHttpApi();
		try 
		{
			// Only IllegalArgumentException and IOException are caught. Any other runtime
			// exception leaves doInBackground uncaught.
			String responseFromServer = api.doHttpRequest(api.createHttpPost(url, values));
			Logger.d("reponse from call me server: " + responseFromServer);
		}
		catch (IllegalArgumentException e)
		{
			Logger.e(e.getMessage(), e);	
		}
		catch (IOException e) 
		{
			Logger.e(e.getMessage(), e);
		}
		return null;
	}

}
