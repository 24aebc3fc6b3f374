package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * The backend's calls: the rate of a call (call_rate) from the rate table it holds by destination
 * prefix, the destination of a call the user is about to make through the access number (call_dtm),
 * and call-quality feedback (call_quality_feedback).
 */
final class Rates {
	/**
	 * Destination prefix, call rate per minute, SMS rate: integers in small units (pence, cents) of
	 * the caller's currency. The longest prefix that begins a number gives its rates.
	 */
	private static final String[][] TABLE = {
			{ "1", "2", "4" }, // United States and Canada
			{ "31", "4", "8" }, // Netherlands
			{ "316", "11", "8" }, // Netherlands, mobile
			{ "33", "5", "9" }, // France
			{ "336", "13", "9" }, // France, mobile
			{ "337", "13", "9" },
			{ "44", "3", "7" }, // United Kingdom
			{ "447", "9", "7" }, // United Kingdom, mobile
			{ "49", "4", "8" }, // Germany
			{ "4915", "12", "8" }, // Germany, mobile
			{ "4916", "12", "8" },
			{ "4917", "12", "8" },
	};
	/** The names of the sign-up package: its free minutes and SMS are for calls within the account's country. */
	static final String SIGNUP_CALL_PACKAGE = "Welcome minutes";
	static final String SIGNUP_SMS_PACKAGE = "Welcome SMS";

	private final Accounts accounts;
	/** Feedback sent under no known account. */
	private final List<Map<String, String>> otherFeedback = new ArrayList<Map<String, String>>();

	private Rates(Accounts accounts) {
		this.accounts = accounts;
	}

	static void register(Backend backend) {
		final Rates rates = new Rates(backend.accounts);
		backend.on("/call_rate", new Backend.Endpoint() {
			@Override
			public String answer(Map<String, String> form) throws Exception {
				return rates.callRate(form.get("source"), form.get("destination"));
			}
		});
		backend.on("/call_dtm", new Backend.Endpoint() {
			@Override
			public String answer(Map<String, String> form) throws Exception {
				return rates.accessCall(form.get("src"), form.get("dst"));
			}
		});
		backend.on("/call_quality_feedback", new Backend.Endpoint() {
			@Override
			public String answer(Map<String, String> form) throws Exception {
				return rates.feedback(form);
			}
		});
	}

	/**
	 * The rates of one destination as a JSON object, or of a list "n1,n2," as a JSON array with one
	 * entry per number, each naming its destination exactly as it was sent.
	 */
	private String callRate(String source, String destination) throws Exception {
		Account caller = accounts.find(source);
		if (destination == null || destination.trim().isEmpty()) {
			return "[]";
		}
		if (destination.indexOf(',') < 0) {
			return rate(caller, destination.trim());
		}
		StringBuilder list = new StringBuilder("[");
		for (String number : destination.split(",")) {
			if (!number.trim().isEmpty()) {
				list.append(list.length() > 1 ? "," : "").append(rate(caller, number.trim()));
			}
		}
		return list.append("]").toString();
	}

	/**
	 * One destination's entry. The caller's sign-up package covers destinations in the caller's own
	 * country; a number the table has no rate for is not routable.
	 */
	private String rate(Account caller, String destination) throws Exception {
		String[] currency = Accounts.currency(caller != null ? caller.country : "");
		String digits = international(caller, destination);
		String[] entry = entry(digits);
		Element country = Accounts.countryOf(digits);
		boolean home = caller != null && country != null && Accounts.text(country, "SC").equals(caller.country);
		boolean callPackage = home && caller.freeMinutes > 0;
		boolean smsPackage = home && caller.freeSms > 0;
		Map<String, String> out = new LinkedHashMap<String, String>();
		out.put("destination", destination);
		out.put("rate", entry != null ? entry[1] : "0");
		out.put("sms_rate", entry != null ? entry[2] : "0");
		out.put("base_currency", currency[1]);
		out.put("html_currency_symbol", "&#" + currency[0].codePointAt(0) + ";");
		out.put("cnc", country != null ? Accounts.text(country, "SC") : "");
		out.put("free_minutes", callPackage ? String.valueOf(caller.freeMinutes) : "0");
		out.put("available_sms", smsPackage ? String.valueOf(caller.freeSms) : "0");
		out.put("is_signup_package", callPackage ? "Y" : "N");
		out.put("call_package_name", callPackage ? SIGNUP_CALL_PACKAGE : "");
		out.put("sms_package_name", smsPackage ? SIGNUP_SMS_PACKAGE : "");
		out.put("dest_on_net", accounts.find(digits) != null ? "Y" : "N");
		// whether the number is online over SIP or reachable by push is the SIP and push servers'
		// knowledge, not this backend's
		out.put("dest_on_sip", "N");
		out.put("dest_on_push", "N");
		out.put("routable", entry != null ? "YES" : "NO");
		StringBuilder json = new StringBuilder("{");
		for (Map.Entry<String, String> field : out.entrySet()) {
			json.append(json.length() > 1 ? "," : "").append('"').append(field.getKey()).append("\":\"")
					.append(field.getValue().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
		}
		return json.append("}").toString();
	}

	/** The table's row of the longest prefix that begins the digits, or null. */
	static String[] entry(String digits) {
		String[] entry = null;
		for (String[] row : TABLE) {
			if (digits.startsWith(row[0]) && (entry == null || row[0].length() > entry[0].length())) {
				entry = row;
			}
		}
		return entry;
	}

	/** International digits of a number; a national one ("0...") is in the caller's country. */
	static String international(Account caller, String number) throws Exception {
		String digits = number.replaceAll("[^+\\d]", "");
		if (digits.startsWith("0") && !digits.startsWith("00") && caller != null) {
			Element country = Accounts.countryOf(caller.number);
			return Accounts.text(country, "CC") + digits.substring(1);
		}
		return Accounts.normalise(digits);
	}

	/**
	 * The caller is about to dial the access number: the backend keeps the destination to connect
	 * the account's next call through it to. A number with no account gets no call.
	 */
	private String accessCall(String source, String destination) throws Exception {
		Account account = accounts.find(source);
		if (account == null || destination == null || destination.trim().isEmpty()) {
			return Accounts.INVALID_USER + "|INVALID USER";
		}
		account.accessDestination = international(account, destination);
		Backend.log("access number: the next call from " + account.number + " goes on to " + account.accessDestination);
		return "SUCCESS";
	}

	/**
	 * Keeps the feedback under its user's account (uname), then answers 200|number of feedbacks
	 * the user has sent|Y when a problem was reported (cp), which support follows up, else N.
	 */
	private String feedback(Map<String, String> form) {
		Account account = accounts.find(form.get("uname"));
		List<Map<String, String>> kept = account != null ? account.callFeedback : otherFeedback;
		kept.add(new LinkedHashMap<String, String>(form));
		String problems = form.get("cp");
		return Accounts.OK + "|" + kept.size() + "|" + (problems != null && !problems.isEmpty() ? "Y" : "N");
	}
}
