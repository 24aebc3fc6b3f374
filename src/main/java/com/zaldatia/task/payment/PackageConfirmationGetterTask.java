/*
 * Posts a package id to a given URL on a background thread, together with the caller's credentials
 * and the OS release, and parses the JSON reply into a PackageConfirmation. The listener passed as
 * context shows a progress dialog in onPreExecute and closes it in onPostExecute, so the dialog
 * brackets the request. The parsed object is kept in a volatile field and read through
 * getPackageConfirmation, which returns null until parsing has succeeded.
 */
package com.zaldatia.task.payment;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.zaldatia.data.beans.PackageConfirmation;
import com.zaldatia.http.PhoenixHttpApi;
import com.zaldatia.listeners.IDialogManagerListener;
import com.zaldatia.log.Logger;

import java.io.IOException;
import java.net.ConnectException;

import org.json.JSONObject;

public class PackageConfirmationGetterTask extends AsyncTask<Void, Void, String> {
	private String userName;
	private String password;
	String packageId;
	/**
	 * Written on the background thread and read from other threads; volatile makes the assignment
	 * visible to readers once it is made.
	 */
	volatile PackageConfirmation packageConfirmation;
	private IDialogManagerListener context;
	String url;

	public PackageConfirmationGetterTask(IDialogManagerListener context, String pUserName, String pPassword, String pPackageID, String pURL) {
		this.context = context;
		this.userName = pUserName;
		this.password = pPassword;
		this.packageId = pPackageID;
		url = pURL;
	}

	@Override
	protected String doInBackground(Void... params) {
		// Starts empty, so a skipped or failed request leaves a string that new JSONObject
		// rejects, and packageConfirmation stays unset.
		String response = "";
		if (this.context != null) {
			ContentValues requestData = new ContentValues();
			requestData.put("username", userName);
			requestData.put("password", password);
			requestData.put("version", Build.VERSION.RELEASE);
			requestData.put("pkg", this.packageId);
			PhoenixHttpApi httpApi = new PhoenixHttpApi();
			try {
				response = httpApi.doHttpRequest(httpApi.createHttpPost(url, requestData));
			} catch (ConnectException e) {
				Logger.e(e.getMessage(), e);
			} catch (IllegalArgumentException e) {
				Logger.e(e.getMessage(), e);
			} catch (IOException e) {
				Logger.e(e.getMessage(), e);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Log.e("null", "context is null");
		}
		try {
				JSONObject jsonObject = new JSONObject(response);
				packageConfirmation = new PackageConfirmation(jsonObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	@Override
	protected void onPostExecute(String result) {
		this.context.closeDialog();
		super.onPostExecute(result);
	}

	@Override
	protected void onPreExecute() {
		this.context.showProgressDialog();
		super.onPreExecute();
	}

	public PackageConfirmation getPackageConfirmation() {
		return packageConfirmation;
	}

}
