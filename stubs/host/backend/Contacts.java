package backend;

import java.util.Map;

/**
 * The backend's contacts (contact_post): the app uploads its user's phone book, "#n1~#n2~..."; the
 * backend keeps it as the account's contacts, which the presence gateway follows for the user, and
 * answers which of the numbers belong to accounts, in the XML the app reads (the first code and
 * the first response, a comma-separated list of those numbers as they were sent, without a
 * leading "+").
 */
final class Contacts {

	private Contacts() {
	}

	static void register(final Backend backend) {
		backend.on("/contact_post", new Backend.Endpoint() {
			@Override
			public String answer(Map<String, String> form) throws Exception {
				Account account = backend.accounts.authenticated(form.get("username"), form.get("password"));
				if (account == null) {
					return xml(Accounts.INVALID_USER, "");
				}
				StringBuilder users = new StringBuilder();
				account.contacts.clear();
				for (String posted : form.get("usercontacts").split("~")) {
					String number = posted.startsWith("#") ? posted.substring(1) : posted;
					if (number.isEmpty()) {
						continue;
					}
					String digits = Rates.international(account, number);
					account.contacts.add(digits);
					if (backend.accounts.find(digits) != null) {
						users.append(users.length() > 0 ? "," : "").append(number.startsWith("+") ? number.substring(1) : number);
					}
				}
				if (backend.gateway != null) {
					backend.gateway.contactsChanged(account);
				}
				return xml(Accounts.OK, users.toString());
			}
		});
	}

	private static String xml(String code, String response) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><contacts><code>" + code + "</code><response>" + response
				+ "</response></contacts>";
	}
}
