/*
 * Declares one sign-up call that takes a username and a mobile number and returns a String.
 */
package com.zaldatia.service;

public interface ISignUpService {
	
	String signUp(String username, String mobileNumber);

}
