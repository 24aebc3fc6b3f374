/*
 * Declares local message bookkeeping through a Context alongside send calls that return Strings.
 * sendSMS takes credentials and a dial code and may fail with connection or I/O errors.
 */
package com.zaldatia.service;

import android.content.Context;

import java.io.IOException;
import java.net.ConnectException;

public interface IMessageService {
	
	int getUnreadMessageCount(Context context);

	void saveMessage(Context context, String number, String body,
			boolean isSent, boolean isRead);

	String sendIMChat();

	String sendSMS(String username, String password, String number,
			String msgText, String dialCode) throws IllegalArgumentException, ConnectException, IOException;

}
