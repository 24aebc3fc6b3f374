package com.zaldatia.service.interfaces;

import android.content.Context;

import java.io.IOException;
import java.net.ConnectException;

/**
 * Send DTMF and call via GSM services for Big Button in case of 
 * a. Calling on zaldatia number
 * b. Connecting call on default GSM call screen via Local operator.
 *
 */
public interface IGsmCallService {
	/**
	 * Returns the server's response text and throws on connection or I/O failure.
	 */
	public String sendDtmf(String userName, String password,
			String phoneNumber, String dtmf) throws IllegalArgumentException, ConnectException, IOException;	
	/**
	 * Hands the call to the device's own operator rather than the Zaldatia route.
	 */
	public void callViaLocalOperator(Context context, String number);	
	public void callViaZaldatiaGsm(Context context, String number);	
	public void callViaZaldatiaGsmWithDtfm(Context context, String number, String dtfm);

}
