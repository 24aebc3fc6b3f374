/*
 * Fetches an encrypted seed from the login service on a background thread and hands it to a
 * listener on the UI thread. The constructor stores the request fields, and doInBackground passes
 * them to getEncryptedSeed, recording a message in error when the call fails. onPostExecute then
 * calls onResult or onError depending on whether the result is null.
 */
package com.zaldatia.task;

import android.os.AsyncTask;

import com.zaldatia.log.Logger;
import com.zaldatia.service.factory.ServiceFactory;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.NoSuchElementException;

import org.apache.http.client.ClientProtocolException;

public class GetEncryptionSeedTask extends AsyncTask<Void, Void, String>{

	/**
	 * Written in doInBackground and read in onPostExecute. It stays null if the service returns
	 * null without throwing, so onError then receives null.
	 */
	String error;
	
	GetEncryptionSeedTaskListener listener;
	String imei;
	String osVersion;
	String appVersion;
	String userAgent;
	String url;

	public interface GetEncryptionSeedTaskListener{
		  void onPreExecute();
		  void onResult(String encryptedSeed);
		  void onError(String error);
	}
	
	public GetEncryptionSeedTask(GetEncryptionSeedTaskListener listener, String url, String imei, String osVersion, String appVersion, String userAgent) {
		super();
		this.listener = listener;
		this.imei = imei;
		this.osVersion = osVersion;
		this.appVersion = appVersion;
		this.userAgent = userAgent;
		this.url = url;
	}

	@Override
	protected String doInBackground(Void... params) {
		String result = null;
		try{
			result = ServiceFactory.instance().getLoginService().getEncryptedSeed(url, imei, osVersion, appVersion, userAgent);
		}catch (ClientProtocolException e) {
			Logger.e(e.getMessage(), e);
			error = "ClientProtocolException";
		}catch(UnknownHostException uHe){
			Logger.e(uHe.getMessage(), uHe);
			error = "Error while processing. Please try again.";
		}catch (IOException e) {
			Logger.e(e.getMessage(), e);
			error = "IOException: Cannot connect to examplevoice";
		} catch (NoSuchElementException e) {
			Logger.e(e.getMessage(), e);
			error = "NoSuchElementException: wrong encryption seed or wrong number of tokens";
		} catch (Exception e) {
			Logger.e(e.getMessage(), e);
			error = "Exception:"+e.getMessage();
		} catch (ExceptionInInitializerError e) {
    		Logger.e(e.getMessage(), e);
    		error = "Exception:"+e.getMessage();
		}
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// Only null counts as failure, so any non-null seed string, even an empty one, goes to
		// onResult.
		if (result != null) {
			listener.onResult(result);
		}else{
			listener.onError(error);
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		listener.onPreExecute();
	}
	
	public void setListener(GetEncryptionSeedTaskListener listener) {
		this.listener = listener;
	}
}
