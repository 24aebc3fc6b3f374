/*
 * Callbacks for the sign-up and login buttons.
 */
package com.zaldatia.ui;

public interface SignUpLoginButtonsListener {
	public void onSignUpButtonPressed();

	public void onLoginButtonPressed();
}
