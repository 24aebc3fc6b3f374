/*
 * Declares one call that takes a username and password, returns a String and may fail with
 * connection or I/O errors.
 */
package com.zaldatia.service;

import java.io.IOException;
import java.net.ConnectException;

public interface ICountryService {

	String updatCountryList(String username, String password) throws IllegalArgumentException, ConnectException, IOException;

}
