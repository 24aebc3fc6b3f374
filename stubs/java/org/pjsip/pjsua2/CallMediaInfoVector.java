/*
 * Stand-in for the pjsua2 SWIG binding: CallMediaInfoVector, the media streams of a call, indexed
 * as Call.getMedia(int) indexes them.
 */
package org.pjsip.pjsua2;

import java.util.ArrayList;

public class CallMediaInfoVector {
	private final ArrayList<CallMediaInfo> media = new ArrayList<CallMediaInfo>();

	void add(CallMediaInfo info) {
		media.add(info);
	}

	public long size() {
		return media.size();
	}

	public CallMediaInfo get(int i) {
		return media.get(i);
	}
}
