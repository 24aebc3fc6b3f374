/*
 * Declares calls that fetch post text for a country and post to Twitter or Facebook. Each takes
 * credentials, returns a String and may throw connection or I/O errors.
 */
package com.zaldatia.service;

import java.io.IOException;
import java.net.ConnectException;

public interface ITwitterFacebookPostService {
	
	
	String getTextToPost(String username, String password, String country) throws IllegalArgumentException, ConnectException, IOException;
	String postTwitterText(String username, String password, String target, String text) throws IllegalArgumentException, ConnectException, IOException;
	String postFacebookText(String username, String password, String target, String id) throws IllegalArgumentException, ConnectException, IOException;

}
