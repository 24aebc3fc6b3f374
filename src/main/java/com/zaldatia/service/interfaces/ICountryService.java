package com.zaldatia.service.interfaces;

import java.io.IOException;
import java.net.ConnectException;

/**
 * Update country service fetches country and code from server.
 *
 */
public interface ICountryService {
	/**
	 * Returns the raw server response text. Network failures come back as the declared exceptions.
	 */
	public String updatCountryList(String userName, String password, String key,
			String type, String data) throws IllegalArgumentException,
			ConnectException, IOException;
}
