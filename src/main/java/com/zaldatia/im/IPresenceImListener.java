/*
 * Events IMCommunicationHandler reports: login, logout, contacts, incoming messages and presence,
 * where the int status receives 1 for available and 0 for anything else.
 */
package com.zaldatia.im;

import org.jivesoftware.smack.packet.Message;

public interface IPresenceImListener {
    public void onAuthentication();
    public void onStatusEvent(String jid,String contactName,int offline);
    public void onContactEvent(String contactId,String contactName);
    public void onMessageReceived(String msg,String from,Message.Type type);
    public void onLogOut();
    public boolean isContactOnline(String contactId);
}
