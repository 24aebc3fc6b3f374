/*
 * Stand-in for the pjsua2 SWIG binding: SipHeader, one header (name and value) an operation adds to
 * the SIP message it sends.
 */
package org.pjsip.pjsua2;

public class SipHeader {
	String hName = "";
	String hValue = "";

	public void setHName(String hName) {
		this.hName = hName;
	}

	public void setHValue(String hValue) {
		this.hValue = hValue;
	}
}
