package com.zaldatia.service.interfaces;

/**
 * Sends verification pins and verifies the user.
 *
 */
public interface IVerificationService {
	public String verify(String userName, String countryCode, String verificationPin, 
			String userNunber, String deviceToken, String panelType, String calllog);
	/**
	 * Sends the pin that verify later checks.
	 */
	public String sendVerificationPin(String userNunber);
}
