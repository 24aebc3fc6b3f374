package com.zaldatia.service.interfaces;

import com.zaldatia.data.beans.EncryptionSeedResponse;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

/**
 * Login service to generate encrypted seed and login to server.
 * 
 *
 */
public interface ILoginService {
	/**
	 * Declares HTTP protocol and I/O failures instead of returning them.
	 */
	public EncryptionSeedResponse getEncryptedSeed(String domain,
			String counrtyIso, String userName, String password,
			String mobileNumber) throws ClientProtocolException, IOException;

	/**
	 * Returns whether login succeeded.
	 */
	public boolean login(String domain, String counrtyIso);
}
