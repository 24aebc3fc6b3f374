/*
 * Stand-in for the pjsua2 SWIG binding: SipTxOption, what an operation adds to the message it sends
 * (extra headers).
 */
package org.pjsip.pjsua2;

public class SipTxOption {
	private final SipHeaderVector headers = new SipHeaderVector();

	public SipHeaderVector getHeaders() {
		return headers;
	}
}
