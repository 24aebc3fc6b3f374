/*
 * Sends DTMF for a source and a destination number through the GSM call service in the background.
 * Failed or long replies become RESULT_DTMF_NOT_SENT before the listener receives them. The
 * listener is told before the work starts and gets the result once afterwards, and then it is
 * released.
 */
package com.zaldatia.task;

import android.os.AsyncTask;

import com.zaldatia.service.ServiceFactory;

public class SendDtmfTask extends AsyncTask<Void, Void, String> {
	public static final String RESULT_SUCCESS 					= "SUCCESS";
	public static final String RESULT_DTMF_NOT_SENT 			= "dtmfNotSent";

	
	private ITaskListener<String> listener;
	private String srcNumber;
	private String destinationNumber;
	private String url;
	private Exception exception;
	private String userAgent;
	
	public SendDtmfTask(ITaskListener<String> dtmfTaskListener, String url, String srcNumber, String destinationNumber, String useragent) {
		super();
		this.listener = dtmfTaskListener;
		this.destinationNumber = destinationNumber;
		this.srcNumber = srcNumber;
		this.url = url;
		this.userAgent = useragent;
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (listener != null) {
			listener.onTaskResult(result, exception);
			// Cleared so a second onPostExecute cannot reach the listener.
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
		String result = null;
		try {
		 result = ServiceFactory.getInstance().getGsmCallService().sendDtmf(url, srcNumber, destinationNumber, userAgent);
		// Any reply of 20 or more characters is treated as not sent, and shorter replies pass
		// through unchanged. For example, the 7-character "SUCCESS" is returned as is. A null
		// reply throws here and also ends as RESULT_DTMF_NOT_SENT through the catch.
		if (result.length() >= 20) {
			result = RESULT_DTMF_NOT_SENT;
			}

		} catch (Exception e) {
			exception = e;
			e.printStackTrace();
			// The listener gets both this marker and the exception.
			result = RESULT_DTMF_NOT_SENT;
		}
		return result;
	}

	public void setTaskListener(ITaskListener<String> listener) {
		this.listener = listener;
	}
	
}
