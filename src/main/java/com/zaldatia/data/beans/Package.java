/*
 * Builds one purchasable package from a JSON object and records whether it is usable. Each field
 * is read in its own try block, so a missing or malformed key leaves only that field at its
 * default and parsing goes on. When the reads finish, isInitProper sets isInit. The getters then
 * shield callers from the gaps: null strings come back as "" and a negative price comes back as 0.
 */
package com.zaldatia.data.beans;

import com.zaldatia.utils.PhoenixUtil;

import java.net.URL;

import org.json.JSONObject;

public class Package {
	/**
	 * True only when isInitProper passed after construction, or after initWithDummyPackage ran.
	 */
	private boolean isInit;

	private double price;
	private String itunesId;
	private String packageName;
	private String description;
	private String currencySymbol;
	private String currencyShortName;
	private URL iconURL;
	private boolean isTaxable;
	private boolean isSubscribed;
	private boolean isRenewable;
	private String expiryDate;

	/**
	 * domain supplies the host part of the icon URL.
	 */
	public Package(JSONObject pkgJSon, String domain) {
		try {
			price = pkgJSon.getDouble("price");
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			itunesId = pkgJSon.getString("itunesId");
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			packageName = pkgJSon.getString("packageName");
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			description = pkgJSon.getString("description");
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			currencySymbol = pkgJSon.getString("currencySymbol");
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			currencyShortName = pkgJSon.getString("currencyShortName");
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			iconURL = new URL("http://" + domain + pkgJSon.getString("iconURL"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// The three flags arrive as strings and are converted through
			// PhoenixUtil.getBooleanFromString; a missing key leaves the flag false.
			isTaxable = PhoenixUtil.getBooleanFromString(pkgJSon
					.getString("taxable"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			isSubscribed = PhoenixUtil.getBooleanFromString(pkgJSon
					.getString("subscribed"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			isRenewable = PhoenixUtil.getBooleanFromString(pkgJSon
					.getString("isRenewable"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The expiry is optional and defaults to "" instead of null; it plays no part in the
		// validity check.
		expiryDate = pkgJSon.optString("expiry", "");

		isInit = isInitProper();
	}

	/**
	 * A package is valid when the price is at least -1, the five strings are non-null and
	 * non-empty, and iconURL is set. A missing price stays 0.0 and passes; -0.5 passes, -2 fails.
	 * The boolean flags are not checked.
	 */
	private boolean isInitProper() {
		return !(price < -1d || packageName == null
				|| packageName.length() <= 0 || currencySymbol == null
				|| currencySymbol.length() <= 0 || description == null
				|| description.length() <= 0 || itunesId == null
				|| itunesId.length() <= 0 || currencyShortName == null
				|| currencyShortName.length() <= 0 || iconURL == null);
	}

	@SuppressWarnings("unused")
	private void initWithDummyPackage() {
		try {
			price = 1d;
			isRenewable = true;
			packageName = "Package";
			currencySymbol = "*";
			isTaxable = false;
			description = "Summary of the package";
			itunesId = "PackageID";
			isSubscribed = true;
			currencyShortName = "dummy currency";
			iconURL = new URL("http://www.google.com.pk");
			isInit = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public double getPrice() {
		// Clamps negatives, so a price of -1, which still passes validation, reads as 0.
		return price < 0d ? 0d : price;
	}

	public boolean isRenewable() {
		return isRenewable;
	}

	public String getPackageName() {
		return packageName == null ? "" : packageName;
	}

	public String getCurrencySymbol() {
		return currencySymbol == null ? "" : currencySymbol;
	}

	public boolean getTaxable() {
		return isTaxable;
	}

	public String getDescription() {
		return description == null ? "" : description;
	}

	public String getItunesId() {
		return itunesId == null ? "" : itunesId;
	}

	public boolean isSubscribed() {
		return isSubscribed;
	}

	public String getCurrencyShortName() {
		return currencyShortName == null ? "" : currencyShortName;
	}

	public URL getIconURL() {
		return iconURL;
	}

	public boolean isInit() {
		return isInit;
	}

	public String getExpiryDate() {
		return expiryDate;
	}
}
