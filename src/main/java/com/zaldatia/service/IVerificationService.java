/*
 * Declares sending a verification pin to a number and verifying with old and new pin codes, each
 * returning a String.
 */
package com.zaldatia.service;

public interface IVerificationService {

	String verify(String number, String password, String countryCode,
			String oldPinCode, String newPinCode, String changelogMessage,
			String today);
	String sendVerificationPin(String number);
	
}
