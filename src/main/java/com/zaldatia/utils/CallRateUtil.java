/*
 * Fetches call rates for a destination number without blocking the caller. fetchCallRate builds a
 * request from app resources, the stored user info and network operator codes. It then runs that
 * request on a background AsyncTask. When the task finishes, the caller's OnRateResponse receives
 * the resulting array on the main thread. It receives null if the service call threw one of the
 * caught exceptions.
 */
package com.zaldatia.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.zaldatia.data.beans.CallRateRequest;
import com.zaldatia.data.beans.CallRateResponse;
import com.zaldatia.data.beans.UserInfo;
import com.zaldatia.log.Logger;
import com.zaldatia.service.ServiceFactory;

import java.io.IOException;
import java.net.ConnectException;

import resource.whitelabel.vender.AppVenderResource;

public class CallRateUtil {

	private static CallRateUtil callRateUtil;

	/**
	 * Lazily creates the single shared instance, checking again inside the class lock so that two
	 * threads racing here build only one.
	 */
	public static CallRateUtil getInstance() {
		if (callRateUtil == null) {
			synchronized (CallRateUtil.class) {
				if (callRateUtil == null) {
					callRateUtil = new CallRateUtil();
				}
			}
		}
		return callRateUtil;
	}

	/**
	 * Returns at once; the result arrives later through onRateResponse. A new WorkerTask is
	 * created per call, so concurrent lookups each get their own callback.
	 */
	public void fetchCallRate(Context context, OnRateResponse onRateResponse,
			String destination) {
		int rateUrlTemp = AppVenderResource.string.call_rate_url;
		// The rate URL resource is a format string whose argument is the domain resource.
		String rateUrl = context.getString(rateUrlTemp,context.getString(AppVenderResource.string.domain));
		CallRateRequest request = new CallRateRequest();
		UserInfo userInfo = PhoenixPreference.getUserInfo(context);

		request.setUrl(rateUrl);
		request.setSrcNumber(userInfo.getUsername());
		request.setMcc(CallUtil.getDefaultOperatorMcc(context));
		request.setMnc(CallUtil.getNetworkOperator());
		request.setPartnerId(context.getString(AppVenderResource.string.partner_id));
		request.setDestinationNumber(destination);
		request.setUserAgent(PhoenixUtil.getUserAgent(context));
		request.setSipState("1");

		WorkerTask task = new WorkerTask(onRateResponse);
		task.execute(request);
	}

	private class WorkerTask extends AsyncTask<CallRateRequest, Void, CallRateResponse[]> {

		private OnRateResponse onRateResponse;

		WorkerTask(OnRateResponse onRateResponse) {
			this.onRateResponse = onRateResponse;
		}

		@Override
		protected void onPostExecute(CallRateResponse[] response) {
			super.onPostExecute(response);
			// Runs on the main thread; response is null when doInBackground caught an error.
			onRateResponse.onCallRateResponse(response);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected CallRateResponse[] doInBackground(CallRateRequest... params) {
			CallRateResponse[] response = null;
			try {
				// Only the first request is used; fetchCallRate always passes exactly one.
				response = ServiceFactory.getInstance().getRateService().getCallRate(params[0]);
			} catch (ConnectException e) {
				Logger.e(e.getMessage(), e);
			} catch (IllegalArgumentException e) {
				Logger.e(e.getMessage(), e);
			} catch (IOException e) {
				Logger.e(e.getMessage(), e);
				e.printStackTrace();
			}
			return response;
		}
	}

	public interface OnRateResponse {

		void onCallRateResponse(CallRateResponse[] response);
	}
}
