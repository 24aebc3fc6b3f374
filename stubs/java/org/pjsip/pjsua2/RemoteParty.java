/*
 * Part of the pjsua2 stand-in, not of the real binding: the one way for a run or a test to play the
 * other end of a call, as the network would. Each method waits up to timeoutMillis for the call (or
 * registration) it needs and returns whether it found one; the effect then reaches the application
 * through the stack thread like any network event.
 *   answer   the called party picks up the latest ringing outgoing call (200 OK).
 *   busy     the called party rejects it with 486 Busy Here.
 *   hangUp   the far end of the latest call hangs up (BYE; before an answer: 603 from a called
 *            party, CANCEL from a caller).
 *   invite   an INVITE from fromUri reaches the registered account, with extra header lines such
 *            as "ev: 1"; returns the new call's id or -1.
 */
package org.pjsip.pjsua2;

public final class RemoteParty {

	private RemoteParty() {
	}

	public static boolean answer(long timeoutMillis) {
		Endpoint ep = Endpoint.instance();
		Endpoint.CallRecord rec = ep != null ? ep.awaitCall(true, timeoutMillis) : null;
		if (rec != null) {
			ep.remoteAnswer(rec);
		}
		return rec != null;
	}

	public static boolean busy(long timeoutMillis) {
		Endpoint ep = Endpoint.instance();
		Endpoint.CallRecord rec = ep != null ? ep.awaitCall(true, timeoutMillis) : null;
		if (rec != null) {
			ep.remoteBusy(rec);
		}
		return rec != null;
	}

	public static boolean hangUp(long timeoutMillis) {
		Endpoint ep = Endpoint.instance();
		Endpoint.CallRecord rec = ep != null ? ep.awaitCall(false, timeoutMillis) : null;
		if (rec != null) {
			ep.remoteHangUp(rec);
		}
		return rec != null;
	}

	public static int invite(String fromUri, long timeoutMillis, String... headers) {
		Endpoint ep = Endpoint.instance();
		return ep != null ? ep.remoteInvite(fromUri, headers, timeoutMillis) : -1;
	}
}
