/*
 * Stand-in for the pjsua2 SWIG binding: SipHeaderVector, the extra headers of a SipTxOption.
 */
package org.pjsip.pjsua2;

import java.util.ArrayList;

public class SipHeaderVector {
	final ArrayList<SipHeader> headers = new ArrayList<SipHeader>();

	public void add(SipHeader header) {
		headers.add(header);
	}
}
