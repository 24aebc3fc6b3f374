/*
 * Stand-in for com.facebook.android.Facebook of the legacy Facebook Android SDK (sign-in and the
 * service's dialogs), which cannot be had: no network, no Facebook app. What the service does, a
 * run or test plays:
 * - authorize(activity, permissions, activityCode, listener) asks the Facebook app's sign-in
 *   activity (com.facebook.katana.ProxyAuth) for a result with requestCode activityCode. The run
 *   or test answers as that app would: RESULT_OK with the extras "access_token" and "expires_in"
 *   (seconds, "0" for never) or "error"; or RESULT_CANCELED. The activity hands the answer to
 *   authorizeCallback, which keeps the session and ends through the listener (onComplete with the
 *   answer's extras, onFacebookError, onError or onCancel). Without that activity the listener
 *   gets onError.
 * - dialog(context, action, parameters, listener) shows the service's dialog as a plain dialog
 *   with the action and the "message" parameter; "Send" ends with onComplete and the new
 *   request's id under "request", "Cancel" (or back) with onCancel.
 */
package com.facebook.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

public class Facebook {

	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";
	private static final String SIGN_IN_PACKAGE = "com.facebook.katana";
	private static final String SIGN_IN_ACTIVITY = "com.facebook.katana.ProxyAuth";

	private final String mAppId;
	private String mAccessToken = null;
	private long mAccessExpires = 0;
	private int mAuthActivityCode;
	private DialogListener mAuthDialogListener;

	public Facebook(String appId) {
		mAppId = appId;
	}

	public void authorize(Activity activity, String[] permissions, int activityCode,
			DialogListener listener) {
		mAuthActivityCode = activityCode;
		mAuthDialogListener = listener;
		Intent intent = new Intent();
		intent.setClassName(SIGN_IN_PACKAGE, SIGN_IN_ACTIVITY);
		intent.putExtra("client_id", mAppId);
		if (permissions.length > 0) {
			intent.putExtra("scope", TextUtils.join(",", permissions));
		}
		try {
			activity.startActivityForResult(intent, activityCode);
		} catch (ActivityNotFoundException e) {
			listener.onError(new DialogError("Facebook sign-in is not available: " + e.getMessage()));
		}
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		if (requestCode != mAuthActivityCode || mAuthDialogListener == null) {
			return;
		}
		String error = data == null ? null : data.getStringExtra("error");
		if (resultCode == Activity.RESULT_OK && data != null) {
			if (error != null) {
				mAuthDialogListener.onFacebookError(new FacebookError(error));
				return;
			}
			setAccessToken(data.getStringExtra(TOKEN));
			setAccessExpiresIn(data.getStringExtra(EXPIRES));
			if (isSessionValid()) {
				mAuthDialogListener.onComplete(data.getExtras());
			} else {
				mAuthDialogListener.onFacebookError(new FacebookError("Failed to receive access token."));
			}
		} else if (error != null) {
			mAuthDialogListener.onError(new DialogError(error));
		} else {
			mAuthDialogListener.onCancel();
		}
	}

	public void dialog(Context context, String action, Bundle parameters, final DialogListener listener) {
		new AlertDialog.Builder(context).setTitle(action)
				.setMessage(parameters.getString("message"))
				.setPositiveButton("Send", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Bundle values = new Bundle();
						values.putString("request", Long.toString(System.currentTimeMillis()));
						listener.onComplete(values);
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onCancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						listener.onCancel();
					}
				})
				.show();
	}

	public boolean isSessionValid() {
		return getAccessToken() != null
				&& (getAccessExpires() == 0 || System.currentTimeMillis() < getAccessExpires());
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	private void setAccessExpiresIn(String expiresIn) {
		if (expiresIn != null) {
			long seconds = Long.parseLong(expiresIn);
			setAccessExpires(seconds == 0 ? 0 : System.currentTimeMillis() + seconds * 1000L);
		}
	}

	public static interface DialogListener {

		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}
}
