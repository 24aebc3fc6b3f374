/*
 * Receives Smack traffic and turns it into IMXmppListener callbacks. As a packet filter it admits
 * only subscribe, subscribed, available and unavailable presences, which processPacket then
 * dispatches. As a chat manager listener it attaches itself to each chat it is told about, so chat
 * messages arrive in processMessage. Roster presence changes are forwarded as status events, while
 * roster entry additions, updates and deletions are only logged.
 */
package com.zaldatia.im.xmpp;

import android.util.Log;

import com.zaldatia.log.Logger;

import java.util.Collection;
import java.util.Iterator;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

public class XmppPacketListener implements PacketFilter, PacketListener, MessageListener, RosterListener, ChatManagerListener {


    /**
     * Receiver of every forwarded event, set once in the constructor.
     */
    private IMXmppListener imXmppListener;

    /**
     * These are the presence types that accept() matches against.
     */
    protected static final Presence.Type[] presenceTypes = new Presence.Type[]{
            Presence.Type.subscribe,
            Presence.Type.subscribed,
            Presence.Type.available,
            Presence.Type.unavailable
    };

    public XmppPacketListener(IMXmppListener xmppListener) {

        this.imXmppListener = xmppListener;

    }

    /**
     * A packet is accepted only when it is a Presence whose type is one of the types above.
     * Any other packet never reaches processPacket.
     */
    @Override
    public boolean accept(Packet packet) {
        // A packet that is not a Presence fails the instanceof test on each pass, so the loop runs
        // through all four types and returns false.
        boolean accepted = false;
        for (int i = 0; i < presenceTypes.length; i++) {
            if (packet instanceof Presence && presenceTypes[i] == ((Presence) packet).getType()) {

                accepted = true;
                break;
            }
        }
        return accepted;
    }

    @Override
    public void processPacket(Packet packet) {

        // The cast relies on accept() having let only Presence packets through; any other packet
        // type would throw ClassCastException here.
        Presence presence = (Presence) packet;

        Log.i("XmppPacketListener", "--" + "processPacket ..." + packet.toXML());
        // A subscribe presence is reported with the sender's address; subscribed is accepted but
        // produces no callback; available and unavailable both become status events.
        if (presence.getType() == Presence.Type.subscribe) {

            imXmppListener.onSubscribeEvent(presence.getFrom());
        } else if (presence.getType() == Presence.Type.subscribed) {


        } else if (presence.getType() == Presence.Type.available
                || presence.getType() == Presence.Type.unavailable) {

            imXmppListener.onStatusEvent(presence);
        }
    }

    @Override
    public void processMessage(Chat chat, Message msg) {
        Logger.i("XmppPacketListener-------(processMessage)------------" + msg.getBody());
        // Messages with no body are dropped, so only messages carrying text reach onMessageEvent.
        if (msg.getBody() != null) {
            imXmppListener.onMessageEvent(msg.getFrom(), msg.getBody(), msg.getType());
        }
    }

    @Override
    public void presenceChanged(Presence presence) {

        Logger.i("XmppPacketListener" + "---- (presenceChanged)-----" + presence.getStatus());
        imXmppListener.onStatusEvent(presence);

    }

    @Override
    public void entriesAdded(Collection<String> entries) {

        // Roster entry changes are logged one address per line and are not passed to the listener.
        Logger.i("XmppPacketListener" + " (entriesAdded)------------");
        Iterator<String> itr = entries.iterator();
        while (itr.hasNext()) {
            Logger.i("XmppPacketListener" + " (entriesAdded)>>" + itr.next());
        }
    }

    @Override
    public void entriesUpdated(Collection<String> entries) {

        Logger.i("XmppPacketListener" + " (entriesUpdated)------------");
        Iterator<String> itr = entries.iterator();
        while (itr.hasNext()) {
            Logger.i("XmppPacketListener" + " (entriesUpdated)>>" + itr.next());
        }
    }

    @Override
    public void entriesDeleted(Collection<String> entries) {

        Logger.i("XmppPacketListener" + " (entriesDeleted)------------");
        Iterator<String> itr = entries.iterator();
        while (itr.hasNext()) {
            Logger.i("XmppPacketListener" + " (entriesDeleted)>>" + itr.next());
        }

    }

    @Override
    public void chatCreated(Chat chat, boolean createdLocally) {
        // Runs for chats created both locally and remotely, so processMessage sees messages from
        // each chat the manager reports.
        chat.addMessageListener(this);

    }

}
