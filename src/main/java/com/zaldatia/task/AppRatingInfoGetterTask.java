/*
 * Background task that asks a server whether the user should be prompted to rate the app. It posts
 * the stored user name as "phonenumber" to a URL built from vendor string resources. It then reads
 * the JSON field "rateapp" and saves true in preferences when that field equals "YES" in any
 * letter case, otherwise false. Any failure is caught, and the preference is then left as it was.
 * The raw response is returned, or "" when the context is null or the request throws.
 */
package com.zaldatia.task;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.zaldatia.http.PhoenixHttpApi;
import com.zaldatia.log.Logger;
import com.zaldatia.utils.PhoenixPreference;

import java.io.IOException;
import java.net.ConnectException;

import org.json.JSONException;
import org.json.JSONObject;

import resource.whitelabel.vender.AppVenderResource;

public class AppRatingInfoGetterTask extends AsyncTask<Void, Void, String> {

	public static class AppRatingInfo
	{
		/**
		 * The 30L keeps the product in long arithmetic: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000
		 * ms, which is above the int maximum of 2,147,483,647.
		 */
		public final static long DORMANCY_PERIOD = 30L * 24 * 60 * 60 * 1000; //30 days
		public boolean willUserRateApp;
		public boolean isRatingCriteriaMet;
		public Long nextPromptDate;
	}

	private Context context;
	AppRatingInfo appRatingInfo;

	public AppRatingInfoGetterTask(Context ctx) {
		context = ctx;
	}

	@Override
	protected String doInBackground(Void... params) {
		String responseFromServer = "";

		if (context != null)
		{
			String url = context.getString(AppVenderResource.string.should_rate_app_on_market_url, context.getString(AppVenderResource.string.domain));
			ContentValues values = new ContentValues();  
			values.put("phonenumber", PhoenixPreference.getUserName(context));
		
			PhoenixHttpApi api = new PhoenixHttpApi();
			try {
				// The raw response is assigned before parsing, so if the JSON turns out bad, the
				// unparsed text is still returned.
				responseFromServer = api.doHttpRequest(api.createHttpPost(url, values));
				
				//sample responseFromServer : {"rateapp" : "YES"}
				JSONObject json = new JSONObject(responseFromServer);
				// getString throws JSONException when the key is missing. The preference write is
				// then skipped.
				String should_rate_app = json.getString("rateapp");
				PhoenixPreference.setUserWillRateAppCriteria(context, should_rate_app.equalsIgnoreCase("YES"));
			} catch (ConnectException e) {
				Logger.e(e.getMessage(), e);
			} catch (IllegalArgumentException e) {
				Logger.e(e.getMessage(), e);
			} catch (IOException e) {
				Logger.e(e.getMessage(), e);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch ( Exception e) {
				e.printStackTrace();
			}
		}
		else
		{
			Log.e("null", "context is null");
		}
		return responseFromServer;
	}
}
