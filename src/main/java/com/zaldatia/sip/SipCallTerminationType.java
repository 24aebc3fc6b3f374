package com.zaldatia.sip;

/**
 * Where an outgoing SIP call is to end: at a SIP user, on the GSM network, or either. getValue() is
 * the form carried in the intent extra "outgoingCallTerminationType" and in the INVITE.
 */
public enum SipCallTerminationType {
	SIP, GSM, BOTH;

	public String getValue() {
		return name();
	}
}
