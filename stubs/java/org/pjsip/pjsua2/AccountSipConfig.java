/*
 * Stand-in for the pjsua2 SWIG binding: AccountSipConfig, the SIP part of AccountConfig holding the
 * account's credentials.
 */
package org.pjsip.pjsua2;

public class AccountSipConfig {
	private final AuthCredInfoVector authCreds = new AuthCredInfoVector();

	public AuthCredInfoVector getAuthCreds() {
		return authCreds;
	}
}
