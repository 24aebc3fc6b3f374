package com.zaldatia.utils;

/**
 * Base64 encoding of raw bytes, as PhoenixUtil uses it for the device id in the user agent.
 */
public class Base64 {

	/**
	 * Returns the standard Base64 text of the bytes, padded and without line breaks, since the
	 * result goes inside a single header-like string.
	 */
	public static String encodeBytes(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}
}
