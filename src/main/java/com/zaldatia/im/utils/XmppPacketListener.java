/*
 * Adapts Smack callbacks to an IMXmppListener: as a packet filter it admits only Presence packets
 * of four types, and processPacket routes subscribe requests and status changes onward. Chat
 * messages reach processMessage because chatCreated attaches this same object to every chat, local
 * or remote. Roster presence changes are forwarded too, while added, updated or deleted roster
 * entries are only logged. The one IMXmppListener passed at construction receives every forwarded
 * event.
 */
package com.zaldatia.im.utils;

import android.util.Log;

import com.zaldatia.im.xmpp.engine.IMXmppListener;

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

public class XmppPacketListener implements PacketFilter, PacketListener, MessageListener,
    RosterListener, ChatManagerListener
{

    public static final int MAX_MSG_LENGTH = 128;
    
    /**
     * Lookup set for accept; a presence whose type is not listed here is rejected by the filter
     * and never reaches processPacket.
     */
    protected static final Presence.Type[] presenceTypes = {Presence.Type.subscribe, Presence.Type.subscribed, Presence.Type.available, Presence.Type.unavailable};    
    
    
    private IMXmppListener imXmppListener;

    public XmppPacketListener(IMXmppListener imXmppListener)
    {
        this.imXmppListener = imXmppListener;
    }
    
    /* (non-Javadoc)
     * @see org.jivesoftware.smack.filter.PacketFilter#accept(org.jivesoftware.smack.packet.Packet)
     */
    @Override
    public boolean accept(Packet pkt)
    {
        boolean flag = false;
        // Scans the types in order and stops at the first match, so a Presence of type unavailable
        // matches at index 3 and returns true, while a Message fails the instanceof test on every
        // pass and returns false.
        for(int i = 0; i < presenceTypes.length; i++)
            if(pkt instanceof Presence && presenceTypes[i] == ((Presence) pkt).getType())
            {
                flag = true;
                break;
            }

        return flag;
    }


    /* (non-Javadoc)
     * @see org.jivesoftware.smack.PacketListener#processPacket(org.jivesoftware.smack.packet.Packet)
     */
    @Override
    public void processPacket(final Packet packet)
    {
        // The unchecked cast relies on accept having admitted only Presence packets to this
        // listener.
        Presence presence = (Presence)packet;
        System.out.println("--testing p acket ...");
        if(presence.getType() == Presence.Type.subscribe)
        {
            // The sender's address is all that is passed on for a subscription request.
            imXmppListener.onSubscribeEvent(presence.getFrom());
        }
        else if(presence.getType() == Presence.Type.subscribed)
        {
            // subscribed presences are ignored
        }
        else if(presence.getType() == Presence.Type.available || presence.getType() == Presence.Type.unavailable)
        {
            // Both available and unavailable share one callback; the receiver reads the type from
            // the presence itself.
            imXmppListener.onStatusEvent(presence);
        }
    }    
    
    /* (non-Javadoc)
     * @see org.jivesoftware.smack.MessageListener#processMessage(org.jivesoftware.smack.Chat, org.jivesoftware.smack.packet.Message)
     */
    @Override
    public void processMessage(Chat chat, Message msg)
    {
        Log.i("XmppPacketListener------------", "processMessage------------"+msg.getBody()); 
        // Bodiless messages are dropped, so onMessageEvent always gets a non-null text.
        if(msg.getBody() != null)
        {
            // false marks the message as received rather than sent.
            imXmppListener.onMessageEvent(msg.getFrom(), msg.getBody(), false);
        }        
    }

    /* (non-Javadoc)
     * @see org.jivesoftware.smack.RosterListener#presenceChanged(org.jivesoftware.smack.packet.Presence)
     */
    @Override
    public void presenceChanged(Presence presence)
    {
        Presence.Mode mode = presence.getMode();
        Log.i("XmppPacketListener----"+mode, "presenceChanged-----"+presence.getStatus());
        // Only the mode and status are logged here; the whole presence goes on unchanged, so
        // onStatusEvent may see the same presence by this path and by processPacket if both
        // registrations exist.
        imXmppListener.onStatusEvent(presence);
    }

    /* (non-Javadoc)
     * @see org.jivesoftware.smack.RosterListener#entriesAdded(java.util.Collection)
     */
    @Override
    public void entriesAdded(Collection<String> entries)
    {
        Log.i("XmppPacketListener------------", "entriesAdded------------|||");
        // Entries are logged one per line and not forwarded to the listener; the same holds for
        // updates and deletions below.
        Iterator<String> itr = entries.iterator();
        while(itr.hasNext())
        {
        Log.i("XmppPacketListener------------", ">>>>>>>>"+itr.next()); 
        } 
    }

    /* (non-Javadoc)
     * @see org.jivesoftware.smack.RosterListener#entriesUpdated(java.util.Collection)
     */
    @Override
    public void entriesUpdated(Collection<String> entries)
    {
        Log.i("XmppPacketListener------------", "entriesUpdated------------|||");
        Iterator<String> itr = entries.iterator();
        while(itr.hasNext())
        {
        Log.i("XmppPacketListener------------", "(entriesUpdated)>>"+itr.next()); 
        } 
    }

    /* (non-Javadoc)
     * @see org.jivesoftware.smack.RosterListener#entriesDeleted(java.util.Collection)
     */
    @Override
    public void entriesDeleted(Collection<String> entries)
    {
        Log.i("XmppPacketListener------------", "entriesDeleted------------|||");
        Iterator<String> itr = entries.iterator();
        while(itr.hasNext())
        {
            Log.i("XmppPacketListener------------", "(entriesDeleted)>>"+itr.next()); 
        }         
    }

    /* (non-Javadoc)
     * @see org.jivesoftware.smack.ChatManagerListener#chatCreated(org.jivesoftware.smack.Chat, boolean)
     */
    @Override
    public void chatCreated(Chat chat, boolean createdLocally)
    {
        // Registering regardless of createdLocally means messages in chats opened by either side
        // reach processMessage.
        chat.addMessageListener(this);
    }

}
