/*
 * Callback contract through which the XMPP layer reports connection, authentication, roster,
 * presence, message, credential and vCard events to the application.
 */
package com.zaldatia.im.xmpp.engine;

import org.jivesoftware.smack.packet.Presence;

public interface IMXmppListener {

    /**
     * An overload of onStatusEvent; it takes the presence details as separate strings, while the
     * one below takes the whole Presence.
     */
    public abstract void onStatusEvent(String jid, String show, String status, String priority);
    public abstract void onConnFailed(String reason);
    public abstract void onAuthFailed(String user, String msg, boolean retryable);
    public abstract void onAuth(String user);
    public abstract void onSubscribeEvent(String user);
    public abstract void onUnsubscribeEvent(String user);
    public abstract void onStatusEvent(Presence presence);
    public abstract void onSignoutCompleteEvent();
    public abstract void onStreamCloseEvent();
    public abstract void onContactOverEvent();
    public abstract void onContactEvent(String jid, String name, String group, String status);
    /**
     * isSent tells outgoing messages from received ones; incoming chat messages arrive with false.
     */
    public abstract void onMessageEvent(String jid, String msg, boolean isSent);
    public abstract void onCredentialsEvent(String userName, String passMd5, String resource);
    public abstract void onVcardEvent(String jid, String fullname, String photoId);
    public abstract void onRadioOffEvent();
    
}
