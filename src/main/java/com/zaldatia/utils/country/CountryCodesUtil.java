/*
 * Keeps one lazily created instance that, when constructed, parses the bundled JSON country-code
 * resource into a list of entries holding name, dialing code, MCC and ISO-2 code. `getCurrentCC`
 * resolves the device's dialing code first from the network operator's MCC, then from the SIM's
 * ISO country code, using the telephony manager from `SystemServicesUtil`. It returns an empty
 * string when neither finds a match.
 */
package com.zaldatia.utils.country;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zaldatia.data.beans.country.CountrySimple;
import com.zaldatia.utils.SystemServicesUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import resource.whitelabel.vender.AppVenderResource;

public class CountryCodesUtil {
	public static final String THIS_FILE = "CountryCodes";
	Context context;
	private ArrayList<CountrySimple> countries = new ArrayList<CountrySimple>();
	private static CountryCodesUtil countryCodesUtils = null;
	private int version = 0;

	private CountryCodesUtil(Context ctx) {
		this.context = ctx;
		loadCodes();
	}

	public static CountryCodesUtil getInstance(Context ctx) {
		// With no instance yet and a null context, this returns null.
		if (countryCodesUtils == null && ctx != null) {
			countryCodesUtils = new CountryCodesUtil(ctx);
		}
		return countryCodesUtils;
	}

	private void loadCodes() {
		try {
			InputStream iStream = context.getResources().openRawResource(
					AppVenderResource.raw.country_codes);

			BufferedReader br = new BufferedReader(new InputStreamReader(
					iStream));
			StringBuffer strBuf = new StringBuffer();
			String str = null;
			// Lines are joined without separators, which leaves valid JSON intact.
			while (null != (str = br.readLine())) {
				strBuf.append(str);
			}
			iStream.close();
			JSONObject jo = new JSONObject(strBuf.toString());

			CountrySimple country;
			// Any exception while reading or parsing is caught below; entries added before the
			// failure stay in the list, and the version stays 0 if it was never read.
			version = jo.getInt("Version");
			Log.i(THIS_FILE, "version : " + version);

			JSONArray ja = jo.getJSONArray("countriesArray");
			int len = ja.length();
			for (int i = 0; i < len; i++) {
				Object tempObj = ja.get(i);

				if (tempObj != null && tempObj instanceof JSONObject) {
					JSONObject tempJObj = (JSONObject) tempObj;
					country = new CountrySimple();
					country.name = tempJObj.getString("Name");
					country.cc = tempJObj.getInt("CC");
					country.mcc = tempJObj.getInt("MCC");
					country.twoCharISOCode = tempJObj.getString("ISO-2");
					// Invalid entries are dropped silently; for duplicates, as judged by
					// `CountrySimple` equality, the first occurrence is kept.
					if (country.isValid()) {
						if (!countries.contains(country)) {
							Log.i(THIS_FILE, "instering " + country.toString());
							countries.add(country);
						} else {
							Log.e(THIS_FILE, "Duplicate " + country.toString());
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Information about the country according to ISO 3166-ALPHA-2 countrycode
	 * from TelephonyManager.
	 */
	private int getCCByISOName() {

		String twoCharCountryNameISO;

		TelephonyManager tm = SystemServicesUtil.getInstance()
				.getTelephonyManager();

		if (tm != null) {

			twoCharCountryNameISO = tm.getSimCountryIso();
		} else {
			return 0;
		}

		if (twoCharCountryNameISO != null
				&& twoCharCountryNameISO.length() > 0) {

			for (int i = 0; i < countries.size(); i++) {

				// The comparison ignores case, so an ISO code reported as "gb" still matches a
				// list entry stored as "GB".
				if (countries.get(i).twoCharISOCode
						.equalsIgnoreCase(twoCharCountryNameISO)) {
					return countries.get(i).cc;
				}
			}

		}

		return 0;
	}

	/**
	 * Information about the country according to MCC(Mobile Country Code) from
	 * TelephonyManager.
	 */
	private int getCCByMCC() {
		String networkOperator = null;
		TelephonyManager tm = SystemServicesUtil.getInstance()
				.getTelephonyManager();
		if (tm != null) {
			networkOperator = tm.getNetworkOperator();
		}
		if (networkOperator != null && networkOperator.length() >= 3) {
			// The operator string starts with the three-digit MCC followed by the network code.
			// For example, "310260" yields MCC 310, and the first country in list order with that
			// MCC wins.
			String mcc = networkOperator.substring(0, 3);
			if (mcc != null && mcc.length() > 0) {
				int mccInt = Integer.parseInt(mcc);
				for (int i = 0; i < countries.size(); i++) {
					if (countries.get(i).mcc == mccInt)
						return countries.get(i).cc;
				}
			}
		}
		return 0;
	}

	public String getCurrentCC() {

		int countryCode = getCCByMCC();

		// Zero means no match, so the SIM ISO lookup runs only when the MCC lookup fails.
		if (countryCode <= 0)
			countryCode = getCCByISOName();

		// A dialing code of 44 becomes "44"; no match gives an empty string rather than "0".
		return countryCode > 0 ? (countryCode + "") : "";
	}
}
