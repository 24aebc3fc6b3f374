package com.zaldatia.task;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.zaldatia.http.PhoenixHttpApi;
import com.zaldatia.log.Logger;

import java.io.IOException;

/**
 * Sends a POST request that saves the user's first name, last name and email on the server, which
 * answers in the form:<br>
 *   [STATUS CODE]|...<br>
 * On status code 200 the first name, last name and email are stored in the preferences. The
 * listener gets the status code, or null when the request failed.
 *
 */
public class SaveUserInfoOnServerTask extends AsyncTask<Void, Void, String> {

	public interface SaveUserInfoOnServerTaskListener {
		void onPreExecute();
		void onResult(String responseCode);
	}

	private String url;
	SharedPreferences sharedPreferences;
	private String firstName;
	private String lastName;
	private String email;
	private String userAgent;
	private SaveUserInfoOnServerTaskListener listener;

	public SaveUserInfoOnServerTask(SharedPreferences prefs, String url, String firstName, String lastName, String email,
			String userAgent) {
		this.sharedPreferences = prefs;
		this.url = url;
		this.firstName = firstName;
		this.lastName = lastName;
		this.email = email;
		this.userAgent = userAgent;
	}

	@Override
	protected String doInBackground(Void... params) {
		// Missing credentials are sent as empty strings; the request is made anyway.
		String phone = sharedPreferences.getString("userName", "");
		String password = sharedPreferences.getString("password", "");

		ContentValues requestData = new ContentValues();
		requestData.put("phone", phone);
		requestData.put("password", password);
		requestData.put("firstname", firstName);
		requestData.put("lastname", lastName);
		requestData.put("email", email);
		requestData.put("useragent", this.userAgent);

		PhoenixHttpApi httpApi = new PhoenixHttpApi();
		String responseCode = null;
		try {
			String response = httpApi.doHttpRequest(httpApi.createHttpPost(url, requestData));
			Logger.d("response from SaveUserInfoOnServerTask: " + response);
			if (response != null && response.length() > 0) {
				responseCode = response.split("\\|")[0].trim();
			}
		} catch (IllegalArgumentException e) {
			Logger.e(e.getMessage(), e);
		} catch (IOException e) {
			Logger.e(e.getMessage(), e);
		}

		return responseCode;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (listener != null) {
			listener.onPreExecute();
		}
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// Only a saved profile is written back, so the screens read the new values from then on.
		if ("200".equals(result)) {
			SharedPreferences.Editor edit = this.sharedPreferences.edit();
			edit.putString("firstName", firstName);
			edit.putString("lastName", lastName);
			edit.putString("email", email);
			edit.commit();
		}
		if (listener != null) {
			listener.onResult(result);
		}
	}

	/**
	 * A null listener detaches the screen, e.g. across a configuration change.
	 */
	public void setTaskListener(SaveUserInfoOnServerTaskListener listener) {
		this.listener = listener;
	}
}
