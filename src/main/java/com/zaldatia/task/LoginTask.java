/*
 * Runs a login call on a background thread and reports the boolean outcome once to an optional
 * listener, which is also notified in onPreExecute.
 */
package com.zaldatia.task;

import android.os.AsyncTask;

import com.zaldatia.service.factory.ServiceFactory;

public class LoginTask extends AsyncTask<String, String, Boolean>{

	LoginTaskListener listener;
	
	public interface LoginTaskListener{
		  void onPreExecute();
		  void onLoginResult(boolean result);
	}
	
	public LoginTask(LoginTaskListener loginTaskListener) {
		this.listener = loginTaskListener;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		// The listener is cleared after the call, so the result is delivered at most once.
		if(this.listener != null){
			this.listener.onLoginResult(result);
			this.listener = null;
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if(this.listener != null){
			this.listener.onPreExecute();
		}
	}

	@Override
	protected Boolean doInBackground(String... params) {
		// execute must be given at least two strings, which go to login in order; with fewer,
		// indexing throws ArrayIndexOutOfBoundsException.
		return ServiceFactory.instance().getLoginService().login(params[0], params[1]);
	}

	public void setLoginTaskResultListener(LoginTaskListener listener) {
		this.listener = listener;
	}
	
}
