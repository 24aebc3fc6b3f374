/*
 * Stand-in for the pjsua2 SWIG binding: AuthCredInfoVector, the list of an account's credentials.
 */
package org.pjsip.pjsua2;

import java.util.ArrayList;

public class AuthCredInfoVector {
	final ArrayList<AuthCredInfo> creds = new ArrayList<AuthCredInfo>();

	public void add(AuthCredInfo cred) {
		creds.add(cred);
	}
}
