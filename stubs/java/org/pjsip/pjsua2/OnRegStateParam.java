/*
 * Stand-in for the pjsua2 SWIG binding: OnRegStateParam, the registrar's answer passed to
 * Account.onRegState: status code, reason and the granted expiration (0 for an unregistration).
 */
package org.pjsip.pjsua2;

public class OnRegStateParam {
	private final pjsip_status_code code;
	private final int expiration;

	OnRegStateParam(pjsip_status_code code, int expiration) {
		this.code = code;
		this.expiration = expiration;
	}

	public pjsip_status_code getCode() {
		return code;
	}

	public String getReason() {
		return code.reason;
	}

	public int getExpiration() {
		return expiration;
	}
}
