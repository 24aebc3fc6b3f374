/*
 * Declares sending an SMS through the server with domain, country and credentials, returning the
 * reply as a String, plus IM chat sending and saving a message locally.
 */
package com.zaldatia.service.interfaces;

import android.content.Context;

import java.io.IOException;
import java.net.ConnectException;

/**
 * Deal with sms and IM services.
 * 
 *
 */
public interface IMessageService {
	public String sendSMS(String domain, String countryIso,
			String userName, String password, String mobile, String text,
			String dtfm, String tonetype) throws IllegalArgumentException, ConnectException, IOException;

	public String sendIMChat();
	
	public void saveMessage(Context ctx, String phoneNumber, String message, boolean isRead, boolean ourMessage);
}
