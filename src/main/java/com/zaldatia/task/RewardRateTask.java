/*
 * Asks the rate service from ServiceFactory for the reward values of one request in the
 * background. It hands the listener either the response or null together with the caught
 * exception. The listener gets onPreExecute before the work and onTaskResult once afterwards, then
 * is dropped. setTaskListener can replace or clear it before either callback.
 */
package com.zaldatia.task;

import android.os.AsyncTask;

import com.zaldatia.data.beans.RewardValuesRequest;
import com.zaldatia.data.beans.RewardValuesResponse;
import com.zaldatia.service.ServiceFactory;

public class RewardRateTask extends AsyncTask<Void, Void, RewardValuesResponse> {

	private ITaskListener<RewardValuesResponse> listener;
	private RewardValuesRequest request;
	private Exception exception;

	@Override
	protected void onPostExecute(RewardValuesResponse result) {
		super.onPostExecute(result);
		if (listener != null) {
			listener.onTaskResult(result, exception);
			// Cleared so the result is delivered only once.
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
	protected RewardValuesResponse doInBackground(Void... params) {
		// Stays null when the service throws, and the exception field then holds the cause.
		RewardValuesResponse response = null;
		try {
			response = ServiceFactory.getInstance().getRateService().getRewardRate(request);
		} catch (Exception e) {
			exception = e;
			e.printStackTrace();
		}
		return response;
	}

	public RewardRateTask(ITaskListener<RewardValuesResponse> balanceTaskListener, RewardValuesRequest request) {
		super();
		this.listener = balanceTaskListener;
		this.request = request;
	}

	public void setTaskListener(ITaskListener<RewardValuesResponse> listener) {
		this.listener = listener;
	}

}
