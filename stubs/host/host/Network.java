package host;

import backend.Backend;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The mobile network, played for a run or test: it carries to the device the SMS the backend
 * sends, which the backend stand-in makes known in its log as "SMS to NUMBER from SENDER: TEXT".
 */
public final class Network {
	private static final Pattern SMS = Pattern.compile("^SMS to (\\S+) from (\\S+): (.*)$", Pattern.MULTILINE);

	private Network() {
	}

	/** Delivers the last SMS the backend sent after the log mark (Backend.logMark()); returns its text. */
	public static String deliverSms(Device device, long mark) throws Exception {
		Matcher sms = SMS.matcher(Backend.logSince(mark));
		String from = null;
		String text = null;
		while (sms.find()) {
			from = sms.group(2);
			text = sms.group(3);
		}
		if (text == null) {
			throw new AssertionError("the backend has sent no SMS");
		}
		device.receiveSms(from, text);
		return text;
	}
}
