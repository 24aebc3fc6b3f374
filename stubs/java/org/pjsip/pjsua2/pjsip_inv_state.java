/*
 * Stand-in for the pjsua2 SWIG binding: pjsip_inv_state, the INVITE session states a call goes
 * through (CallInfo.getState()).
 */
package org.pjsip.pjsua2;

public enum pjsip_inv_state {
	PJSIP_INV_STATE_NULL("NULL"),
	PJSIP_INV_STATE_CALLING("CALLING"),
	PJSIP_INV_STATE_INCOMING("INCOMING"),
	PJSIP_INV_STATE_EARLY("EARLY"),
	PJSIP_INV_STATE_CONNECTING("CONNECTING"),
	PJSIP_INV_STATE_CONFIRMED("CONFIRMED"),
	PJSIP_INV_STATE_DISCONNECTED("DISCONNCTD");

	/** The state's name as pjsip prints it in CallInfo.getStateText(). */
	final String text;

	pjsip_inv_state(String text) {
		this.text = text;
	}
}
