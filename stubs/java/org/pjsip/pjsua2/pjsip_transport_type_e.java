/*
 * Stand-in for the pjsua2 SWIG binding: pjsip_transport_type_e, the kind of SIP transport
 * Endpoint.transportCreate opens.
 */
package org.pjsip.pjsua2;

public enum pjsip_transport_type_e {
	PJSIP_TRANSPORT_UDP
}
