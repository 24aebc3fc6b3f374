package com.zaldatia.service.interfaces;

/**
 * Signup service used for new account registration.
 * 
 *
 */
public interface ISignUpService {
	/**
	 * Returns a String result for registering userNumber with emailId.
	 */
	public String signUp(String userNumber, String emailId);
}
