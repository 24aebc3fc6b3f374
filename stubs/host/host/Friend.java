package host;

import backend.Backend;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Another user of the app, on another phone, played for a run or test: signs up at the backend
 * with a number (and the code from the SMS the backend sends, which is the password), and goes
 * online and offline with an XMPP client of its own (smack, on the app's IM host), which accepts
 * presence subscriptions and receives the chat messages sent to it.
 */
public final class Friend {
	public final String number;
	private final String password;
	private XMPPConnection client;
	private PacketCollector messages;

	private Friend(String number, String password) {
		this.number = number;
		this.password = password;
	}

	/** Signs up at the backend with the number (international digits). */
	public static Friend signUp(String number) throws Exception {
		Backend.ensureRunning();
		long mark = Backend.logMark();
		Backend.post("/signup", "destination", number);
		Matcher sms = Pattern.compile("SMS to 00" + number + " from \\S+: .* (\\d+)$", Pattern.MULTILINE).matcher(
				Backend.logSince(mark));
		if (!sms.find()) {
			throw new AssertionError("the backend sent " + number + " no code");
		}
		return new Friend(number, sms.group(1));
	}

	/** The friend's client logs in, online to everyone subscribed to its presence. */
	public Friend goOnline() throws Exception {
		client = new XMPPConnection(new ConnectionConfiguration("localhost", 9222));
		client.connect();
		messages = client.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
		client.login(number, password, "phone");
		return this;
	}

	/** The friend's client logs out. */
	public Friend goOffline() {
		client.disconnect();
		client = null;
		return this;
	}

	/** The next chat message the friend receives within ten seconds, as "FROM: TEXT", or null. */
	public String nextMessage() {
		Message message = (Message) messages.nextResult(10000);
		return message == null ? null : message.getFrom() + ": " + message.getBody();
	}
}
