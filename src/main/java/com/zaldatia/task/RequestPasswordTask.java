/*
 * Posts device and app details to a password-request endpoint and reports start and result through
 * an ITaskListener. The constructor builds RESEND_URL from resources, and doInBackground compares
 * the given url with it to choose the body. A resend sends the number as username. Any other url
 * sends it as destination, adding a 00 prefix when needed, along with the install referrer and a
 * media code. Timeouts produce a "408 ..." response, the other caught failures leave an empty
 * string, and in every caught case the exception reaches the listener with the result.
 */
package com.zaldatia.task;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.zaldatia.R;
import com.zaldatia.http.PhoenixHttpApi;
import com.zaldatia.log.Logger;
import com.zaldatia.utils.PhoenixUtil;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

import okhttp3.Request;
import org.apache.http.conn.ConnectTimeoutException;

public class RequestPasswordTask extends AsyncTask<Void, Void, String> {

	private String RESEND_URL ;
	private String url;
	private String username;
	private String flash;
	private String imei;
	private String osv;
	private String apv;
	private String language;
	private ITaskListener<String> taskListener;
	private Exception exception;
	private Context invokercontext;

	public RequestPasswordTask(ITaskListener<String> registerTaskListener,
			String url, String number, String flash, String imei,
			String phoneOSVersion, String appVersionName, String language, Context context)
	{
		super();
		this.taskListener = registerTaskListener;
		this.url = url;
		this.username = number;
		this.flash = flash;
		this.imei = imei;
		this.osv = phoneOSVersion;
		this.apv = appVersionName;
		this.language = language;
		this.invokercontext=context;
		// Built from the request password url format and the domain resource, so the context must
		// be non-null at construction.
		RESEND_URL = context.getString(R.string.request_password_url,context.getString(R.string.domain));
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (taskListener != null) {
			taskListener.onPreExecute();
		}
	}

	@Override
	protected String doInBackground(Void... params)
	{
		// Reads the stored referrer, or "" when none has been stored.
		final String installReferrer = PreferenceManager.getDefaultSharedPreferences(invokercontext).getString("installreferrer", "");
		final ContentValues values = new ContentValues();

		values.put("osv", osv);
		values.put("apv", apv);
		values.put("flash", flash);
		values.put("imei", imei);
		values.put("language", PhoenixUtil.getLanguageCode(invokercontext));
		values.put("useragent", PhoenixUtil.getUserAgent(invokercontext));

		// An exact string match is needed. A url that differs in any character takes the
		// destination branch.
		if(url.equals(RESEND_URL))
		{
			values.put("username", username);
		}
		else
		{
			// For example, "123456" is sent as "00123456", while "+123456" and "00123456" pass
			// through unchanged.
			if(username.startsWith("+") || username.startsWith("00"))
			{
				values.put("destination", username);
			}
			else
			{
				values.put("destination", "00"+username);
			}
			
			values.put("installreferrer", installReferrer);
			values.put("mc", invokercontext.getString(R.string.vop_media_code));
		}

		final PhoenixHttpApi phoenixHttpApi = new PhoenixHttpApi();

		// Stays empty for connection failures, illegal arguments and other IO errors. Only the two
		// timeout cases replace it.
		String response = "";
		try {
			final Request httpPost = phoenixHttpApi.createHttpPost(url, values);

			response = phoenixHttpApi.doHttpRequest(httpPost);

			Logger.d("login service response: "+ response);
		} catch (ConnectException e) {
			Logger.e(e.getMessage(), e);
			exception = e;
		} catch (IllegalArgumentException e) {
			Logger.e(e.getMessage(), e);
			exception = e;
		} catch (ConnectTimeoutException e) {
			Logger.e(e.getMessage(), e);
			exception = e;
			// Gives "408 " followed by the exception message. A null message yields "408 null".
			response = "408"+" "+e.getMessage();
		} catch (SocketTimeoutException e) {
			Logger.e(e.getMessage(), e);
			exception = e;
			response = "408"+" "+e.getMessage();
		} catch (IOException e) {
			exception = e;
			Logger.e(e.getMessage(), e);
		}

		return response;
	}

	@Override
	public void onPostExecute(String result)
	{
		super.onPostExecute(result);
		if (taskListener != null)
		{
			taskListener.onTaskResult(result, exception);
			// Cleared after delivery, so the listener is called at most once and the task no
			// longer refers to it.
			taskListener = null;
		}
	}
}
