package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * The backend's SMS (send_sms): a user's app sends a text to a number or to several ("n1,n2"); the
 * backend sends it, one SMS per 160 characters to each number, and charges the account: its
 * sign-up SMS while it has them, for numbers in its own country, else its balance at the SMS rate
 * of the number (Rates). It cannot send an SMS itself, so it makes each known in its log as "SMS
 * to 00NUMBER from SENDER: TEXT". It answers the text the app shows: "Message sent ..." to one
 * number, "Messages sent ..." to several, with the balance; anything else when nothing was sent.
 */
final class Messages {
	private static final int SMS_LENGTH = 160;

	private Messages() {
	}

	static void register(final Backend backend) {
		backend.on("/send_sms", new Backend.Endpoint() {
			@Override
			public String answer(Map<String, String> form) throws Exception {
				Account account = backend.accounts.authenticated(form.get("username"), form.get("password"));
				if (account == null) {
					return "Invalid user";
				}
				return send(account, form.get("tophone"), form.get("message"));
			}
		});
	}

	private static String send(Account account, String to, String text) throws Exception {
		List<String> numbers = new ArrayList<String>();
		for (String number : to.split(",")) {
			if (!number.trim().isEmpty()) {
				numbers.add(number.trim());
			}
		}
		if (numbers.isEmpty() || text.isEmpty()) {
			return "No number or no message";
		}
		int parts = (text.length() + SMS_LENGTH - 1) / SMS_LENGTH;
		int free = 0;
		int cost = 0;
		List<String> digits = new ArrayList<String>();
		for (String number : numbers) {
			String international = Rates.international(account, number);
			Element country = Accounts.countryOf(international);
			String[] rate = Rates.entry(international);
			if (country != null && Accounts.text(country, "SC").equals(account.country) && account.freeSms - free >= parts) {
				free += parts;
			} else if (rate != null) {
				cost += Integer.parseInt(rate[2]) * parts;
			} else {
				return "No SMS to " + number + ": the number has no rate";
			}
			digits.add(international);
		}
		if (cost > Math.round(account.balance * 100)) {
			return "Not enough credit to send this message. " + balance(account);
		}
		account.freeSms -= free;
		account.balance = (Math.round(account.balance * 100) - cost) / 100.0;
		for (String number : digits) {
			Backend.log("SMS to 00" + number + " from " + account.number + ": " + text);
		}
		return (numbers.size() == 1 ? "Message sent to " + numbers.get(0) : "Messages sent to " + numbers.size() + " numbers")
				+ ". " + balance(account);
	}

	private static String balance(Account account) {
		return "Your balance is " + Accounts.currency(account.country)[0]
				+ String.format(Locale.ROOT, "%.2f", account.balance);
	}
}
