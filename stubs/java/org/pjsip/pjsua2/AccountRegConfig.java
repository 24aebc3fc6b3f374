/*
 * Stand-in for the pjsua2 SWIG binding: AccountRegConfig, the registrar an account registers with
 * and for how long (pjsua's default of 300 seconds).
 */
package org.pjsip.pjsua2;

public class AccountRegConfig {
	String registrarUri = "";
	int timeoutSec = 300;

	public void setRegistrarUri(String registrarUri) {
		this.registrarUri = registrarUri;
	}
}
