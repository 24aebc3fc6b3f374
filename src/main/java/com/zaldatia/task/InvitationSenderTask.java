/*
 * Sends an invitation request for one phone number in the background, using the credentials from
 * the stored UserInfo. It then shows a toast: a success message naming the recipient when any
 * response came back, or a failure toast built from the caught exception. The exception field
 * carries the failure from doInBackground to onPostExecute, and a null response is the only sign
 * of failure. The nested abstract Activity only forwards its lifecycle calls to the superclass and
 * declares an invite-count callback for subclasses.
 */
package com.zaldatia.task;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;

import com.zaldatia.R;
import com.zaldatia.data.beans.UserInfo;
import com.zaldatia.http.PhoenixHttpApi;
import com.zaldatia.utils.PhoenixPreference;
import com.zaldatia.utils.ToastNotificationUtil;

import okhttp3.Request;

public class InvitationSenderTask extends AsyncTask<Void, Void, String> {

	private Context context;
	private Exception exception;
	private String toName, toNumber;
	private String userAgent;

	public InvitationSenderTask(Context context, String toName, String toNumber, String useragent) {
	super();
	this.context = context;
	this.toName = toName;
	this.toNumber = toNumber;
	this.userAgent = useragent;
	}

@Override
protected String doInBackground(Void... params) {
	final UserInfo userInfo = PhoenixPreference.getUserInfo(context);
	final String url = context.getString(R.string.sms_invite_url, context.getString(R.string.domain));
	final ContentValues values = new ContentValues();
	values.put("username",userInfo.getUsername());
	values.put("password",userInfo.getPassword());
	values.put("tophone", toNumber);
	// The language is fixed to "en". toName is not sent and appears only in the success toast.
	values.put("language", "en");
	values.put("useragent", userAgent);
	// Stays null when any exception is caught, and onPostExecute reads null as failure.
	String response = null ;

	final PhoenixHttpApi phoenixHttpApi = new PhoenixHttpApi();

	final Request httpPost;
	try {
		httpPost = phoenixHttpApi.createHttpPost(url, values);
		 response = phoenixHttpApi.doHttpRequest(httpPost);
	} catch (Exception e) {
			// Kept so onPostExecute can build the failure toast from it.
			exception = e;

	}

	return response;
}

@Override
protected void onPostExecute(String result) {
	super.onPostExecute(result);
	// Any non-null body counts as success, whatever its content.
	if (result != null) {
			ToastNotificationUtil.showMessageTost(context, context.getString(R.string.invitation_sent, toName));
	} else {
		ToastNotificationUtil.showFailureMessageToast(context, exception);

	}

}

public abstract static class InvitationTaskTaskListener extends Activity{
@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
}

@Override
protected void onResume() {
	super.onResume();
}

@Override
protected void onPause() {
	super.onPause();
}

@Override
protected void onDestroy() {
	super.onDestroy();

}

@Override
public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);

}
@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);

}
	/**
	 * Subclasses receive the raw response and a success flag.
	 */
	public abstract void onUpdateInviteCount(String response, boolean isSuccess);

}

}
