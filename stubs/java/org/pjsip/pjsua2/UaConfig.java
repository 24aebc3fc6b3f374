/*
 * Stand-in for the pjsua2 SWIG binding: UaConfig, the user agent part of EpConfig.
 */
package org.pjsip.pjsua2;

public class UaConfig {
	String userAgent = "";

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}
}
