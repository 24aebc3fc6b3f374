/*
 * Declares fetching the text to share for a user, and posting that text to Twitter or Facebook;
 * each returns the server reply as a String.
 */
package com.zaldatia.service.interfaces;

import java.io.IOException;
import java.net.ConnectException;

/**
 * Post content on Twitter / Facebook user's profile.
 *
 */
public interface ITwitterFacebookPostService {
	public String getTextToPost(String userName, String domain,
			String countryCode) throws IllegalArgumentException,
			ConnectException, IOException;

	public String postTwitterOrFacebookText(String userName, String domain,
			String countryCode, String textToPost)
			throws IllegalArgumentException, ConnectException, IOException;
}
