package backend;

import java.io.File;
import java.util.Locale;
import java.util.Map;

/**
 * The packages on sale in the app's top-up screen (packages_list), each with its Market product id,
 * its price in the currency of the asking account and an icon the backend serves, and the
 * confirmation the app asks for before it has the Market sell one (package_confirmation): the
 * payload of a new order, naming the account and the package, which the app hands to the Market
 * with the purchase, so that the Market's record of the payment names the order. No record of a
 * payment reaches the backend here, so no account subscribes to a package. The balance with the
 * account's packages (check_balance_with_package) is Profile's.
 */
final class Packages {
	/** The icons of the packages, plain placeholders, served at /package_icons/ID.png. */
	static final File ICONS = new File("stubs/host/backend/package_icons");

	/** A package on sale: its Market product id, its name, its price in big units and whether it renews monthly. */
	static final class Offer {
		final String id;
		final String name;
		final double price;
		final boolean renewable;
		final String description;

		Offer(String id, String name, double price, boolean renewable, String description) {
			this.id = id;
			this.name = name;
			this.price = price;
			this.renewable = renewable;
			this.description = description;
		}
	}

	static final Offer[] ON_SALE = {
			new Offer("credit_5", "Credit 5", 5.00, false, "%s5.00 of credit for calls and SMS"),
			new Offer("credit_10", "Credit 10", 10.00, false, "%s10.00 of credit for calls and SMS"),
			new Offer("minutes_100", "100 minutes a month", 4.99, true, "100 minutes to any phone each month, renewed until you stop it"), };

	private final Accounts accounts;
	private int orders;

	private Packages(Accounts accounts) {
		this.accounts = accounts;
	}

	static void register(Backend backend, Accounts accounts) {
		final Packages packages = new Packages(accounts);
		backend.on("/packages_list", new Backend.Endpoint() {
			@Override
			public String answer(Map<String, String> form) {
				return packages.list(form.get("username"), form.get("password"));
			}
		});
		backend.on("/package_confirmation", new Backend.Endpoint() {
			@Override
			public String answer(Map<String, String> form) {
				return packages.confirm(form.get("username"), form.get("password"), form.get("pkg"));
			}
		});
		for (Offer offer : ON_SALE) {
			backend.serve(iconPath(offer), new File(ICONS, offer.id + ".png"));
		}
	}

	static String iconPath(Offer offer) {
		return "/package_icons/" + offer.id + ".png";
	}

	/**
	 * The JSON array the app's Package reads: the packages on sale priced in the account's
	 * currency. A wrong number or password gets an empty list.
	 */
	private String list(String number, String password) {
		Account account = accounts.authenticated(number, password);
		if (account == null) {
			return "[]";
		}
		String[] currency = Accounts.currency(account.country);
		StringBuilder json = new StringBuilder("[");
		for (Offer offer : ON_SALE) {
			if (json.length() > 1) {
				json.append(',');
			}
			json.append("{\"itunesId\":\"").append(offer.id)
					.append("\",\"packageName\":\"").append(offer.name)
					.append("\",\"description\":\"").append(String.format(Locale.ROOT, offer.description, currency[0]))
					.append("\",\"price\":").append(String.format(Locale.ROOT, "%.2f", offer.price))
					.append(",\"currencySymbol\":\"").append(currency[0])
					.append("\",\"currencyShortName\":\"").append(currency[2])
					.append("\",\"iconURL\":\"").append(iconPath(offer))
					.append("\",\"taxable\":\"N\",\"subscribed\":\"N\",\"isRenewable\":\"").append(offer.renewable ? "Y" : "N")
					.append("\",\"expiry\":\"\"}");
		}
		return json.append(']').toString();
	}

	/**
	 * PackageConfirmation's JSON: the payload of a new order of the account for the package, and
	 * whether the package renews. An unknown package gets no payload (404), a wrong number or
	 * password the invalid-user status.
	 */
	private String confirm(String number, String password, String id) {
		Account account = accounts.authenticated(number, password);
		if (account == null) {
			return "{\"statuscode\":" + Accounts.INVALID_USER + "}";
		}
		for (Offer offer : ON_SALE) {
			if (offer.id.equals(id)) {
				String payload = "order-" + (++orders) + "-" + account.number + "-" + offer.id;
				return "{\"statuscode\":" + Accounts.OK + ",\"pld\":\"" + payload + "\",\"isRenewable\":" + offer.renewable + "}";
			}
		}
		return "{\"statuscode\":404}";
	}
}
