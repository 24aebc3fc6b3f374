/*
 * Stand-in for the pjsua2 SWIG binding: AccountConfig, an account's SIP URI with its registration
 * and credential settings (Account.create).
 */
package org.pjsip.pjsua2;

public class AccountConfig {
	String idUri = "";
	private final AccountRegConfig regConfig = new AccountRegConfig();
	private final AccountSipConfig sipConfig = new AccountSipConfig();

	public void setIdUri(String idUri) {
		this.idUri = idUri;
	}

	public AccountRegConfig getRegConfig() {
		return regConfig;
	}

	public AccountSipConfig getSipConfig() {
		return sipConfig;
	}
}
