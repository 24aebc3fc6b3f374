/*
 * Stand-in for the pjsua2 SWIG binding: pjmedia_aud_dev_route, where the sound device plays
 * (AudDevManager.setOutputRoute).
 */
package org.pjsip.pjsua2;

public enum pjmedia_aud_dev_route {
	PJMEDIA_AUD_DEV_ROUTE_DEFAULT,
	PJMEDIA_AUD_DEV_ROUTE_EARPIECE,
	PJMEDIA_AUD_DEV_ROUTE_BLUETOOTH
}
