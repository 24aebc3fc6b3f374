/*
 * Receives contact, presence, message, logout and login events, with numbers already stripped of
 * the domain.
 */
package com.zaldatia.im.utils;

public interface PresenceImListener {
	
	public void onContactEvent(String jid, String number);
	public void onStatusEvent(String jid, String number, int status);
	public void onMessageReceived(String message, String fromNumber);
	public void onLogOut();
	public void onAuth();
}
