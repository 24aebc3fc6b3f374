/*
 * Parses a registration reply JSON into status, operation and message, read in that order.
 * Failures are not reported to the caller: any exception is printed and swallowed. If "operation"
 * is missing, statusCode is set but operation and message stay null. For empty input statusCode
 * stays 0. No flag records whether parsing succeeded.
 */
package com.zaldatia.data.beans;

import android.util.Log;

import org.json.JSONObject;

public class DTKRegistrationResponse {
	public static final String THIS_FILE = "DTKRegistrationResponse";

	private int statusCode;
	private String operation;
	private String message;

	public DTKRegistrationResponse(String webResponse) {
		try {
			if (webResponse != null && webResponse.length() > 0) {
				JSONObject jObject = new JSONObject(webResponse);
				setStatusCode(jObject.getInt("status"));
				setOperation(jObject.getString("operation"));
				setMessage(jObject.getString("message"));

			} else {
				Log.e(THIS_FILE, "invalid webResponse response");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getOperation() {
		return operation;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
