/*
 * Declares credential-based lookups that each return a String and may throw
 * IllegalArgumentException, ConnectException or IOException.
 */
package com.zaldatia.service;

import java.io.IOException;
import java.net.ConnectException;

public interface IRateService {
	
	String getBalance(String username, String password, String country) throws IllegalArgumentException, ConnectException, IOException;
	String getSmsRate(String username, String password, String country) throws IllegalArgumentException, ConnectException, IOException;
	/**
	 * Unlike the other lookups, this one also takes fromUrl, toUrl, a destination, a currency, a
	 * duration and a url, all as Strings.
	 */
	String getCallRate(String username, String password, String fromUrl, String toUrl,
			String to, String currency, String duration, String url) throws IllegalArgumentException, ConnectException, IOException;
	String getRewardRate(String username, String password) throws IllegalArgumentException, ConnectException, IOException;

}
