/*
 * Requests an updated country list for a given version from the country service in the background.
 * The raw response, or null with the exception, goes to the listener. The listener sees
 * onPreExecute first and onTaskResult once, then it is released. setTaskListener can replace it
 * before the result arrives.
 */
package com.zaldatia.task;

import android.os.AsyncTask;

import com.zaldatia.service.ServiceFactory;

public class UpdateCountryListTask extends AsyncTask<Void, Void, String> {

	private ITaskListener<String> listener;
	private String version;
	private String url;
	private Exception exception;
	private String userAgent;
	private String multilang;
	private String language;

	public UpdateCountryListTask(ITaskListener<String> updateCountryListTaskListener,
			String url, String version, String useragent, String multilang, String language)
	{
		super();
		this.listener = updateCountryListTaskListener;
		this.version = version;
		this.url = url;
		this.userAgent = useragent;
		this.multilang = multilang;
		this.language = language;

	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (listener != null) {
			listener.onTaskResult(result, exception);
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
	protected String doInBackground(Void... params) {
		String resp = null;
		try {
			// The service reply is returned without any parsing.
			resp = ServiceFactory.getInstance().getCountryService().updatCountryList(url, version, userAgent, multilang, language);
		} catch (Exception e) {
			// On failure, the non-null exception tells the listener why the result is null.
			exception = e;
			e.printStackTrace();
			resp = null;
		}
		return resp;
	}

	public void setTaskListener(ITaskListener<String> listener) {
		this.listener = listener;
	}

}
