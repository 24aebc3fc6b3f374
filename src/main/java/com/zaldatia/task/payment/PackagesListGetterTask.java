/*
 * Downloads a package list for a user and turns its JSON array into Package objects.
 * doInBackground builds the URL from the packages_list_url and domain string resources. It posts
 * the credentials with the device id, OS release, app version and user agent, and returns the body
 * or an empty string. onPostExecute parses the body with populatePackages and stores the list for
 * getPackages, then closes the progress dialog opened in onPreExecute. The listener must also be a
 * Context, because it is cast to one to read resources.
 */
package com.zaldatia.task.payment;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.zaldatia.R;
import com.zaldatia.data.beans.Package;
import com.zaldatia.http.PhoenixHttpApi;
import com.zaldatia.listeners.IDialogManagerListener;
import com.zaldatia.log.Logger;
import com.zaldatia.utils.CallUtil;
import com.zaldatia.utils.PhoenixUtil;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PackagesListGetterTask extends AsyncTask<Void, Void, String> {
	private IDialogManagerListener context;
	private String userName;
	private String password;
	/**
	 * Null until onPostExecute runs; after that it is never null, though it may be empty.
	 */
	ArrayList<Package> packages;

	public PackagesListGetterTask(IDialogManagerListener context, String pUserName, String pPassword) {
		this.context = context;
		this.userName = pUserName;
		this.password = pPassword;
	}

	@Override
	protected String doInBackground(Void... params) {
		String response = "";
		if (this.context != null) {
			// packages_list_url is a format string that takes the domain resource as its argument.
			String url = ((Context) context).getString(R.string.packages_list_url, ((Context) context).getString(R.string.domain));
			ContentValues requestData = new ContentValues();
			requestData.put("username", userName);
			requestData.put("password", password);
			requestData.put("imei", CallUtil.getDeviceId());
			requestData.put("version", Build.VERSION.RELEASE);
			requestData.put("apv", PhoenixUtil.getAppVersion((Context) context));
			requestData.put("useragent", PhoenixUtil.getUserAgent((Context) context));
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
		return response;
	}

	@Override
	protected void onPostExecute(String result) {
		packages = populatePackages(result, ((Context) context).getString(R.string.domain));
		this.context.closeDialog();
		super.onPostExecute(result);
	}

	@Override
	protected void onPreExecute() {
		this.context.showProgressDialog();
		super.onPreExecute();
	}

	/**
	 * Keeps only the entries whose Package reports isInit. A non-array body or a malformed element
	 * ends the loop in the catch, so the list holds whatever was added before the failure; for
	 * example, an empty string yields an empty list.
	 */
	public static ArrayList<Package> populatePackages(String jsonString, String domain) {
		ArrayList<Package> packages = new ArrayList<Package>();
		try {
			JSONArray jsonArray = new JSONArray(jsonString);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				Package paket = new Package(jsonObject, domain);
				if (paket.isInit())
					packages.add(paket);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return packages;
	}

	public ArrayList<Package> getPackages() {
		return packages;
	}

}
