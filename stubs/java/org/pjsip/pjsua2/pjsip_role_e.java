/*
 * Stand-in for the pjsua2 SWIG binding: pjsip_role_e, whether this side placed the call (UAC) or
 * received it (UAS).
 */
package org.pjsip.pjsua2;

public enum pjsip_role_e {
	PJSIP_ROLE_UAC,
	PJSIP_ROLE_UAS
}
