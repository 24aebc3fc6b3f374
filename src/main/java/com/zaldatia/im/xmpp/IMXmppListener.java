/*
 * Callback contract the XMPP layer uses to report events upward: subscription requests and
 * removals, presence changes, incoming messages, vCard and contact data, authentication results
 * and connection failure, with senders passed as strings.
 */
package com.zaldatia.im.xmpp;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;

public interface IMXmppListener {
    void onContactOverEvent();

    void onSubscribeEvent(String from);

    void onStatusEvent(Presence presence);

    void onMessageEvent(String from, String body, Message.Type type);

    void onVcardEvent(String from, String vCardContent, String vStatusContent);

    void onContactEvent(String from, String id, String status, String fullname);

    void onSuccessfullAuthentication(String message);

    void onUnsubscribeEvent(String from);

    void onAuthenticationFailed(String message, String params, boolean isSignup);

    void onConnFailed(String exception);
}
