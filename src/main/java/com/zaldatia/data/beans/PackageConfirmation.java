/*
 * Reads a purchase confirmation from JSON. Both keys are optional, defaulting to "" and false, and
 * isInit is true only when "pld" holds a non-empty string.
 */
package com.zaldatia.data.beans;

import com.zaldatia.log.Logger;

import org.json.JSONObject;

public class PackageConfirmation {

	private boolean isInit;

	private String pld;
	private boolean renewable;

	public PackageConfirmation(JSONObject pkgJSon) {
		try {
			pld = pkgJSon.optString("pld", "");
			renewable = pkgJSon.optBoolean("isRenewable", false);
		} catch (Exception e) {
			Logger.e(e.getMessage(),e);
		}

		isInit = isInitProper();
	}

	private boolean isInitProper() {
		return !(pld == null || pld.length() <= 0);
	}

	public String getPld() {
		return pld;
	}

	public boolean isInit() {
		return isInit;
	}

	public boolean isRenewable() {
		return renewable;
	}
}
