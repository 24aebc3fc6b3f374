package com.zaldatia.task;

import android.os.AsyncTask;

import com.zaldatia.data.beans.CheckBalanceRequest;
import com.zaldatia.data.beans.CheckBalanceResponse;
import com.zaldatia.service.ServiceFactory;

/**
 * Fetches the account balance off the UI thread and delivers it through ITaskListener.
 * onPreExecute notifies the listener first. doInBackground keeps any exception in a field rather
 * than throwing. onPostExecute passes the response, which is null on failure, together with that
 * exception.
 */
public class BalanceTask extends AsyncTask<Void, Void, CheckBalanceResponse> {

	private ITaskListener<CheckBalanceResponse> listener;
	CheckBalanceRequest checkBalanceRequest;
	private Exception exception;

	public BalanceTask(ITaskListener<CheckBalanceResponse> balanceTaskListener, CheckBalanceRequest checkBalanceRequest) {
		this.listener = balanceTaskListener;
		this.checkBalanceRequest = checkBalanceRequest;
	}

	@Override
	protected void onPostExecute(CheckBalanceResponse checkBalanceResponse) {
		super.onPostExecute(checkBalanceResponse);
		if (listener != null) {
			listener.onTaskResult(checkBalanceResponse, exception);
			// The listener is cleared after delivery, so it receives at most one result.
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
	protected CheckBalanceResponse doInBackground(Void... params) {
		CheckBalanceResponse response = null;
		try {
			response = ServiceFactory.getInstance().getRateService().getBalance(checkBalanceRequest);
		} catch (Exception e) {
			exception = e;
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * Replacing the listener before completion sends the result to the new one, and setting null
	 * discards it.
	 */
	public void setTaskListener(ITaskListener<CheckBalanceResponse> taskListener) {
		this.listener = taskListener;
	}

}
