/*
 * Fetches the stored user's profile in the background and copies name and email back into the same
 * SharedPreferences. doInBackground reads the phone and password saved under userName and
 * password, posts them with the user agent to the configured URL, and returns the raw body, or
 * null if the request throws. onPostExecute runs on the UI thread. It splits that body on pipes
 * and writes firstName, lastName and email only when the first token is 200 and at least four
 * tokens exist.
 */
package com.zaldatia.task;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.zaldatia.http.PhoenixHttpApi;
import com.zaldatia.log.Logger;

import java.io.IOException;

/**
 * Sends a POST request that returns the user info registered under the user in the form:<br>
 *   [STATUS CODE]|[firstName]|[lastName]|[email]|...<br>
 * On status code 200 the first name, last name and email are stored in the preferences.
 *
 */
public class UserInfoGetterFromPaymentService extends AsyncTask<Void, Void, String> {

	private String url;
	SharedPreferences sharedPreferences;
	private String userAgent;

	public UserInfoGetterFromPaymentService(SharedPreferences prefs, String url, String userAgent) {
		this.sharedPreferences = prefs;
		this.url = url;
		this.userAgent = userAgent;
	}

	@Override
	protected String doInBackground(Void... params) {
		// Missing entries fall back to empty strings, so the request is still sent, with blank
		// phone and password fields.
		String phone = sharedPreferences.getString("userName", "");
		String password = sharedPreferences.getString("password", "");

		ContentValues requestData = new ContentValues();
		requestData.put("phone", phone);
		requestData.put("password", password);
		requestData.put("useragent", this.userAgent);

		PhoenixHttpApi httpApi = new PhoenixHttpApi();
		// Stays null when either caught exception occurs, which onPostExecute treats as nothing to
		// store.
		String response = null;
		try {
			response = httpApi.doHttpRequest(httpApi.createHttpPost(url, requestData));
			Logger.d("response from UserInfoGetterFromPaymentService: " + response);
		} catch (IllegalArgumentException e) {
			Logger.e(e.getMessage(), e);
		} catch (IOException e) {
			Logger.e(e.getMessage(), e);
		}

		return response;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (result == null || result.length()<=0)
			return;
		try {
			String[] tokens = result.split("\\|");
			if ((tokens.length >= 4) && tokens[0].equals("200")) {
				String firstName = tokens[1];
				String lastName = tokens[2];
				String email = tokens[3];

				SharedPreferences.Editor edit = this.sharedPreferences.edit();
				edit.putString("firstName", firstName);
				edit.putString("lastName", lastName);
				edit.putString("email", email);
				// commit writes synchronously, and its boolean result is not checked.
				edit.commit();
			}

		} catch (Exception e) {
			Logger.e(e.getMessage(), e);
		}
	}
}
