/*
 * Declares ways to place a call to a number from a Context, one of which also passes DTMF digits.
 * It also declares sendDtmf, which takes two numbers and a password, returns a String and may
 * throw connection or I/O errors.
 */
package com.zaldatia.service;

import android.content.Context;

import java.io.IOException;
import java.net.ConnectException;

public interface IGsmCallService {
	
	void callViaLocalOperator(Context context, String number);
	void callViaZaldatiaGsm(Context context, String number); 
	/**
	 * Like callViaZaldatiaGsm, but also passes the given DTMF string.
	 */
	void callViaZaldatiaGsmWithDtfm(Context context, String number, String dtmf);
	String sendDtmf(String phoneNumber,String fromNumber, String password) throws IllegalArgumentException, ConnectException, IOException;

}
