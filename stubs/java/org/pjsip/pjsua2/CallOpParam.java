/*
 * Stand-in for the pjsua2 SWIG binding: CallOpParam, the arguments of makeCall, answer, hangup and
 * setHold: the status code to answer or reject with, option bits (pjsua_call_flag) and extra
 * headers.
 */
package org.pjsip.pjsua2;

public class CallOpParam {
	pjsip_status_code statusCode;
	long options;
	private final SipTxOption txOption = new SipTxOption();

	public void setStatusCode(pjsip_status_code statusCode) {
		this.statusCode = statusCode;
	}

	public void setOptions(long options) {
		this.options = options;
	}

	public SipTxOption getTxOption() {
		return txOption;
	}
}
