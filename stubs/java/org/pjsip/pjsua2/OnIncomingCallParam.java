/*
 * Stand-in for the pjsua2 SWIG binding: OnIncomingCallParam, passed to Account.onIncomingCall with
 * the new call's id and the INVITE as received.
 */
package org.pjsip.pjsua2;

public class OnIncomingCallParam {
	private final int callId;
	private final SipRxData rdata;

	OnIncomingCallParam(int callId, SipRxData rdata) {
		this.callId = callId;
		this.rdata = rdata;
	}

	public int getCallId() {
		return callId;
	}

	public SipRxData getRdata() {
		return rdata;
	}
}
