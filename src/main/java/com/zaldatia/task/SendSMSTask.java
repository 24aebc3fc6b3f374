/*
 * Sends an SMS through the message service using a user name and password read from default shared
 * preferences. A local copy is saved only when the trimmed reply matches one of the two sent
 * markers from resources. A reply that matches neither marker is returned unchanged and nothing is
 * saved. Exceptions give a null result together with the exception. The listener sees onPreExecute
 * first and onTaskResult once, then it is released.
 */
package com.zaldatia.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.zaldatia.R;
import com.zaldatia.service.ServiceFactory;
import com.zaldatia.utils.PhoenixUtil;

public class SendSMSTask extends AsyncTask<Void, Void, String> {

	private ITaskListener<String> listener;
	private String smsText;
	private String toNumbers;
	private Context context;
	private String url;
	private Exception exception;
	private String multilang;
	private String language;
	
	public SendSMSTask(Context context, ITaskListener<String> smsTaskListener, String url, String smsText, String toNumbers, String multilang, String language) 
	{
		super();
		this.listener = smsTaskListener;
		this.smsText = smsText;
		this.toNumbers = toNumbers;
		this.context = context;
		this.url = url;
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
	protected String doInBackground(Void... params) 
	{
		String resp = null;
		try {
			
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

			// Missing preferences give empty strings, which are sent as they are.
			String userName = settings.getString("userName", "");
			
			String password = settings.getString("password", "");
			
			String userAgent = PhoenixUtil.getUserAgent(context);
			
			// Trimming lets leading whitespace pass the startsWith check below. A null reply makes
			// trim throw, and the catch turns that into null.
			resp = ServiceFactory.getInstance().getMessageService().sendSMS(url, userName, password, toNumbers, smsText, userAgent, multilang, language).trim();
			
			// Success means the reply starts with the single-message marker or contains the
			// multiple-message marker anywhere. Otherwise the early return skips saving.
			if(!resp.startsWith(context.getString(R.string.message_service_response_sent_one_message)) && !resp.contains(context.getString(R.string.message_service_response_sent_multiple_messages)))
			{
				return resp;
			}
			
			// Runs only after a success reply. If it throws, the catch sets resp to null and
			// passes on the exception.
			ServiceFactory.getInstance().getMessageService().saveMessage(context, smsText, toNumbers, true, false);
		
		} 
		
		catch (Exception e) 
		{
			exception = e;
			e.printStackTrace();
			resp = null;
		}
		
		return resp;
	}

	public void setTaskListener(ITaskListener<String> listener) 
	{
		this.listener = listener;
	}
	
}
