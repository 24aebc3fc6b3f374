/*
 * Stand-in for the pjsua2 SWIG binding: pjmedia_type, the kind of a media stream; calls here carry
 * audio only.
 */
package org.pjsip.pjsua2;

public enum pjmedia_type {
	PJMEDIA_TYPE_AUDIO
}
