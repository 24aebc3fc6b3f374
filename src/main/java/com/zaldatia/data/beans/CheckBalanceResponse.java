/*
 * Parses a balance reply JSON object into an amount, a currency symbol and a package duration.
 * Instances come only from parseFromString. It returns null for null or empty input, for a
 * statuscode other than 200, and for a JSON error such as a missing "balance", "currencysymbol" or
 * "packagelist" key.
 */
package com.zaldatia.data.beans;

import com.zaldatia.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckBalanceResponse {
	private double amount;
	private String currency;
	private long packageDuration;

	private CheckBalanceResponse() {
	}

	public static CheckBalanceResponse parseFromString(String str) {
		CheckBalanceResponse response = null;
		
		if (str != null && str.length() > 0) {
			try {
				JSONObject jo = new JSONObject(str);
				int statusCode = jo.getInt("statuscode");
				if (statusCode == 200) {
					response = new CheckBalanceResponse();
					response.amount = jo.getDouble("balance");
					response.currency = jo.getString("currencysymbol");
					response.packageDuration = 0; // initial default
					JSONArray arr = jo.getJSONArray("packagelist");
					long duration = 0;
					// take the first package longer than 60
					for (int i=0; i < arr.length(); i++) {
						duration = arr.getJSONObject(i).getLong("duration");
						if (duration > 60) {
							response.packageDuration = duration;
							break;
						}
					}
					
				}
			} catch (JSONException ex) {
				response = null;
				Logger.e(ex.getMessage(), ex);
			}
		}
		return response;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public long getPackageDuration() {
		return packageDuration;
	}

	public void setPackageDuration(long packageDuration) {
		this.packageDuration = packageDuration;
	}

}
