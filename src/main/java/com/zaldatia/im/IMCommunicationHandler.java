/*
 * Keeps one XMPP session through Smack for the whole app. login builds the connection and, on a
 * background thread, connects, authenticates, attaches the listeners, then sends available
 * presence and calls onAuthentication. Incoming messages, roster entries and presence changes
 * arrive through the IMXmppListener methods, which cut the domain from each JID and pass the
 * result to the IPresenceImListener set by setListner. Gateway registration and removal are
 * Registration IQs sent to service + "." + imHost. The connection field is shared by every method;
 * clean() disconnects, reports onLogOut and sets it to null, after which a new login is needed.
 */
package com.zaldatia.im;

import android.os.AsyncTask;
import android.util.Log;

import com.zaldatia.im.xmpp.IMXmppListener;
import com.zaldatia.im.xmpp.XmppConnectionListener;
import com.zaldatia.im.xmpp.XmppPacketListener;
import com.zaldatia.log.Logger;

import java.util.Collection;
import java.util.Map;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Registration;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;

public class IMCommunicationHandler implements IMXmppListener, IConnectionClosed {
	private XMPPConnection connection;
	private String username;
	private String password;
	private String imHost;
	private String imPort;
	private IPresenceImListener presenceImListener;
	/**
	 * Gateway name; prepareRegistration prefixes it to imHost, and registerService and logOut use
	 * it.
	 */
	private String service = "vsip";
	private XmppPacketListener xmppPacketListener;
	/**
	 * Lazily created by getInstance; the constructor is private, so this is the only instance.
	 */
	private static IMCommunicationHandler imCommunicationHandler;
	private final String RESOURCE = "android";

	
	private IMCommunicationHandler() {
	}

	/**
	 * Double-checked creation: the lock is taken only while the instance is still null, and the
	 * second check keeps two racing threads from each creating one.
	 */
	public static IMCommunicationHandler getInstance() {
		if (imCommunicationHandler == null) {
			synchronized (IMCommunicationHandler.class) {
				if (imCommunicationHandler == null) {
					imCommunicationHandler = new IMCommunicationHandler();
				}
			}
		}
		return imCommunicationHandler;
	}
	
	/**
	 * Credentials and host are kept in fields because registerService and GatewayRegisterExtension
	 * read them later.
	 */
	public void login(final String username, final String password, final String imHost, final String imPort) {
        this.imHost = imHost;
        this.imPort = imPort;
        this.username = username;
        this.password = password;

		// 20000 ms is the wait that isAlreadySubscribed, subscribeService and unSubscribeService
		// pass to nextResult.
		SmackConfiguration.setPacketReplyTimeout(20000);

		// The port must be numeric: parseInt throws NumberFormatException here, on the caller's
		// thread, before any background work starts.
		ConnectionConfiguration config = new ConnectionConfiguration(imHost,Integer.parseInt(imPort));
		config.setReconnectionAllowed(true);
		config.setRosterLoadedAtLogin(true);
		// Presence is not sent at login; onSuccessfullAuthentication sends the available presence
		// itself after the listeners are attached.
		config.setSendPresence(false);
		config.setSASLAuthenticationEnabled(true);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);

		connection = new XMPPConnection(config);

		new Thread() {
			public void run() {
				try {
					xmppPacketListener = new XmppPacketListener(getInstance());
					connection.connect();
					connection.login(username, password, RESOURCE);
					// Listeners are added only after connect and login return, so a failed attempt
					// leaves none attached; any exception lands in clean(), which reports
					// onLogOut.
					connection.addConnectionListener(new XmppConnectionListener(IMCommunicationHandler.this));
					connection.addPacketListener(xmppPacketListener, xmppPacketListener);
					connection.getRoster().addRosterListener(xmppPacketListener);
                    connection.getChatManager().addChatListener(xmppPacketListener);
                    sleep(1400);
					onSuccessfullAuthentication("");
				} catch (XMPPException e) {
					e.printStackTrace();
					clean();
				} catch (InterruptedException e) {
					e.printStackTrace();
					clean();
				} catch (Exception e) {
					e.printStackTrace();
					clean();
				}
			};
		}.start();
	}

	public void setListner(IPresenceImListener presenceImListener) {
		this.presenceImListener = presenceImListener;
	}
	
	/**
	 * The message is built and logged even when there is no connection; it is then dropped with no
	 * error.
	 */
	public void sendMessage(String jid, String message) {
		Message msg = new Message(jid, Message.Type.chat);
		msg.setBody(message);
		Log.i("sendMEssage --", ">>>>"+msg.toXML());			
		if (connection != null) {
			connection.sendPacket(msg);
		}
	}
	
	/**
	 * Passes the service field and no group; the four-argument overload files the contact under
	 * Friends.
	 */
	public void addContact(String jid, String name) {
		Log.i("IMcommunicationHandler------", "(addContact)>>>>>>>>" + jid);
		addContact(jid, name, null, service);
	}

	/**
	 * Needs a live connection; each roster entry is reported with its JID and roster name, then
	 * onContactOverEvent marks the end of the list.
	 */
	public void loadRoster(){
	
		Roster roster = connection.getRoster();
	
		Collection<RosterEntry> entries = roster.getEntries();
	
		for (RosterEntry entry : entries) {
			onContactEvent(entry.getUser(),entry.getName(), "", "");
		}
	
		onContactOverEvent();
	}
	
	/**
	 * Service "V" always appends "@" + imHost. "zaldatia" appends it only when id has no '@', so
	 * "123" becomes "123@" + imHost. Any other service returns id unchanged.
	 */
	public String getFullId(String id,String service){
	    if(service.equalsIgnoreCase("V") || (service.equalsIgnoreCase("zaldatia") && id.indexOf('@')<0)){
	    	return id + "@" + imHost;
	    }else{
	    	return id;
	    }
	}
	
	/**
	 * Sends a GET Registration to the gateway and waits up to the reply timeout; true only when
	 * the reply carries a non-empty username attribute. On timeout the result is null, the call on
	 * it throws inside the try, and the method returns false.
	 */
	public boolean isAlreadySubscribed(){
		try
		{
			Registration registration = prepareRegistration(IQ.Type.GET);
			// The collector is created before sending so a reply that arrives immediately is still
			// matched by packet ID.
			PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(registration.getPacketID()));
			connection.sendPacket(registration);
	
			IQ result = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
			registration = (Registration) result;
			
			Map<String, String> attributesMap = registration.getAttributes();
			
			if(attributesMap.get("username")!=null && attributesMap.get("username").length()>0){
				return true;
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	private Registration prepareRegistration(IQ.Type registrationType){
        // For service vsip and imHost host the IQ goes to vsip.host.
        String gatewayDomain = service+"."+imHost;        
		Registration registration = new Registration();
		registration.setType(registrationType);
		registration.setTo(gatewayDomain);
		return registration;
	}

	/**
	 * Waits 1500 ms, then submits the registration form; the packet uses the service field and the
	 * username and password stored by login, not these parameters, which only shadow them.
	 */
	public void subscribeService(final String service,final String username,final String password){
	try {
		Thread.sleep(1500);
	} catch (InterruptedException e1) {
		e1.printStackTrace();
	}
        try
		{
			Registration registration = prepareRegistration(IQ.Type.SET);
			GatewayRegisterExtension gatewayRegisterExtension = new GatewayRegisterExtension();
			registration.addExtension(gatewayRegisterExtension);
			PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(registration.getPacketID()));
			Log.i("IMCommunicationHandler-------", "subscribeservice-----" + connection.isConnected());
			Log.i("IMCommunicationHandler-------", "subscribeservice1-----" + registration.getTo());
			connection.sendPacket(registration);
			IQ result = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());

			collector.cancel();

			// An error or missing reply does nothing; a RESULT is only logged; if the gateway
			// answers with a SET, a RESULT IQ for it is sent back.
			if (result == null || result.getType() == IQ.Type.ERROR) {
			} else if (result.getType() == IQ.Type.RESULT) {
				Presence presence = new Presence(Presence.Type.subscribe);
				Log.i("IMCommunicationHandler-------", "subscribeservice2-----" + result.toXML());
			} else if (result.getType() == IQ.Type.SET) {
				IQ iq = IQ.createResultIQ(result);
				iq.setType(IQ.Type.RESULT);
				connection.sendPacket(iq);
				Log.i("IMCommunicationHandler-------", "subscribeservice3-----" + iq.toXML());
			}
			
		}
		catch(Exception e){
			e.printStackTrace();
			clean();
		}
		
	}

	/**
	 * Sends a SET Registration whose extension is a bare remove element, addressed through the
	 * service field as in prepareRegistration; an ERROR reply is logged and a missing reply
	 * ignored.
	 */
	public void unSubscribeService(String service){
    	try
        {
			Registration registration = prepareRegistration(IQ.Type.SET);
			GatewayUnregisterExtension unRegister = new GatewayUnregisterExtension();
			registration.addExtension(unRegister);
		
			Log.i("IMCommunicationHandler-------","unSubscribeService-----"+registration.toXML());
			PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(registration.getPacketID()));
			connection.sendPacket(registration);
			IQ result = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		
			collector.cancel();
		
			if ((result == null)){
			}
			else if (result.getType() == IQ.Type.ERROR)
			{
				Logger.i(">>"+result.toXML());
			}
		}
        catch(Exception e){
        	e.printStackTrace();
        	clean();
        }
		
	}
	

	public void addContact(String jid, String name, String group,String service) {
		String[] groupsArray = { "Friends" };
		Roster roster = connection.getRoster();
		RosterEntry userEntry = roster.getEntry(jid);
        // New entries and entries without any group are created directly in "Friends"
        boolean unfiledEntry = true;
		if (userEntry != null) {
			unfiledEntry = userEntry.getGroups().size() == 0;
		}
		if (unfiledEntry) {
			try {
				roster.createEntry(jid, name, new String[]{"Friends"});
			} catch (Exception e) {
                e.printStackTrace();
				Log.e("Unable to add new entry " + jid, e.getMessage());
			}
		} else {
			// Reached for an existing entry that already has groups: the Friends group is created
			// if absent, then the entry is renamed and added to it.
			try {
			    RosterGroup rosterGroup = roster.getGroup("Friends");
                if (rosterGroup == null) {
                    rosterGroup = roster.createGroup("Friends");
                }
                if(userEntry==null){
                    roster.createEntry(jid, name, groupsArray);
			        userEntry = roster.getEntry(jid);
                }else{
                    userEntry.setName(name);
                    rosterGroup.addEntry(userEntry);
                }
                userEntry = roster.getEntry(jid);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("Unable to add new entry info group" + jid,e.getMessage());
			}
		}
	}

    /**
     * Both branches send the same subscribed presence, so every subscription request from jid is
     * accepted whatever the roster says.
     */
    public void onSubscribeEvent(String jid){
        Roster roster = connection.getRoster();
        RosterEntry subscription = roster.getEntry(jid);
        if(subscription!=null && subscription.getType()==RosterPacket.ItemType.to){
            Presence subscribed = new Presence(Presence.Type.subscribed);
            subscribed.setTo(jid);
            connection.sendPacket(subscribed);
        }else{
            Presence subscribed = new Presence(Presence.Type.subscribed);
            subscribed.setTo(jid);
            connection.sendPacket(subscribed);
        }
    }
    
	public void onUnsubscribeEvent(String jid) {
	}

	public void onConnFailed(String error) {
		clean();
	}

	/**
	 * The error argument is not read; presence goes to imHost, and presenceImListener must already
	 * be set or the call throws, which login's thread catches and answers with clean().
	 */
	public void onSuccessfullAuthentication(String error) {
	    Log.i("IMCommunicationHandler------------", "onAuth---------------");
		Presence presence = new Presence(Presence.Type.available);
        presence.setTo(imHost);
		connection.sendPacket(presence);
		presenceImListener.onAuthentication();
	}

	public void registerService(){
        subscribeService(service, username, password);
    }
    public void unRegisterService(){
        unSubscribeService(service);
    }

	public void onAuthenticationFailed(String error, String username,
			boolean changePasswordScreen) {
	}

	/**
	 * Display name is the part before the first '@', so 123@host/android becomes 123; an id with
	 * no '@' is kept whole, and one starting with '@' gives an empty name.
	 */
	public void onMessageEvent(String from, String message, Message.Type type) {
        int index = from.indexOf('@');
        String displayName = from;
        if(index>-1){
        	displayName = from.substring(0, index);
        }
		presenceImListener.onMessageReceived(message, displayName, type);
	}

	public void onContactEvent(String from, String name, String top, String sup) {
	    int index = from.indexOf('@');
	    String displayName;
        // Unlike onMessageEvent, an '@' at position 0 keeps the whole id as the display name.
        if(index>0){
        	displayName = from.substring(0, index);
        }else{
        	displayName = from;
        }
		presenceImListener.onContactEvent(from, displayName);
		Log.i("IMCommunicationHandler","(onContactEvent)------------------" + from);
	}

	public void onContactOverEvent() {
		Log.i("IMCommunicationHandler------------", "onContactOverEvent---------------");
	}

	public void onVcardEvent(String from, String msg, String img) {
	}

	public void onStatusEvent(Presence presence) {
		String from = presence.getFrom();
		Log.i("IMCommunicationHandler--" + presence.getStatus(),presence.getType() + "------------------" + from);
		// Only presences whose sender has a non-empty part before '@' are forwarded; status is 1
		// for available and 0 for every other type.
		if (from != null && from.indexOf('@') > 0) {
			int status = (presence.getType() == Presence.Type.available) ? 1
					: 0;
			
			String displayName;
	        int index = from.indexOf('@');
	        if(index>0){
	        	displayName = from.substring(0, index);
	        }else{
	        	displayName = from;
	        }
			presenceImListener.onStatusEvent(from, displayName, status);
		}
	}

	public void logOut(){
	    // The connection is captured so the background task disconnects the one that was current
	    // at the call; a connected session first removes the gateway registration, then
	    // disconnects with an unavailable presence whose status is Logged out.
	    final XMPPConnection loggedOut = connection;
	    new AsyncTask<Void, Void, Void>() {
	        @Override
            protected Void doInBackground(Void... params) {
	            try{
	                if(loggedOut.isConnected()){
	                    unSubscribeService(service);
	                    Presence presence = new Presence(Presence.Type.unavailable,"Logged out", -1, null);
	                    loggedOut.disconnect(presence);	
	                }
	            }catch(Exception e){
	                e.printStackTrace();
	            }
	            return null;
	        }

	        @Override
	        protected void onPostExecute(Void result) {
	            // The disconnect has already cleaned up, and a later login has its own connection.
	            if (connection == loggedOut) clean();
	        }
	    }.execute();
        // clean() runs only after the background work completes; its exceptions are only printed.
	}
	
	/**
	 * Data form submitted with the registration: username as text-single and password as
	 * text-private, both XML-escaped and read from the outer handler's fields when toXML runs.
	 */
	class GatewayRegisterExtension implements PacketExtension
	{
		/**
		 * Element name of the packet extension.
		 */
		private static final String ELEMENT_NAME = "x";

		/**
		 * Namespace of the packet extension.
		 */
		private static final String NAMESPACE = "jabber:x:data";

		public GatewayRegisterExtension()
		{
		}

		public String getElementName()
		{
			return ELEMENT_NAME;
		}

		public String getNamespace()
		{
			return NAMESPACE;
		}

		public String toXML()
		{
			StringBuilder buf = new StringBuilder();
			buf.append("<").append(getElementName()).append(" xmlns=\"").append(getNamespace()).append("\"").append(" type=\"submit\">");

			buf.append("<field").append(" type=\"text-single\"").append(" var=\"username\"").append(" >");
			buf.append("<value>" + StringUtils.escapeForXML(username) +"</value>").append("</field>");
			
			
			buf.append("<field").append(" type=\"text-private\"").append(" var=\"password\"").append(" >");
			buf.append("<value>" + StringUtils.escapeForXML(password) +"</value>").append("</field>");
			buf.append("</").append(getElementName()).append(">");
			return buf.toString();
		}
	}

	/**
	 * toXML writes only a remove element, so the x and jabber:x:data values returned by the
	 * getters do not appear in the packet.
	 */
	class GatewayUnregisterExtension implements PacketExtension
	{
		private static final String ELEMENT_NAME = "x";

		private static final String NAMESPACE = "jabber:x:data";

		public GatewayUnregisterExtension()
		{
		}

		public String getElementName()
		{
			return ELEMENT_NAME;
		}

		public String getNamespace()
		{
			return NAMESPACE;
		}

		public String toXML()
		{
			StringBuilder buf = new StringBuilder();
			buf.append("<remove/>");
			return buf.toString();
		}
	}


    /**
     * Called when the connection closes; the session is torn down the same way as after a failed
     * login.
     */
    public void connectionClosed() {
        clean();
    }
    
    /**
     * Disconnects if still connected, reports onLogOut and drops the connection; if no listener is
     * set, the call on it throws, the exception is printed and connection keeps its value.
     * Afterwards loadRoster, addContact and onSubscribeEvent need a new login, as they use
     * connection without a null check.
     */
    private void clean(){
    	try{
	    	if(connection!=null && connection.isConnected()){
	    		connection.disconnect();
	    	}
            presenceImListener.onLogOut();
	    	connection = null;
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
}
