package backend;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;

/**
 * Push on the backend's side: the account's push (C2DM) registration id, which the app stores and
 * removes (c2dm_registration_update), and the account's missed calls, which the app fetches (mcr)
 * after the push that tells it of them. The app proves both requests with md5hash, the hex MD5 of
 * "number:sip_server:password". The backend's SIP side records a call to the account that nobody
 * answered (sip_missed_call, which only the host uses: {@link #missedCall}); the push a real
 * backend would then send through Google's push service is made known in the log as
 * "PUSH to REGISTRATION_ID: messageType=101".
 */
public final class Push {
	/** The SIP server's name, the app's sip_server string, which the md5hash is made with. */
	static final String SIP_SERVER = "localhost";
	static final String MISSED_CALL = "101";

	private Push() {
	}

	static void register(final Backend backend) {
		backend.on("/c2dm_registration_update", new Backend.Endpoint() {
			@Override
			public String answer(Map<String, String> form) throws Exception {
				String operation = form.get("operation");
				Account account = proven(backend, form);
				if (account == null) {
					return registration(401, operation, "Wrong user or hash");
				}
				if ("insert".equals(operation) && form.get("dtk") != null && !form.get("dtk").isEmpty()) {
					account.pushId = form.get("dtk");
				} else if ("remove".equals(operation)) {
					account.pushId = null;
				} else {
					return registration(400, operation, "Unknown operation or no registration id");
				}
				return registration(200, operation, "OK");
			}
		});
		backend.on("/mcr", new Backend.Endpoint() {
			@Override
			public String answer(Map<String, String> form) throws Exception {
				Account account = proven(backend, form);
				if (account == null) {
					return "{\"status\":401,\"message\":\"Wrong user or hash\"}";
				}
				StringBuilder calls = new StringBuilder();
				for (String[] call : account.missedCalls) {
					calls.append(calls.length() == 0 ? "" : ",").append("{\"callerid\":\"").append(call[0])
							.append("\",\"timestamp\":\"").append(call[1]).append("\"}");
				}
				// handed over: the next fetch brings only calls missed after this one
				account.missedCalls.clear();
				return "{\"mcdr\":[" + calls + "]}";
			}
		});
		backend.on("/sip_missed_call", new Backend.Endpoint() {
			@Override
			public String answer(Map<String, String> form) throws Exception {
				Account account = backend.accounts.find(form.get("username"));
				String caller = form.get("callerid");
				if (account == null || caller == null || !caller.matches("\\+?\\d+")) {
					return "401|INVALID USER OR CALLER";
				}
				account.missedCalls.add(new String[] { caller, String.valueOf(System.currentTimeMillis() / 1000) });
				if (account.pushId != null) {
					Backend.log("PUSH to " + account.pushId + ": messageType=" + MISSED_CALL);
				}
				return "200|RECORDED";
			}
		});
	}

	/**
	 * The backend's SIP side records a call from the caller to the account of the number that
	 * nobody answered, through the running backend (in this process or another).
	 */
	public static void missedCall(String number, String callerId) throws IOException {
		String answer = Backend.post("/sip_missed_call", "username", number, "callerid", callerId);
		if (!answer.startsWith("200")) {
			throw new IOException("the backend recorded no missed call: " + answer);
		}
	}

	/** The account of the form's username if its md5hash is made with the account's password, else null. */
	private static Account proven(Backend backend, Map<String, String> form) throws Exception {
		Account account = backend.accounts.find(form.get("username"));
		if (account == null || account.code == null) {
			return null;
		}
		String hash = md5(form.get("username") + ":" + SIP_SERVER + ":" + account.code);
		return hash.equals(form.get("md5hash")) ? account : null;
	}

	private static String md5(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		return String.format("%032x", new BigInteger(1, digest));
	}

	/** DTKRegistrationResponse's JSON. */
	private static String registration(int status, String operation, String message) {
		return "{\"status\":" + status + ",\"operation\":\"" + (operation == null ? "" : operation) + "\",\"message\":\""
				+ message + "\"}";
	}
}
