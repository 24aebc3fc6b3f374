package backend;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The backend's accounts: sign-up by phone number (signup), a new code (request_password), log in
 * with number and code or password (user_verification_status) and the account's reward values
 * (reward_rate). A code goes to the user by SMS; the stand-in cannot send one, so it makes the SMS
 * known in its log as "SMS to NUMBER from SENDER: TEXT", for a run or test to deliver as the
 * network would (host.Network).
 */
final class Accounts {
	/** The sender name the app's SMS come from: the app's name, which EnterCodeScreen checks. */
	static final String SMS_SENDER = "Zaldatia";
	/** The status codes the app's srvr_code_* and connection_timed_out strings hold. */
	static final String OK = "200";
	static final String INVALID_USER = "401";
	static final String ALREADY_EXISTS = "409";
	/** Rewards for telling a friend, posting on Facebook or Twitter, and earning credit, in small units. */
	static final int TELL_FRIEND_REWARD = 50;
	static final int FACEBOOK_REWARD = 10;
	static final int TWITTER_REWARD = 10;
	static final int EARN_CREDIT_REWARD = 25;

	private final Map<String, Account> byNumber = new HashMap<String, Account>();
	private final SecureRandom random = new SecureRandom();

	private Accounts() {
	}

	static Accounts register(Backend backend) {
		final Accounts accounts = new Accounts();
		backend.on("/signup", new Backend.Endpoint() {
			@Override
			public String answer(Map<String, String> form) throws Exception {
				return accounts.signUp(normalise(form.get("destination")));
			}
		});
		backend.on("/request_password", new Backend.Endpoint() {
			@Override
			public String answer(Map<String, String> form) throws Exception {
				Account account = accounts.find(form.get("username"));
				if (account == null) {
					return INVALID_USER + "|INVALID USER";
				}
				accounts.sendCode(account);
				return OK + "|CODE SENT";
			}
		});
		backend.on("/user_verification_status", new Backend.Endpoint() {
			@Override
			public String answer(Map<String, String> form) throws Exception {
				return accounts.logIn(form.get("uname"), form.get("passwd"));
			}
		});
		backend.on("/reward_rate", new Backend.Endpoint() {
			@Override
			public String answer(Map<String, String> form) throws Exception {
				Account account = accounts.find(form.get("phone"));
				return account == null ? INVALID_USER + "|INVALID USER" : rewards(account);
			}
		});
		return accounts;
	}

	/** The account of a number as the app sends it (with "00", "+" or neither), or null. */
	Account find(String number) {
		return number == null ? null : byNumber.get(normalise(number));
	}

	/** The account of that number if the password is its own, else null. */
	Account authenticated(String number, String password) {
		Account account = find(number);
		return account != null && account.code.equals(password) ? account : null;
	}

	private String signUp(String number) throws Exception {
		if (byNumber.containsKey(number)) {
			return ALREADY_EXISTS + "|ALREADY EXISTS";
		}
		Element country = countryOf(number);
		if (country == null) {
			return INVALID_USER + "|NO SERVICE IN THIS COUNTRY";
		}
		List<Integer> mccs = new ArrayList<Integer>();
		NodeList mccNodes = country.getElementsByTagName("MCC");
		for (int i = 0; i < mccNodes.getLength(); i++) {
			mccs.add(Integer.valueOf(mccNodes.item(i).getTextContent().trim()));
		}
		Account account = new Account(number, text(country, "SC"), mccs);
		byNumber.put(number, account);
		sendCode(account);
		return OK + "|CODE SENT";
	}

	/**
	 * Issues a new four-digit code, which replaces the old one as the account's password, on the
	 * XMPP server too, where the account's IM account is its number.
	 */
	private void sendCode(Account account) {
		account.code = String.format("%04d", random.nextInt(10000));
		Xmpp.register(account.number, account.code);
		Backend.log("SMS to 00" + account.number + " from " + SMS_SENDER + ": Your " + SMS_SENDER + " password is "
				+ account.code);
	}

	/** LoginResponse's JSON: the account's status and home MCCs, or invalid-user for a wrong number or code. */
	private String logIn(String number, String password) {
		Account account = find(number);
		if (account == null || !account.code.equals(password)) {
			return "{\"statuscode\":" + INVALID_USER + ",\"username\":" + quote(number == null ? "" : number)
					+ ",\"usertype\":\"\",\"invitecount\":0,\"message\":\"Wrong number or code\",\"homemcc\":[]}";
		}
		account.verified = true;
		return "{\"statuscode\":" + OK + ",\"username\":" + quote(account.number) + ",\"usertype\":"
				+ quote(account.status()) + ",\"invitecount\":" + account.invitesLeft + ",\"message\":\"Welcome\",\"homemcc\":"
				+ account.homeMcc.toString().replace(" ", "") + "}";
	}

	/**
	 * 200|tell-a-friend|Facebook|Twitter (in big units)|big currency symbol|free minutes|free SMS|
	 * tell-a-friend|earn credit (in small units)|small units symbol, in the account's currency.
	 */
	private static String rewards(Account account) {
		String[] currency = currency(account.country);
		return OK + "|" + big(TELL_FRIEND_REWARD) + "|" + big(FACEBOOK_REWARD) + "|" + big(TWITTER_REWARD) + "|"
				+ currency[0] + "|" + account.freeMinutes + "|" + account.freeSms + "|" + TELL_FRIEND_REWARD + "|"
				+ EARN_CREDIT_REWARD + "|" + currency[1];
	}

	static String big(int smallUnits) {
		return String.format(Locale.ROOT, "%.2f", smallUnits / 100.0);
	}

	/** The big and small units' symbols of a country's currency, and its ISO code. */
	static String[] currency(String country) {
		if (country.equals("GB")) {
			return new String[] { "\u00a3", "p", "GBP" };
		} else if (country.equals("US")) {
			return new String[] { "$", "\u00a2", "USD" };
		}
		return new String[] { "\u20ac", "c", "EUR" };
	}

	/** International digits: "+44 7700", "0044-7700" and "447700" all become "447700". */
	static String normalise(String number) {
		String digits = number == null ? "" : number.trim().replaceAll("[^+\\d]", "");
		if (digits.startsWith("+")) {
			return digits.substring(1);
		}
		return digits.startsWith("00") ? digits.substring(2) : digits;
	}

	/** The country of the backend's list whose country code begins the number, the longest first. */
	static Element countryOf(String number) throws Exception {
		NodeList countries = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(CountryList.LIST)
				.getElementsByTagName("Country");
		Element found = null;
		for (int i = 0; i < countries.getLength(); i++) {
			Element country = (Element) countries.item(i);
			String cc = text(country, "CC");
			if (number.startsWith(cc) && number.length() > cc.length() && (found == null || cc.length() > text(found, "CC").length())) {
				found = country;
			}
		}
		return found;
	}

	static String text(Element parent, String tag) {
		return parent.getElementsByTagName(tag).item(0).getTextContent().trim();
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
