/*
 * Declares a boolean login check and getEncryptedSeed, which takes credentials, a dial code, a
 * changelog version and a url, and may throw Apache HttpClient protocol or I/O exceptions.
 */
package com.zaldatia.service;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

public interface ILoginService {
	
	boolean login(String username, String password);
	String getEncryptedSeed(String username, String password,
			String dialCode, String changelogVersion, String url)
			throws ClientProtocolException, IOException;

}
