/*
 * Stand-in for com.facebook.android.DialogError of the legacy Facebook Android SDK: the service's
 * sign-in could not be shown, handed to Facebook.DialogListener.onError.
 */
package com.facebook.android;

public class DialogError extends Throwable {

	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
