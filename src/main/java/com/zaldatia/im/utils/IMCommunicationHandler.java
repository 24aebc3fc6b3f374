/*
 * Runs one shared XMPP session with Smack: login connects and authenticates on a background
 * thread, attaches packet, roster, chat and connection listeners, then onAuth starts a keep-alive
 * timer, replays the roster and sends an available presence. Incoming events arrive through the
 * IMXmppListener methods, which strip the domain from JIDs and forward numbers to the
 * PresenceImListener set by setListner. Gateway registration and removal go out as Registration
 * IQs to the gateway domain and wait for the reply that carries the same packet ID. The time field
 * records the last activity so the ping task only probes an idle link, and clean tears down timer
 * and connection on failures and closes. Most methods use connection directly, so they need a
 * successful login; setListner should run before login, since onAuth and clean both notify the
 * listener.
 */
package com.zaldatia.im.utils;

import android.util.Log;

import com.zaldatia.im.xmpp.engine.IMXmppListener;

import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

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

public class IMCommunicationHandler implements IMXmppListener,
		IConnectionClosed {

	private String username;
	private String password;
	private String imHost;
	private String imPort;

	private Timer timer;
	/**
	 * Both first delay and period of the ping timer, 90 000 ms; PingServer only pings after more
	 * than 85 000 ms without activity.
	 */
	private final long pingTime = 90 * 1000;

	private XMPPConnection connection;
	private XmppPacketListener xmppPacketListener;

	private PresenceImListener presenceImListener;
	/**
	 * Gateway sub-domain prefix: registration IQs are addressed to vsip + "." + imHost.
	 */
	private String service = "vsip";

	/**
	 * Shared instance from getInstance; the login thread passes it to XmppPacketListener.
	 */
	private static IMCommunicationHandler handler;
	/**
	 * Resource part used at login and in the ping target username@imHost/android.
	 */
	private final String RESOURCE = "android";
	/**
	 * Milliseconds of the last send or received event; starts at 0, so with no events yet the
	 * first ping run always sends.
	 */
	private long time;

	public static IMCommunicationHandler getInstance() {
		if (handler == null)
			handler = new IMCommunicationHandler();
		return handler;
	}

	/**
	 * Stores credentials and server, builds a config with reconnection on, roster loaded at login,
	 * no automatic presence, SASL off and security mode enabled, then connects on a new thread so
	 * the caller is not blocked. Integer.parseInt throws on the caller's thread if imPort is not
	 * numeric.
	 */
	public void login(final String username, final String password,
			String imHost, String imPort) {

		this.imHost = imHost;
		this.imPort = imPort;
		this.username = username;
		this.password = password;

		// Sets the 20 s reply wait used by isAlreadySubscribed, subscribeService and
		// unSubscribeService.
		SmackConfiguration.setPacketReplyTimeout(20 * 1000);
		final ConnectionConfiguration config = new ConnectionConfiguration(
				imHost, Integer.parseInt(imPort));
		config.setReconnectionAllowed(true);
		config.setRosterLoadedAtLogin(true);
		config.setSendPresence(false);
		config.setSASLAuthenticationEnabled(false);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);

		connection = new XMPPConnection(config);

		new Thread() {

			@Override
			public void run() {
				try {

					xmppPacketListener = new XmppPacketListener(
							IMCommunicationHandler.getInstance());
					connection.connect();
					connection.login(username, password, RESOURCE);
					connection.addConnectionListener(new XmppConnectionListener(
							IMCommunicationHandler.this));

					// The same object is passed as listener and as filter, so its own accept logic
					// decides which packets it receives.
					connection.addPacketListener(xmppPacketListener,
							xmppPacketListener);
					connection.getRoster().addRosterListener(
							xmppPacketListener);
					connection.getChatManager().addChatListener(
							xmppPacketListener);
					sleep(1400);
					onAuth("");

				} catch (XMPPException e) {
					// Any failure in connect, login or setup ends in clean, which also reports
					// onLogOut to the listener.
					clean();
					e.printStackTrace();
				} catch (InterruptedException ie) {
					clean();
					ie.printStackTrace();

				} catch (Exception e) {
					clean();
				}
			}
		}.start();

	}

	public void setListner(PresenceImListener listener) {
		this.presenceImListener = listener;
	}

	/**
	 * Sends a chat-type message and stamps activity, so the next ping run is skipped.
	 */
	public void sendMessage(String jid, String msg) {
		time = (new Date()).getTime();
		Message message = new Message(jid, Message.Type.chat);
		message.setBody(msg);
		connection.sendPacket(message);
	}

	/**
	 * Uses the vsip service; the four-argument overload places the contact in the Friends group.
	 */
	public void addContact(String jid, String name) {
		Log.i("IMcommunicationHandler------", "(addContact)>>>>>>>>" + jid);
		addContact(jid, name, null, service);
	}

	/**
	 * Replays each roster entry to the listener through onContactEvent with empty group names,
	 * then signals the end with onContactOverEvent.
	 */
	public void getRoster() {

		Roster roster = connection.getRoster();

		for (RosterEntry entry : roster.getEntries()) {
			onContactEvent(entry.getUser(), entry.getName(), "", "");
		}
		onContactOverEvent();
	}

	/**
	 * "V" always gets "@" + imHost appended. "zaldatia" gets it only when there is no '@', e.g.
	 * ("4477", "zaldatia") gives "4477@" + imHost, while ("a@b", "zaldatia") is returned unchanged.
	 */
	public String getFullId(String contact, String service) {
		// Both comparisons ignore case, so "v" or "ZALDATIA" match as well.
		if (service.equalsIgnoreCase("V")
				|| (service.equalsIgnoreCase("zaldatia") && contact
						.indexOf('@') < 0))
			return contact + "@" + imHost;
		else
			return contact;
	}

	/**
	 * Sends a GET Registration IQ to the gateway and returns true only when the reply has a
	 * non-empty username attribute. A timeout yields a null reply, and the lookup that follows
	 * throws, which the catch turns into false.
	 */
	public boolean isAlreadySubscribed() {
		try {
			String gatewayDomain = service + "." + imHost;
			Registration reg = new Registration();
			reg.setType(IQ.Type.GET);
			reg.setTo(gatewayDomain);

			// The collector is created before sending so a fast reply cannot be missed.
			PacketCollector collector = connection
					.createPacketCollector(new PacketIDFilter(reg.getPacketID()));

			connection.sendPacket(reg);

			IQ response = (IQ) collector.nextResult(SmackConfiguration
					.getPacketReplyTimeout());

			reg = (Registration) response;

			Map<String, String> users = reg.getAttributes();

			if (users.get("username") != null
					&& users.get("username").length() > 0)
				return true;

		} catch (Exception e) {
			return false;
		}

		return false;
	}

	/**
	 * Blocks the caller for 1.5 s, then sends a SET Registration IQ carrying the credential form
	 * and waits for the matching reply. A SET reply is answered with a RESULT IQ; any exception
	 * ends the session through clean.
	 */
	public void subscribeService(String service, String username, String password) {
		try {
			Thread.sleep(1500);
		} catch (InterruptedException e2) {
			e2.printStackTrace();
		}
		try {
			String gatewayDomain = service + "." + imHost;
			Registration reg = new Registration();
			reg.setType(IQ.Type.SET);
			reg.setTo(gatewayDomain);
			reg.addExtension(new GatewayRegisterExtension());

			PacketCollector collector;
			IQ response;

			collector = connection
					.createPacketCollector(new PacketIDFilter(reg.getPacketID()));
			Log.i("IMCommunicationHandler-------", "subscribeservice-----"
					+ connection.isConnected());
			// The registration XML carries the credentials, so only the target is logged
			Log.i("IMCommunicationHandler-------", "subscribeservice1-----"
					+ gatewayDomain);
			connection.sendPacket(reg);
			response = (IQ) collector.nextResult(SmackConfiguration
					.getPacketReplyTimeout());
			// Cancelled after the reply or timeout so the connection stops queuing packets for it.
			collector.cancel();

			// Null means no reply arrived within the timeout, and nothing more happens.
			if (response != null) {
				if (response.getType() == IQ.Type.ERROR) {

				} else if (response.getType() == IQ.Type.RESULT) {

					Presence presence = new Presence(
							Presence.Type.subscribe);
					Log.i("IMCommunicationHandler-------",
							"subscribeservice2-----" + response.toXML());
				} else if (response.getType() == IQ.Type.SET) {
					// createResultIQ addresses the answer back to the sender with the same packet
					// ID.
					response = IQ.createResultIQ(response);
					response.setType(IQ.Type.RESULT);
					connection.sendPacket(response);
					Log.i("IMCommunicationHandler-------",
							"subscribeservice3-----" + response.toXML());
				}
			}
		} catch (Exception e) {

			clean();
		}
	}

	/**
	 * Sends a SET Registration IQ whose extension writes <remove/> to the named gateway and waits
	 * for the matching reply; any exception ends in clean.
	 */
	public void unSubscribeService(String service) {
		try {
			String gatewayDomain = service + "." + imHost;
			Registration reg = new Registration();
			reg.setType(IQ.Type.SET);
			reg.setTo(gatewayDomain);
			reg.addExtension(new GatewayUnregisterExtension());
			Log.i("IMCommunicationHandler-------", "unSubscribeService-----"
					+ reg.toXML());
			PacketCollector collector = connection
					.createPacketCollector(new PacketIDFilter(reg.getPacketID()));
			connection.sendPacket(reg);
			IQ response = (IQ) collector.nextResult(SmackConfiguration
					.getPacketReplyTimeout());

			collector.cancel();

			if (response != null) {
				if (response.getType() == IQ.Type.ERROR) {
				}
			}
		} catch (Exception e) {
			clean();
		}
	}

	/**
	 * Creates or updates a roster entry in the Friends group. An entry counts as new when absent
	 * or in no group: an existing entry with zero groups goes through createEntry again, while one
	 * already in some group is renamed and added to Friends.
	 */
	public void addContact(String jid, String name, String from, String service) {
		time = (new Date()).getTime();
		String group = "Friends";
		String[] groups = { group };

		boolean isnew = true;

		Roster roster = connection.getRoster();
		RosterEntry entry = roster.getEntry(jid);

		if (entry != null) {
			if (entry.getGroups().size() == 0) {
				isnew = true;
			} else {
				isnew = false;
			}
		}

		if (isnew) {
			try {
				roster.createEntry(jid, name, new String[] { groups[0] });
			} catch (Exception e) {
				// Failures are only logged; the caller gets no signal.
				Log.e("Unable to add new entry " + jid, e.getMessage());
			}
		} else {
			try {
				RosterGroup rosterGroup = roster.getGroup(groups[0]);
				if (rosterGroup == null) {
					rosterGroup = roster.createGroup(groups[0]);
				}
				if (entry == null) {
					roster.createEntry(jid, name, groups);
					entry = roster.getEntry(jid);
				} else {
					entry.setName(name);
					rosterGroup.addEntry(entry);
				}
				entry = roster.getEntry(jid);
			} catch (Exception ex) {
				Log.e("Unable to add new entry info group" + jid,
						ex.getMessage());
			}
		}

	}
	public void removeContactOnSignoff(String imS) {
		
	}

	/**
	 * Answers each subscription request with a subscribed presence to the sender, whatever the
	 * roster entry or its subscription type.
	 */
	public void onSubscribeEvent(String jid) {

		time = (new Date()).getTime();

		Roster roster = connection.getRoster();
		RosterEntry entry = roster.getEntry(jid);

		if (entry != null) {

			if (entry.getType() == RosterPacket.ItemType.to) {
				Presence response = new Presence(Presence.Type.subscribed);
				response.setTo(jid);
				connection.sendPacket(response);
			} else {
				Presence response = new Presence(Presence.Type.subscribed);
				response.setTo(jid);
				connection.sendPacket(response);
			}
		} else {			
			Presence response = new Presence(Presence.Type.subscribed);
			response.setTo(jid);
			connection.sendPacket(response);
		}
	}

	public void onUnsubscribeEvent(String from) {

	}

	public void onConnFailed(String message) {
		clean();
	}

	/**
	 * Runs on the login thread after authentication: starts the ping timer, replays the roster,
	 * announces availability to the server host, then tells the listener.
	 */
	public void onAuth(String beginTime) {

		Log.i("IMCommunicationHandler------------", "onAuth---------------");
		reSchedule();
		getRoster();
		Presence onlinePresence = new Presence(Presence.Type.available);
		onlinePresence.setTo(imHost);
		connection.sendPacket(onlinePresence);
		presenceImListener.onAuth();
	}

	/**
	 * Registers with the vsip gateway using the credentials stored by login.
	 */
	public void registerService() {

		subscribeService(service, username, password);
	}

	public void onAuthFailed(String message, String forceDisconnect,
			boolean disconnect) {
		time = (new Date()).getTime();

	}

	/**
	 * Forwards the body with the sender's user part: "4477@host/android" gives "4477", and a
	 * sender with no '@' is passed whole.
	 */
	public void onMessageEvent(String from, String messageS, boolean offline) {
		time = (new Date()).getTime();

		int index = from.indexOf('@');
		String number = from;
		if (index > -1) {
			number = from.substring(0, index);
		}

		presenceImListener.onMessageReceived(messageS, number);
	}

	public void onContactEvent(String jid, String screenName, String oldGroup,
			String newGroup) {
		time = (new Date()).getTime();
		// Uses index > 0, so "@host" is passed whole here, while onMessageEvent would give an
		// empty number for it.
		int index = jid.indexOf('@');
		String number;
		if (index > 0)
			number = jid.substring(0, index);
		else
			number = jid;
		
		presenceImListener.onContactEvent(jid, number);
		Log.i("IMCommunicationHandler", "(onContactEvent)------------------"
				+ jid);
	}

	public void onContactOverEvent() {
		Log.i("IMCommunicationHandler------------",
				"onContactOverEvent---------------");
	}

	/**
	 * Only JIDs with text before '@' are reported; available maps to 1 and every other presence
	 * type to 0. The JID keeps its resource, so "4477@host/android" gives number "4477".
	 */
	public void onStatusEvent(Presence presence) {
		time = (new Date()).getTime();
		String jid = presence.getFrom();
		Log.i("IMCommunicationHandler--" + presence.getStatus(),
				presence.getType() + "------------------" + jid);

		time = (new Date()).getTime();
		
		if (jid != null && jid.indexOf('@') > 0) {
			
			int presenceStatus = (presence.getType() == Presence.Type.available) ? 1
					: 0;
			
			int index = jid.indexOf('@');
			String number = "";
			if (index > 0)
				number = jid.substring(0, index);
			else
				number = jid;
			
			presenceImListener.onStatusEvent(jid, number, presenceStatus);
		}

	}

	/**
	 * While connected, removes the gateway registration and disconnects with an unavailable
	 * "Logged out" presence; clean runs afterwards even when the connection was down or a step
	 * threw.
	 */
	public void logOut() {
		try {

			if (connection.isConnected()) {
				unSubscribeService(service);
				Presence presence = new Presence(Presence.Type.unavailable,
						"Logged out", -1, null);
				connection.disconnect(presence);
			}

		} catch (Exception e) {
		}

		clean();
	}

	/**
	 * Cancels the ping timer, disconnects if still connected, sends onLogOut and drops the
	 * connection. Several paths lead here (login failure, stream close, ping timeout, connection
	 * listener), so the listener can receive onLogOut more than once.
	 */
	private void clean() {
		try {
			if (timer != null)
				timer.cancel();
			// Nulled so reSchedule builds a fresh timer rather than reusing a cancelled one.
			timer = null;

			if (connection != null && connection.isConnected())
				connection.disconnect();

			presenceImListener.onLogOut();
			connection = null;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onSignoutCompleteEvent() {
		clean();

	}

	@Override
	public void onVcardEvent(String from, String nickname, String imageName) {

	}

	@Override
	public void onStatusEvent(String account, String type, String status,
			String info) {

	}

	@Override
	public void onCredentialsEvent(String account, String type, String info) {

	}

	@Override
	public void onStreamCloseEvent() {
		clean();

	}

	@Override
	public void onRadioOffEvent() {
		clean();
	}

	public void connectionClosed() {
		clean();
	}

	/**
	 * Runs every 90 s. When more than 85 s passed without activity and the link is up, pings the
	 * user's own full JID and waits 4 s for a reply with the same ID; no reply ends the session.
	 * For example, last activity 86 000 ms ago gives a ping, 60 000 ms ago skips it.
	 */
	class PingServer extends TimerTask {
		public void run() {

			// This local shadows the field, which is reached as IMCommunicationHandler.this.time.
			long time = (new Date()).getTime();
			Log.i("PingServer-------------------", (new Date()) + ">>>>>"
					+ (time - IMCommunicationHandler.this.time));
			if (time - IMCommunicationHandler.this.time > pingTime
					- 5 * 1000
					&& connection != null && connection.isConnected()) {

				PingPacket ping = new PingPacket();
				ping.setTo(username + "@" + imHost + "/" + RESOURCE);
				ping.setType(IQ.Type.RESULT);

				Log.i("PingServer-------------------", ">>>>>" + ping.toXML());

				final PacketCollector collector = connection
						.createPacketCollector(new PacketIDFilter(ping
								.getPacketID()));
				connection.sendPacket(ping);
				IQ response = (IQ) collector.nextResult(4000);

				collector.cancel();

				if (response == null) {
					clean();
				} else {
					Log.i("PingServer-------------------", ">>>>>"
							+ response.toXML());
				}
			}
		}
	};

	/**
	 * Replaces any running timer, so a second call restarts the 90 s count instead of adding
	 * another ping task.
	 */
	public void reSchedule() {
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		timer.schedule(new PingServer(), pingTime, pingTime);
	}

	/**
	 * Serialises a submitted jabber:x:data form holding the stored username and password, each
	 * XML-escaped, so login must have run first.
	 */
	class GatewayRegisterExtension implements PacketExtension {

		public GatewayRegisterExtension() {

		}

		public String getElementName() {

			return "x";
		}

		public String getNamespace() {

			return "jabber:x:data";
		}

		public String toXML() {
			StringBuilder sb = new StringBuilder();
			sb.append("<")
					.append(getElementName())
					.append(" xmlns=\"")
					.append(getNamespace())
					.append("\" type=\"submit\">")
					.append("<field type=\"text-single\" var=\"username\" >")
					.append("<value>" + StringUtils.escapeForXML(username) + "</value></field>")
					.append("<field type=\"text-private\" var=\"password\" >")
					.append("<value>" + StringUtils.escapeForXML(password) + "</value></field>")
					.append("</x>");
			return sb.toString();
		}
	}

	class GatewayUnregisterExtension implements PacketExtension {

		public GatewayUnregisterExtension() {

		}

		public String getElementName() {

			return "x";
		}

		public String getNamespace() {

			return "jabber:x:data";
		}

		/**
		 * Writes just <remove/>; the x element name and namespace are reported but not written.
		 */
		public String toXML() {
			StringBuilder sb = new StringBuilder();
			sb.append("<remove/>");
			return sb.toString();
		}
	}
}
