/*
 * Stand-in for the pjsua2 SWIG binding: pjsua_call_flag, the option bits of CallOpParam.setOptions
 * (UNHOLD takes a call off hold).
 */
package org.pjsip.pjsua2;

public enum pjsua_call_flag {
	PJSUA_CALL_UNHOLD(1),
	PJSUA_CALL_INCLUDE_DISABLED_MEDIA(4);

	private final int value;

	pjsua_call_flag(int value) {
		this.value = value;
	}

	public int swigValue() {
		return value;
	}
}
