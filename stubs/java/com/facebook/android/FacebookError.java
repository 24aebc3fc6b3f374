/*
 * Stand-in for com.facebook.android.FacebookError of the legacy Facebook Android SDK: an error the
 * service answered with, handed to Facebook.DialogListener.onFacebookError.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
