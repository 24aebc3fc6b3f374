/*
 * Stand-in for the pjsua2 SWIG binding: AuthCredInfo, one credential (scheme "digest", realm,
 * user name, data type, password). This stand-in's registrar takes plain passwords and hashes
 * alike, so the data type is not kept.
 */
package org.pjsip.pjsua2;

public class AuthCredInfo {
	final String scheme;
	final String realm;
	final String username;
	final String data;

	public AuthCredInfo(String scheme, String realm, String username, int dataType, String data) {
		this.scheme = scheme;
		this.realm = realm;
		this.username = username;
		this.data = data;
	}
}
