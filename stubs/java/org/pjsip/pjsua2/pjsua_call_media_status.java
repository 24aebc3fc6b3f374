/*
 * Stand-in for the pjsua2 SWIG binding: pjsua_call_media_status, the state of a call's audio
 * stream (CallMediaInfo.getStatus()).
 */
package org.pjsip.pjsua2;

public enum pjsua_call_media_status {
	PJSUA_CALL_MEDIA_ACTIVE,
	PJSUA_CALL_MEDIA_LOCAL_HOLD,
	PJSUA_CALL_MEDIA_REMOTE_HOLD
}
