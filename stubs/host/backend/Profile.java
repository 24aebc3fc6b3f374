package backend;

import java.util.Locale;
import java.util.Map;

/**
 * The account as its owner sees it in the app: its balance and packages (check_balance, and
 * check_balance_with_package on the top-up screen), the owner's name and e-mail (get_user_info,
 * update_user_info), and whether the app should ask the owner to rate it
 * (should_rate_app_on_market), which the backend decides from the account's use.
 */
final class Profile {
	/** The app asks for a rating once the account is a week old or its overview has been opened this often. */
	static final long RATE_AFTER_MILLIS = 7L * 24 * 60 * 60 * 1000;
	static final int RATE_AFTER_VISITS = 3;

	private final Accounts accounts;

	private Profile(Accounts accounts) {
		this.accounts = accounts;
	}

	static void register(Backend backend, Accounts accounts) {
		final Profile profile = new Profile(accounts);
		Backend.Endpoint balance = new Backend.Endpoint() {
			@Override
			public String answer(Map<String, String> form) {
				return profile.balance(form.get("username"), form.get("password"));
			}
		};
		backend.on("/check_balance", balance);
		// the top-up screen's balance (AddCreditScreen) is the same overview
		backend.on("/check_balance_with_package", balance);
		backend.on("/get_user_info", new Backend.Endpoint() {
			@Override
			public String answer(Map<String, String> form) {
				Account account = profile.accounts.authenticated(form.get("phone"), form.get("password"));
				if (account == null) {
					return Accounts.INVALID_USER + "|INVALID USER";
				}
				return Accounts.OK + "|" + account.firstName + "|" + account.lastName + "|" + account.email;
			}
		});
		backend.on("/update_user_info", new Backend.Endpoint() {
			@Override
			public String answer(Map<String, String> form) {
				Account account = profile.accounts.authenticated(form.get("phone"), form.get("password"));
				if (account == null) {
					return Accounts.INVALID_USER + "|INVALID USER";
				}
				account.firstName = form.get("firstname");
				account.lastName = form.get("lastname");
				account.email = form.get("email");
				return Accounts.OK + "|SAVED";
			}
		});
		backend.on("/should_rate_app_on_market", new Backend.Endpoint() {
			@Override
			public String answer(Map<String, String> form) {
				Account account = profile.accounts.find(form.get("phonenumber"));
				boolean rate = account != null && (System.currentTimeMillis() - account.created >= RATE_AFTER_MILLIS
						|| account.visits >= RATE_AFTER_VISITS);
				return "{\"rateapp\":\"" + (rate ? "YES" : "NO") + "\"}";
			}
		});
	}

	/**
	 * CheckBalanceResponse's JSON: the balance in the currency of the account's country and its
	 * packages, each with its duration in seconds; the sign-up's free minutes are one while they
	 * last. A wrong number or password gets the invalid-user status alone.
	 */
	private String balance(String number, String password) {
		Account account = accounts.authenticated(number, password);
		if (account == null) {
			return "{\"statuscode\":" + Accounts.INVALID_USER + "}";
		}
		account.visits++;
		String packages = account.freeMinutes > 0 ? "{\"duration\":" + account.freeMinutes * 60 + "}" : "";
		return "{\"statuscode\":" + Accounts.OK + ",\"balance\":" + String.format(Locale.ROOT, "%.2f", account.balance)
				+ ",\"currencysymbol\":\"" + Accounts.currency(account.country)[0] + "\",\"packagelist\":[" + packages + "]}";
	}
}
