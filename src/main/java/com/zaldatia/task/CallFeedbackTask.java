package com.zaldatia.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.zaldatia.data.beans.CallFeedbackRequest;
import com.zaldatia.http.PhoenixHttpApi;
import com.zaldatia.log.Logger;

/**
 * Posts a call-quality feedback request and reads a pipe-separated reply. The first token must be
 * "200" and there must be at least three tokens. A third token starting with 'N' returns 2 and one
 * starting with 'Y' returns 3, and the saved feedback is removed in both cases. Every other
 * outcome saves the request text under "call_feedback_user_response" and returns 1. Example:
 * "200|ok|Y" splits into ["200","ok","Y"] and returns 3.
 */
public class CallFeedbackTask extends AsyncTask<Void, Void, Integer>  {
	private final int FAILURE_RESPONSE = 1;
	private final int SUCCESS_RESPONSE_WITH_SLIDER_NO = 2;
	private final int SUCCESS_RESPONSE_WITH_SLIDER_YES = 3;
	private boolean needToStartActivity;
	private CallFeedbackRequest callFeedbackRequest;
	private Context context;

	public CallFeedbackTask(Context ctx, CallFeedbackRequest callFdbckrequest, boolean startActivity) {
		context = ctx;
		callFeedbackRequest = callFdbckrequest;
		needToStartActivity = startActivity;
	}

	@Override
	protected Integer doInBackground(Void... arg0) {

		String url = callFeedbackRequest.getFeedbackUrl();
		Logger.i("call quality feedback0 --------" + callFeedbackRequest.toString());
		PhoenixHttpApi api = new PhoenixHttpApi();
		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = setting.edit();
		try {
			String responseFromServer = api.doHttpRequest(api.createHttpPost(url, callFeedbackRequest.toHttpParams()));
			Logger.i("call quality feedback --------" + responseFromServer);
			if (responseFromServer != null) {
				// split drops trailing empty tokens, so "200|ok|" yields only two tokens and takes
				// the failure path.
				String[] tokens = responseFromServer.split("\\|");

				//TODO : use constants instead of magic numbers
				if (tokens.length >= 3 && tokens[0].equals("200")) {
					// feedback was accepted, so the saved copy is no longer needed
					editor.remove("call_feedback_user_response");
					editor.commit();
					// An empty third token, as in "200|a||b", makes charAt throw. The catch below
					// then leads to the save-and-fail path.
					if (tokens[2].charAt(0) == 'N') {
						return SUCCESS_RESPONSE_WITH_SLIDER_NO;
					}
					if (tokens[2].charAt(0) == 'Y') {
						return SUCCESS_RESPONSE_WITH_SLIDER_YES;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// keep the feedback when it was not confirmed by the server
		editor.putString("call_feedback_user_response", callFeedbackRequest.toString());
		editor.commit();
		return FAILURE_RESPONSE;
	}
}
