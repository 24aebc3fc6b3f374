package backend;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jivesoftware.smack.util.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * The presence gateway vsip.localhost: the XMPP server's component (XEP-0114, on prosody's
 * component port) that the app registers with after its IM login (IMCommunicationHandler: a
 * jabber:iq:register get, then a set with a form of the account's number and password; a remove
 * when it logs out). To a registered user's client it sends the presence of the user's contacts
 * that have accounts, as NUMBER@vsip.localhost: available while the contact's XMPP account has a
 * client online, unavailable when its last client goes. It learns that by subscribing, as
 * vsip.localhost, to those accounts' presence, which their clients accept. A user's contacts are
 * the numbers the user's app uploaded (contact_post). It works under the backend's lock, as the
 * endpoints do.
 */
final class PresenceGateway implements Runnable {
	static final String DOMAIN = "vsip." + Xmpp.HOST;
	/** The component's secret in stubs/xmpp/prosody.cfg.lua. */
	private static final String SECRET = "vsip";
	private static final String REGISTER = "jabber:iq:register";

	private final Backend backend;
	private final Socket socket;
	private final Writer out;
	private final Document document;
	/** The client of each registered account, by number: where the contacts' presence goes. */
	private final Map<String, String> registered = new HashMap<String, String>();
	/** The clients (resources) online of each account whose presence the gateway follows. */
	private final Map<String, Set<String>> online = new HashMap<String, Set<String>>();

	private PresenceGateway(Backend backend, Socket socket) throws Exception {
		this.backend = backend;
		this.socket = socket;
		out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
	}

	/** Connects to the XMPP server as vsip.localhost; null (and logged) when it cannot. */
	static PresenceGateway connect(Backend backend) {
		try {
			PresenceGateway gateway = new PresenceGateway(backend, new Socket("127.0.0.1", Xmpp.COMPONENT_PORT));
			gateway.send("<?xml version='1.0'?><stream:stream xmlns='jabber:component:accept'"
					+ " xmlns:stream='http://etherx.jabber.org/streams' to='" + DOMAIN + "'>");
			Thread reader = new Thread(gateway, "presence gateway");
			reader.setDaemon(true);
			reader.start();
			return gateway;
		} catch (Exception e) {
			Backend.log("presence gateway " + DOMAIN + " not connected: " + e);
			return null;
		}
	}

	/** Reads the server's stream: the handshake, then one stanza at a time. */
	@Override
	public void run() {
		try {
			XmlPullParser parser = new MXParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			while (parser.next() != XmlPullParser.START_TAG) {
				// the stream's header, whose id the handshake answers
			}
			send("<handshake>" + StringUtils.hash(parser.getAttributeValue(null, "id") + SECRET) + "</handshake>");
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					Element stanza = read(parser);
					synchronized (backend) {
						handle(stanza);
					}
				}
			}
		} catch (Exception e) {
			Backend.log("presence gateway: " + e);
		}
		Backend.log("presence gateway " + DOMAIN + " disconnected");
	}

	private Element read(XmlPullParser parser) throws Exception {
		Element element = document.createElementNS(parser.getNamespace(), parser.getName());
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			element.setAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
		}
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				element.appendChild(read(parser));
			} else if (parser.getEventType() == XmlPullParser.TEXT) {
				element.appendChild(document.createTextNode(parser.getText()));
			}
		}
		return element;
	}

	private void handle(Element stanza) {
		String from = stanza.getAttribute("from");
		String type = stanza.getAttribute("type");
		if (stanza.getLocalName().equals("handshake")) {
			Backend.log("presence gateway " + DOMAIN + " connected");
		} else if (stanza.getLocalName().equals("presence") && from.contains("@" + Xmpp.HOST)
				&& (type.isEmpty() || type.equals("unavailable"))) {
			presence(from, type.isEmpty());
		} else if (stanza.getLocalName().equals("iq") && (type.equals("get") || type.equals("set"))) {
			Element query = child(stanza, "query");
			if (query != null && REGISTER.equals(query.getNamespaceURI())) {
				register(stanza, query);
			} else {
				send(iq(stanza, "error", "<error type='cancel'><service-unavailable"
						+ " xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error>"));
			}
		}
	}

	/**
	 * A get asks whether the user is registered: a registered user gets the number it registered
	 * with (and, as its client has logged in again, its contacts' presence), any other the fields
	 * to fill in. A set registers with the account's number and password, or unregisters (remove).
	 */
	private void register(Element iq, Element query) {
		String client = iq.getAttribute("from");
		String number = client.substring(0, client.indexOf('@'));
		if (iq.getAttribute("type").equals("get")) {
			boolean known = registered.containsKey(number);
			send(iq(iq, "result", "<query xmlns='" + REGISTER + "'>" + (known ? "<registered/>" : "") + "<username>"
					+ (known ? number : "") + "</username><password/></query>"));
			if (known) {
				registered.put(number, client);
				contactsChanged(backend.accounts.find(number));
			}
		} else if (child(query, "remove") != null) {
			registered.remove(number);
			send(iq(iq, "result", null));
		} else {
			Account account = backend.accounts.authenticated(field(query, "username"), field(query, "password"));
			if (account == null || !account.number.equals(number)) {
				send(iq(iq, "error", "<error type='auth'><not-authorized xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error>"));
				return;
			}
			registered.put(number, client);
			send(iq(iq, "result", null));
			Backend.log("presence gateway: " + number + " registered from " + client);
			contactsChanged(account);
		}
	}

	/**
	 * The account's contacts changed, or its client registered: the gateway follows the presence of
	 * those of them that have accounts (the server answers a subscription it already has with their
	 * presence), and tells the user's client which of them are online now.
	 */
	void contactsChanged(Account account) {
		String client = account == null ? null : registered.get(account.number);
		if (client == null) {
			return;
		}
		for (String contact : account.contacts) {
			if (backend.accounts.find(contact) != null) {
				send("<presence type='subscribe' from='" + DOMAIN + "' to='" + contact + "@" + Xmpp.HOST + "'/>");
				if (isOnline(contact)) {
					send("<presence from='" + contact + "@" + DOMAIN + "' to='" + escape(client) + "'/>");
				}
			}
		}
	}

	/** Whether the account of that number has an XMPP client online, as far as the gateway follows it. */
	boolean isOnline(String number) {
		Set<String> clients = online.get(number);
		return clients != null && !clients.isEmpty();
	}

	/** A client of an account the gateway follows came online or went: its users hear of the change. */
	private void presence(String from, boolean available) {
		String number = from.substring(0, from.indexOf('@'));
		String resource = from.indexOf('/') < 0 ? "" : from.substring(from.indexOf('/') + 1);
		boolean was = isOnline(number);
		if (!online.containsKey(number)) {
			online.put(number, new HashSet<String>());
		}
		if (available) {
			online.get(number).add(resource);
		} else if (resource.isEmpty()) {
			online.get(number).clear();
		} else {
			online.get(number).remove(resource);
		}
		if (was == isOnline(number)) {
			return;
		}
		Backend.log("presence gateway: " + number + (was ? " went offline" : " came online"));
		for (Map.Entry<String, String> user : registered.entrySet()) {
			Account account = backend.accounts.find(user.getKey());
			if (account != null && account.contacts.contains(number)) {
				send("<presence from='" + number + "@" + DOMAIN + "' to='" + escape(user.getValue()) + "'"
						+ (was ? " type='unavailable'" : "") + "/>");
			}
		}
	}

	/** The answer to an iq: the same id, back to its sender. */
	private static String iq(Element request, String type, String content) {
		return "<iq type='" + type + "' id='" + escape(request.getAttribute("id")) + "' from='"
				+ escape(request.getAttribute("to")) + "' to='" + escape(request.getAttribute("from")) + "'"
				+ (content == null ? "/>" : ">" + content + "</iq>");
	}

	private static Element child(Element parent, String name) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && ((Element) node).getLocalName().equals(name)) {
				return (Element) node;
			}
		}
		return null;
	}

	/** The value of a submitted form's field (jabber:x:data), or null. */
	private static String field(Element query, String name) {
		NodeList fields = query.getElementsByTagNameNS("*", "field");
		for (int i = 0; i < fields.getLength(); i++) {
			Element field = (Element) fields.item(i);
			if (field.getAttribute("var").equals(name)) {
				Element value = child(field, "value");
				return value == null ? "" : value.getTextContent();
			}
		}
		return null;
	}

	private static String escape(String text) {
		return StringUtils.escapeForXML(text);
	}

	private void send(String xml) {
		try {
			synchronized (out) {
				out.write(xml);
				out.flush();
			}
		} catch (IOException e) {
			Backend.log("presence gateway cannot send: " + e);
		}
	}
}
