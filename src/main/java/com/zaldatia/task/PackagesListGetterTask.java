/*
 * Fetches the package list for the given credentials while a progress dialog is shown, then parses
 * the JSON array reply into Package beans held by the task. onPreExecute opens the dialog and
 * doInBackground posts the request. onPostExecute then parses the reply, stores the list that
 * getPackages returns and closes the dialog. The listener object is cast to Context wherever
 * resources are needed, so it must be both an IDialogManagerListener and a Context.
 */
package com.zaldatia.task;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.zaldatia.R;
import com.zaldatia.http.PhoenixHttpApi;
import com.zaldatia.listeners.IDialogManagerListener;
import com.zaldatia.log.Logger;
import com.zaldatia.utils.CallUtil;
import com.zaldatia.utils.PhoenixUtil;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;

import okhttp3.Request;
import org.json.JSONArray;

public class PackagesListGetterTask extends AsyncTask<Void, Void, String> {

	/**
	 * Every use other than the dialog calls casts this to Context.
	 */
	private IDialogManagerListener context;
	private String userName;
	private String password;
	/**
	 * Stays null until onPostExecute has run.
	 */
	ArrayList<com.zaldatia.data.beans.Package> packages;

	public PackagesListGetterTask(IDialogManagerListener context, String userName, String password) {
		super();
		this.context = context;
		this.userName = userName;
		this.password = password;
	}

	@Override
	protected String doInBackground(Void... params) {
		// On failure or a null context this stays "". populatePackages then fails to parse it and
		// returns an empty list.
		String ret = "";
		if (context != null) {
			final String url = ((Context) context).getString(R.string.packages_list_url, ((Context) context).getString(R.string.domain));
			final ContentValues values = new ContentValues(); // USED TO STORE
																// PARAMETERS
																// FOR HTTP
																// REQUEST

			values.put("username", userName);
			values.put("password", password);
			values.put("imei", CallUtil.getDeviceId());// DEVICE UNIQUE
														// IDENTIFIER
			values.put("version", android.os.Build.VERSION.RELEASE);// PHONE
																	// VERSION
			values.put("apv", PhoenixUtil.getAppVersion((Context) context));// APPLICATION
																	// VERSION
			values.put("useragent", PhoenixUtil.getUserAgent((Context) context));// USER
																		// AGENT

			PhoenixHttpApi api = new PhoenixHttpApi();
			Request post;
			try {
				// make a POST request
				post = api.createHttpPost(url, values);
				// execute and get response
				ret = api.doHttpRequest(post);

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
		return ret;
	}

	@Override
	protected void onPostExecute(String result) {
		// The domain resource is handed to each Package as it is built. The dialog closes only
		// after parsing ends.
		packages = populatePackages(result, ((Context) context).getString(R.string.domain));
		context.closeDialog();
		super.onPostExecute(result);
	}
	@Override
	protected void onPreExecute()
	{
		// Shown on the UI thread before the background request starts.
		context.showProgressDialog();
		super.onPreExecute();
	}

	/**
	 * Builds one Package per array element and keeps only those whose isInit is true. Any parse
	 * error stops the loop, and the packages gathered so far are returned, which may be none. The
	 * method never returns null.
	 */
	public static ArrayList<com.zaldatia.data.beans.Package> populatePackages(String responseData, String domain)
	{
		ArrayList<com.zaldatia.data.beans.Package> packages = new ArrayList<com.zaldatia.data.beans.Package>();
		try{
			JSONArray jsonArray = new JSONArray(responseData);
			for(int i=0 ; i<jsonArray.length() ; i++)
			{
				com.zaldatia.data.beans.Package Package = new com.zaldatia.data.beans.Package(jsonArray.getJSONObject(i), domain);
				if(Package.isInit())
				{
					packages.add(Package);
				}
			}
		}
		catch(Exception e)
		{
			// Errors are printed rather than rethrown, so callers always get a list.
			e.printStackTrace();
		}
		return packages;
	}


	public ArrayList<com.zaldatia.data.beans.Package> getPackages() {
		return packages;
	}
}
