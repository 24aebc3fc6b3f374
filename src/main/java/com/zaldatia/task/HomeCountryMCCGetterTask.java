/*
 * Posts the stored user name and password, with device and app details, to the user verification
 * status endpoint on a background thread. On the UI thread it splits the pipe-separated reply and
 * stores its fourth field as the home country MCC. The constructor reads the credentials from
 * preferences when the task is created, so later changes to them do not reach a task that already
 * exists. doInBackground returns an empty string on a null context or on any exception, and
 * onPostExecute ignores an empty reply.
 */
package com.zaldatia.task;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.zaldatia.R;
import com.zaldatia.http.PhoenixHttpApi;
import com.zaldatia.log.Logger;
import com.zaldatia.utils.CallUtil;
import com.zaldatia.utils.PhoenixPreference;
import com.zaldatia.utils.PhoenixUtil;
import com.zaldatia.utils.country.CurrentLocation;

import java.io.IOException;
import java.net.ConnectException;

import okhttp3.Request;
import org.apache.http.conn.ConnectTimeoutException;

public class HomeCountryMCCGetterTask extends AsyncTask<Void, Void, String> {
	public static final String RESPONSE_TOKEN_VERIFIED 		= "VERIFIED";

	private Context context;
	private String userName;
	private String password;

	public HomeCountryMCCGetterTask(Context context) {
		super();
		this.context = context;
		this.userName = PhoenixPreference.getUserName(context);
		this.password = PhoenixPreference.getPassword(context);
	}

	@Override
	protected String doInBackground(Void... params) {

		// Starts empty, so a null context or any caught exception returns "" and onPostExecute
		// skips it.
		String ret = "";

		if (context != null) {
			// The url resource is a format string whose placeholder is filled with the domain
			// resource.
			final String url = context.getString(R.string.user_verification_status_url, context.getString(R.string.domain));
			final ContentValues values = new ContentValues();

			values.put("uname", userName);
			values.put("passwd", password);
			values.put("imei", CallUtil.getDeviceId());
			values.put("osv", android.os.Build.VERSION.RELEASE);
			values.put("apv", PhoenixUtil.getAppVersion(context));
			values.put("useragent", PhoenixUtil.getUserAgent(context));

			PhoenixHttpApi api = new PhoenixHttpApi();
			Request post;
			try {

				post = api.createHttpPost(url, values);
				ret = api.doHttpRequest(post);

			} catch (ConnectException e) {
				// ConnectException and ConnectTimeoutException are IOException subclasses, so Java
				// requires them to be caught before IOException.
				Logger.e(e.getMessage(), e);
			} catch (IllegalArgumentException e) {
				Logger.e(e.getMessage(), e);
			} catch (ConnectTimeoutException e) {
				Logger.e(e.getMessage(), e);
			} catch (IOException e) {
				Logger.e(e.getMessage(), e);
			} catch (Exception e) {
				// Anything else is only printed, and ret stays "".
				e.printStackTrace();
			}
		} else {
			Log.e("null", "context is null");
		}
		return ret;
	}

	@Override
	protected void onPostExecute(String result) {
		if (result != null && result.length() > 0) {
			// The pipe is escaped because split takes a regex. For example, "200|x|y|z" gives four
			// parts, passes the check below and stores "z".
			final String[] resultArray = result.split("\\|");
			// The length check guards index 3, and only a leading "200" status is accepted.
			if (resultArray.length > 3 && resultArray[0].equals("200")) {
				CurrentLocation.getInstance(context).setHomeCountryMCC(resultArray[3]);
			}
		}
		super.onPostExecute(result);
	}
}
