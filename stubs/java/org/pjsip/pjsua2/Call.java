/*
 * Stand-in for the pjsua2 SWIG binding: Call, one call of an Account. makeCall places it, answer,
 * hangup, setHold and dialDtmf act on it; each change reaches the callbacks on the stack thread in
 * the order a SIP network gives them (onCallTsxState for each response received, onCallState for
 * each INVITE state, onCallMediaState when the audio stream comes up or changes, onStreamDestroyed
 * when it goes). The far end is played by RemoteParty. As the callers read it, the user data of a
 * call is the status code of the last response its INVITE received.
 */
package org.pjsip.pjsua2;

public abstract class Call {
	/** The stack's record of this call; null before makeCall and once the call is over or deleted. */
	volatile Endpoint.CallRecord record;
	private final Account account;
	private int id;
	long userData;

	/**
	 * Wraps the stack's call callId when one is waiting for its object (an incoming call just
	 * offered to Account.onIncomingCall); otherwise the call is new and gets its id from makeCall.
	 */
	public Call(Account account, int callId) {
		this.account = account;
		this.id = callId;
		Endpoint ep = Endpoint.instance();
		if (ep != null) {
			ep.bindIncoming(this, callId);
		}
	}

	public void makeCall(String dstUri, CallOpParam prm) throws Exception {
		Endpoint ep = Endpoint.instance();
		if (ep == null) {
			throw new Exception("makeCall: the library was not created");
		}
		id = ep.makeCall(this, account, dstUri, prm);
	}

	public CallInfo getInfo() throws Exception {
		Endpoint.CallRecord rec = record;
		if (rec == null) {
			throw new Exception("getInfo: call " + id + " is not active");
		}
		return rec.info();
	}

	public long getUserData() {
		return userData;
	}

	/** The stream at index idx (0: the audio stream), or null when there is none. */
	public Media getMedia(int idx) {
		Endpoint.CallRecord rec = record;
		return rec != null && idx == 0 ? rec.media : null;
	}

	public void answer(CallOpParam prm) throws Exception {
		Endpoint.CallRecord rec = activeRecord("answer");
		rec.endpoint.answer(rec, prm);
	}

	public void hangup(CallOpParam prm) throws Exception {
		Endpoint.CallRecord rec = activeRecord("hangup");
		rec.endpoint.hangup(rec, prm.statusCode);
	}

	public void setHold(CallOpParam prm) throws Exception {
		Endpoint.CallRecord rec = activeRecord("setHold");
		rec.endpoint.setHold(rec, (prm.options & pjsua_call_flag.PJSUA_CALL_UNHOLD.swigValue()) == 0);
	}

	public void dialDtmf(String digits) throws Exception {
		Endpoint.CallRecord rec = activeRecord("dialDtmf");
		rec.endpoint.dialDtmf(rec, digits);
	}

	public int getId() {
		return record != null ? record.id : id;
	}

	public boolean isActive() {
		Endpoint.CallRecord rec = record;
		return rec != null && rec.state != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;
	}

	/** Drops the call object; a call still going is hung up first, as the native destructor does. */
	public void delete() {
		Endpoint.CallRecord rec = record;
		if (rec != null) {
			rec.endpoint.unbind(this, rec);
		}
	}

	private Endpoint.CallRecord activeRecord(String operation) throws Exception {
		Endpoint.CallRecord rec = record;
		if (rec == null || rec.state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
			throw new Exception(operation + ": call " + id + " is not active");
		}
		return rec;
	}

	public abstract void onCallState(OnCallStateParam prm);

	public abstract void onCallMediaState(OnCallMediaStateParam prm);

	/** Called for each response the call's INVITE receives; the binding logs it. */
	public void onCallTsxState(OnCallTsxStateParam prm) {
		Endpoint ep = Endpoint.instance();
		if (ep != null) {
			ep.log(4, "Call " + id + ": response " + userData + " received");
		}
	}

	/** Called when the call's audio stream is torn down; the binding logs it. */
	public void onStreamDestroyed(OnStreamDestroyedParam prm) {
		Endpoint ep = Endpoint.instance();
		if (ep != null) {
			ep.log(4, "Call " + id + ": audio stream destroyed");
		}
	}
}
