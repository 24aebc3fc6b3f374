/*
 * Stand-in for the pjsua2 SWIG binding: Endpoint, the native SIP and media stack. There is no
 * network and no audio. The stack keeps its accounts and calls (at most four at once, ids 0-3 as
 * pjsua gives them) and moves them through the registration and INVITE states their callers expect.
 * Every callback runs on the one stack thread, in order, after the call that caused it has
 * returned, as the native worker thread delivers them. The registrar and the far end of each call
 * are played here: the registrar answers REGISTER at once, a called party answers 100 Trying and
 * 180 Ringing at once, and RemoteParty does the rest (answer, busy, hang up, incoming INVITE).
 * Log lines go to the LogWriter of EpConfig.
 */
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class Endpoint {
	/**
	 * Four calls at most, whatever the application configures, unlike pjsua2, where
	 * UaConfig.maxCalls sets the limit and four is only its default. A fifth makeCall fails with
	 * "too many calls", and a fifth incoming INVITE is turned away.
	 */
	private static final int MAX_CALLS = 4;

	private static volatile Endpoint instance;

	private final AudDevManager audDevManager = new AudDevManager();
	private final LinkedBlockingQueue<Runnable> events = new LinkedBlockingQueue<Runnable>();
	private final HashMap<String, Short> codecPriorities = new HashMap<String, Short>();
	private final ArrayList<Account> accounts = new ArrayList<Account>();
	private final CallRecord[] calls = new CallRecord[MAX_CALLS];
	private EpConfig config;
	private int transports;
	private boolean started;
	/** Orders calls by their start, so RemoteParty acts on the latest one. */
	private long callSequence;

	static Endpoint instance() {
		return instance;
	}

	public void libCreate() throws Exception {
		synchronized (Endpoint.class) {
			if (instance != null) {
				throw new Exception("libCreate: the library was created already");
			}
			instance = this;
		}
	}

	public synchronized void libInit(EpConfig cfg) throws Exception {
		if (instance != this) {
			throw new Exception("libInit: libCreate was not called");
		}
		config = cfg;
	}

	public int transportCreate(pjsip_transport_type_e type, TransportConfig cfg) throws Exception {
		synchronized (this) {
			if (config == null) {
				throw new Exception("transportCreate: libInit was not called");
			}
			if (cfg.port < 0 || cfg.port > 65535) {
				throw new Exception("transportCreate: invalid port " + cfg.port);
			}
			// No socket is opened. Two transports on the same port are both accepted here, unlike
			// pjsua2, where transportCreate throws when the port cannot be bound. Port 0 is logged
			// as port 0 rather than replaced by a port the system picks.
			transports++;
		}
		log(3, type + " transport listening on port " + cfg.port);
		return transports - 1;
	}

	public void libStart() throws Exception {
		synchronized (this) {
			if (config == null) {
				throw new Exception("libStart: libInit was not called");
			}
			if (started) {
				return;
			}
			started = true;
		}
		Thread stackThread = new Thread("pjsua2 stack") {
			@Override
			public void run() {
				while (true) {
					Runnable event;
					try {
						event = events.take();
					} catch (InterruptedException e) {
						return;
					}
					try {
						event.run();
					} catch (Throwable t) {
						log(1, "Callback failed: " + t);
					}
				}
			}
		};
		stackThread.setDaemon(true);
		stackThread.start();
		log(3, "Stack started, User-Agent: " + config.getUaConfig().userAgent);
	}

	public synchronized void codecSetPriority(String codecId, short priority) throws Exception {
		if (priority < 0 || priority > 255) {
			throw new Exception("codecSetPriority: invalid priority " + priority + " for " + codecId);
		}
		// Any codec id is accepted and stored, even one no codec matches. pjsua2 throws for an id
		// that names no registered codec. The priorities kept here are never read when a call sets
		// up its audio.
		codecPriorities.put(codecId, priority);
		log(4, "Codec " + codecId + (priority == 0 ? " disabled" : " priority " + priority));
	}

	public AudDevManager audDevManager() {
		return audDevManager;
	}

	void log(int level, String msg) {
		LogConfig logConfig = config != null ? config.getLogConfig() : null;
		if (logConfig != null && logConfig.writer != null && level <= logConfig.level) {
			logConfig.writer.write(new LogEntry(msg));
		}
	}

	private void post(Runnable event) {
		events.add(event);
	}

	// ------------------------------------------------------------------------------------------
	// accounts and the registrar

	synchronized void addAccount(Account acc, AccountConfig cfg) throws Exception {
		if (!started) {
			throw new Exception("Account.create: the library was not started");
		}
		if (transports == 0) {
			throw new Exception("Account.create: there is no SIP transport");
		}
		if (acc.endpoint != null) {
			throw new Exception("Account.create: the account was created already");
		}
		if (host(cfg.idUri).length() == 0) {
			throw new Exception("Account.create: invalid URI " + cfg.idUri);
		}
		acc.config = cfg;
		acc.endpoint = this;
		accounts.add(acc);
		log(3, "Account added: " + cfg.idUri);
	}

	synchronized void removeAccount(Account acc) {
		acc.deleted = true;
		acc.registered = false;
		accounts.remove(acc);
		log(3, "Account deleted: " + acc.config.idUri);
	}

	void sendRegister(final Account acc, final boolean renew) {
		final AccountRegConfig reg = acc.config.getRegConfig();
		log(4, (renew ? "REGISTER " : "Unregistering (REGISTER, Expires: 0) ") + reg.registrarUri);
		post(new Runnable() {
			public void run() {
				if (isLive(acc)) {
					acc.onRegStarted(new OnRegStartedParam());
				}
			}
		});
		post(new Runnable() {
			public void run() {
				// The registrar asks for the digest and grants the registration to an account that
				// has a credential for it. An unregistration is always answered 200.
				pjsip_status_code code = !renew || hasCredential(acc.config)
						? pjsip_status_code.PJSIP_SC_OK : pjsip_status_code.PJSIP_SC_UNAUTHORIZED;
				synchronized (Endpoint.this) {
					if (acc.deleted) {
						return;
					}
					acc.registered = renew && code == pjsip_status_code.PJSIP_SC_OK;
					Endpoint.this.notifyAll();
				}
				log(3, "Registrar " + reg.registrarUri + ": " + code.swigValue() + " " + code.reason);
				acc.onRegState(new OnRegStateParam(code, renew ? reg.timeoutSec : 0));
			}
		});
	}

	private static boolean hasCredential(AccountConfig cfg) {
		String registrarHost = host(cfg.getRegConfig().registrarUri);
		for (AuthCredInfo cred : cfg.getSipConfig().getAuthCreds().creds) {
			// The realm is compared with the registrar URI's host. In pjsip, a credential matches
			// when its realm is "*" or equals the realm named in the server's WWW-Authenticate
			// challenge, whatever the host. For example, with registrar "sip:pbx.example:5060",
			// realm "pbx.example" passes here, while realm "asterisk" fails.
			if ("digest".equalsIgnoreCase(cred.scheme) && cred.username != null && cred.username.length() > 0
					&& cred.data != null && cred.data.length() > 0
					&& ("*".equals(cred.realm) || registrarHost.equalsIgnoreCase(cred.realm))) {
				return true;
			}
		}
		return false;
	}

	/** The host of a SIP URI: "sip:1234@host:6000" and "<sip:host>" give "host". */
	private static String host(String uri) {
		int start = uri.indexOf("sip:");
		if (start < 0) {
			return "";
		}
		start = Math.max(start + 4, uri.indexOf('@', start) + 1);
		int end = start;
		while (end < uri.length() && ":;>".indexOf(uri.charAt(end)) < 0) {
			end++;
		}
		return uri.substring(start, end);
	}

	private synchronized boolean isLive(Account acc) {
		return !acc.deleted;
	}

	// ------------------------------------------------------------------------------------------
	// calls

	/** The stack's side of a call. Its state changes only on the stack thread. */
	static final class CallRecord {
		final Endpoint endpoint;
		final int id;
		final pjsip_role_e role;
		final String remoteUri;
		final long sequence;
		volatile pjsip_inv_state state;
		pjsip_status_code lastStatusCode = pjsip_status_code.PJSIP_SC_NULL;
		String remoteContact = "";
		long connectTime;
		long endTime;
		AudioMedia media;
		pjsua_call_media_status mediaStatus;
		/** The application's object for this call; null until bound and after delete(). */
		Call call;

		CallRecord(Endpoint endpoint, int id, pjsip_role_e role, String remoteUri, pjsip_inv_state state) {
			this.endpoint = endpoint;
			this.id = id;
			this.role = role;
			this.remoteUri = remoteUri;
			this.state = state;
			this.sequence = ++endpoint.callSequence;
		}

		CallInfo info() {
			synchronized (endpoint) {
				CallMediaInfoVector mediaInfo = new CallMediaInfoVector();
				if (media != null) {
					mediaInfo.add(new CallMediaInfo(pjmedia_type.PJMEDIA_TYPE_AUDIO, mediaStatus));
				}
				long connected = connectTime == 0 ? 0
						: (endTime != 0 ? endTime : System.currentTimeMillis()) - connectTime;
				return new CallInfo(id, role, state, lastStatusCode, remoteUri, remoteContact,
						new TimeVal(connected), mediaInfo);
			}
		}
	}

	private int freeCallId() {
		for (int i = 0; i < MAX_CALLS; i++) {
			if (calls[i] == null) {
				return i;
			}
		}
		return -1;
	}

	synchronized void bindIncoming(Call call, int callId) {
		if (callId >= 0 && callId < MAX_CALLS && calls[callId] != null && calls[callId].call == null
				&& calls[callId].role == pjsip_role_e.PJSIP_ROLE_UAS) {
			calls[callId].call = call;
			call.record = calls[callId];
		}
	}

	int makeCall(Call call, Account acc, String dstUri, CallOpParam prm) throws Exception {
		final CallRecord rec;
		synchronized (this) {
			if (!started) {
				throw new Exception("makeCall: the library was not started");
			}
			if (acc == null || acc.endpoint != this || acc.deleted) {
				throw new Exception("makeCall: the account does not exist");
			}
			if (call.record != null) {
				throw new Exception("makeCall: the call was placed already");
			}
			if (!dstUri.startsWith("sip:") || host(dstUri).length() == 0) {
				throw new Exception("makeCall: invalid URI " + dstUri);
			}
			int id = freeCallId();
			if (id < 0) {
				throw new Exception("makeCall: too many calls");
			}
			rec = new CallRecord(this, id, pjsip_role_e.PJSIP_ROLE_UAC, "<" + dstUri + ">",
					pjsip_inv_state.PJSIP_INV_STATE_CALLING);
			rec.call = call;
			call.record = rec;
			calls[id] = rec;
			notifyAll();
		}
		log(3, "Call " + rec.id + ": INVITE " + dstUri + headerText(prm));
		post(new Runnable() {
			public void run() {
				deliverState(rec);
			}
		});
		post(new Runnable() {
			public void run() {
				if (rec.state == pjsip_inv_state.PJSIP_INV_STATE_CALLING) {
					respond(rec, pjsip_status_code.PJSIP_SC_TRYING, null);
				}
			}
		});
		post(new Runnable() {
			public void run() {
				if (rec.state == pjsip_inv_state.PJSIP_INV_STATE_CALLING) {
					respond(rec, pjsip_status_code.PJSIP_SC_RINGING, pjsip_inv_state.PJSIP_INV_STATE_EARLY);
				}
			}
		});
		return rec.id;
	}

	void answer(final CallRecord rec, CallOpParam prm) throws Exception {
		synchronized (this) {
			if (rec.role != pjsip_role_e.PJSIP_ROLE_UAS || (rec.state != pjsip_inv_state.PJSIP_INV_STATE_INCOMING
					&& rec.state != pjsip_inv_state.PJSIP_INV_STATE_EARLY)) {
				throw new Exception("answer: call " + rec.id + " is not an incoming call waiting for an answer");
			}
		}
		final pjsip_status_code code = prm.statusCode != null ? prm.statusCode : pjsip_status_code.PJSIP_SC_OK;
		log(3, "Call " + rec.id + ": " + code.swigValue() + " " + code.reason + " sent" + headerText(prm));
		post(new Runnable() {
			public void run() {
				if (rec.state != pjsip_inv_state.PJSIP_INV_STATE_INCOMING
						&& rec.state != pjsip_inv_state.PJSIP_INV_STATE_EARLY) {
					return;
				}
				if (code.swigValue() < 200) {
					setState(rec, pjsip_inv_state.PJSIP_INV_STATE_EARLY, code);
					deliverState(rec);
				} else if (code.swigValue() < 300) {
					setState(rec, pjsip_inv_state.PJSIP_INV_STATE_CONNECTING, code);
					deliverState(rec);
					startMedia(rec);
					// the caller's ACK
					confirm(rec);
				} else {
					disconnect(rec, code, false);
				}
			}
		});
	}

	void hangup(final CallRecord rec, final pjsip_status_code code) {
		post(new Runnable() {
			public void run() {
				if (rec.state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
					return;
				}
				if (rec.state == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING
						|| rec.state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
					log(3, "Call " + rec.id + ": BYE sent");
					disconnect(rec, null, false);
				} else if (rec.role == pjsip_role_e.PJSIP_ROLE_UAC) {
					log(3, "Call " + rec.id + ": CANCEL sent");
					disconnect(rec, pjsip_status_code.PJSIP_SC_REQUEST_TERMINATED, true);
				} else {
					pjsip_status_code reject = code != null ? code : pjsip_status_code.PJSIP_SC_DECLINE;
					log(3, "Call " + rec.id + ": " + reject.swigValue() + " " + reject.reason + " sent");
					disconnect(rec, reject, false);
				}
			}
		});
	}

	void setHold(final CallRecord rec, final boolean hold) throws Exception {
		synchronized (this) {
			if (rec.state != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED || rec.media == null) {
				throw new Exception("setHold: call " + rec.id + " has no audio stream");
			}
		}
		log(3, "Call " + rec.id + ": re-INVITE " + (hold ? "(hold)" : "(unhold)"));
		post(new Runnable() {
			public void run() {
				synchronized (Endpoint.this) {
					if (rec.media == null) {
						return;
					}
					rec.mediaStatus = hold ? pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD
							: pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE;
				}
				Call call = boundCall(rec);
				if (call != null) {
					call.onCallMediaState(new OnCallMediaStateParam());
				}
			}
		});
	}

	void dialDtmf(CallRecord rec, String digits) throws Exception {
		synchronized (this) {
			if (rec.state != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED || rec.media == null) {
				throw new Exception("dialDtmf: call " + rec.id + " has no audio stream");
			}
		}
		if (!digits.matches("[0-9*#A-Da-d]+")) {
			throw new Exception("dialDtmf: invalid digits " + digits);
		}
		// Only a log line comes of this. No RFC 2833 event or audio is sent, unlike pjsua2, where
		// the digits go out on the call's stream. An invalid digit still throws as in pjsua2.
		log(3, "Call " + rec.id + ": DTMF " + digits + " sent (RFC 2833)");
	}

	void unbind(Call call, CallRecord rec) {
		boolean going;
		synchronized (this) {
			if (rec.call == call) {
				rec.call = null;
			}
			call.record = null;
			going = rec.state != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;
		}
		if (going) {
			hangup(rec, null);
		}
	}

	private synchronized Call boundCall(CallRecord rec) {
		return rec.call;
	}

	private synchronized void setState(CallRecord rec, pjsip_inv_state state, pjsip_status_code code) {
		rec.state = state;
		if (code != null) {
			rec.lastStatusCode = code;
		}
		notifyAll();
	}

	private void deliverState(CallRecord rec) {
		Call call = boundCall(rec);
		if (call != null) {
			call.onCallState(new OnCallStateParam());
		}
	}

	/** A response to the call's INVITE arrives; a new state, if any, follows it. */
	private void respond(CallRecord rec, pjsip_status_code code, pjsip_inv_state newState) {
		synchronized (this) {
			rec.lastStatusCode = code;
		}
		Call call = boundCall(rec);
		if (call != null) {
			call.userData = code.swigValue();
			call.onCallTsxState(new OnCallTsxStateParam());
		}
		if (newState != null) {
			setState(rec, newState, code);
			deliverState(rec);
		}
	}

	private void startMedia(CallRecord rec) {
		synchronized (this) {
			rec.media = new AudioMedia();
			rec.mediaStatus = pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE;
		}
		Call call = boundCall(rec);
		if (call != null) {
			call.onCallMediaState(new OnCallMediaStateParam());
		}
	}

	private void confirm(CallRecord rec) {
		synchronized (this) {
			rec.connectTime = System.currentTimeMillis();
		}
		setState(rec, pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, null);
		deliverState(rec);
	}

	/**
	 * Ends the call: code is the final response (received when responseReceived, else sent), or null
	 * for a BYE. The call's id is free again once onCallState has seen DISCONNECTED.
	 */
	private void disconnect(CallRecord rec, pjsip_status_code code, boolean responseReceived) {
		if (responseReceived) {
			respond(rec, code, null);
		}
		AudioMedia media;
		synchronized (this) {
			media = rec.media;
			rec.media = null;
			rec.mediaStatus = null;
			rec.endTime = System.currentTimeMillis();
		}
		if (media != null) {
			media.destroyed = true;
			Call call = boundCall(rec);
			if (call != null) {
				call.onStreamDestroyed(new OnStreamDestroyedParam());
			}
		}
		setState(rec, pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, code);
		log(3, "Call " + rec.id + ": disconnected"
				+ (rec.lastStatusCode != pjsip_status_code.PJSIP_SC_NULL ? " (last status " + rec.lastStatusCode.swigValue() + ")" : ""));
		deliverState(rec);
		synchronized (this) {
			if (calls[rec.id] == rec) {
				calls[rec.id] = null;
			}
			if (rec.call != null) {
				rec.call.record = null;
				rec.call = null;
			}
		}
	}

	private static String headerText(CallOpParam prm) {
		StringBuilder text = new StringBuilder();
		for (SipHeader header : prm.getTxOption().getHeaders().headers) {
			text.append(", ").append(header.hName).append(": ").append(header.hValue);
		}
		return text.toString();
	}

	// ------------------------------------------------------------------------------------------
	// the far end, played for RemoteParty

	/**
	 * Waits up to timeoutMillis for a call and returns the latest one: an outgoing call that rings
	 * at the far end when ringing is true, otherwise any call not yet over. Null when none came.
	 */
	synchronized CallRecord awaitCall(boolean ringing, long timeoutMillis) {
		long deadline = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			CallRecord latest = null;
			for (CallRecord rec : calls) {
				if (rec == null || rec.state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
					continue;
				}
				if (ringing && (rec.role != pjsip_role_e.PJSIP_ROLE_UAC
						|| (rec.state != pjsip_inv_state.PJSIP_INV_STATE_CALLING
						&& rec.state != pjsip_inv_state.PJSIP_INV_STATE_EARLY))) {
					continue;
				}
				if (latest == null || rec.sequence > latest.sequence) {
					latest = rec;
				}
			}
			long left = deadline - System.currentTimeMillis();
			if (latest != null || left <= 0) {
				return latest;
			}
			try {
				wait(left);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			}
		}
	}

	/** The called party picks up: 200 OK, then the call is confirmed with audio. */
	void remoteAnswer(final CallRecord rec) {
		post(new Runnable() {
			public void run() {
				if (rec.state != pjsip_inv_state.PJSIP_INV_STATE_CALLING
						&& rec.state != pjsip_inv_state.PJSIP_INV_STATE_EARLY) {
					return;
				}
				synchronized (Endpoint.this) {
					rec.remoteContact = rec.remoteUri;
				}
				respond(rec, pjsip_status_code.PJSIP_SC_OK, pjsip_inv_state.PJSIP_INV_STATE_CONNECTING);
				startMedia(rec);
				confirm(rec);
			}
		});
	}

	/** The called party is busy: 486 Busy Here ends the call. */
	void remoteBusy(final CallRecord rec) {
		post(new Runnable() {
			public void run() {
				if (rec.state == pjsip_inv_state.PJSIP_INV_STATE_CALLING
						|| rec.state == pjsip_inv_state.PJSIP_INV_STATE_EARLY) {
					disconnect(rec, pjsip_status_code.PJSIP_SC_BUSY_HERE, true);
				}
			}
		});
	}

	/**
	 * The far end hangs up: a BYE once the call is answered; before that, the called party declines
	 * (603) or the caller cancels (the incoming INVITE ends with 487).
	 */
	void remoteHangUp(final CallRecord rec) {
		post(new Runnable() {
			public void run() {
				if (rec.state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
					return;
				}
				if (rec.state == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING
						|| rec.state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
					log(3, "Call " + rec.id + ": BYE received");
					disconnect(rec, null, false);
				} else if (rec.role == pjsip_role_e.PJSIP_ROLE_UAC) {
					disconnect(rec, pjsip_status_code.PJSIP_SC_DECLINE, true);
				} else {
					log(3, "Call " + rec.id + ": CANCEL received");
					disconnect(rec, pjsip_status_code.PJSIP_SC_REQUEST_TERMINATED, false);
				}
			}
		});
	}

	/**
	 * An INVITE from fromUri, with the given extra header lines, reaches the latest account holding
	 * a registration; waits up to timeoutMillis for one. Returns the new call's id, or -1 when no
	 * account is registered or no call id is free (the INVITE is then answered 486 by the stack).
	 */
	int remoteInvite(String fromUri, String[] headers, long timeoutMillis) {
		final Account acc;
		final CallRecord rec;
		final String message;
		synchronized (this) {
			long deadline = System.currentTimeMillis() + timeoutMillis;
			Account registered = registeredAccount();
			while (registered == null) {
				long left = deadline - System.currentTimeMillis();
				if (left <= 0) {
					return -1;
				}
				try {
					wait(left);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return -1;
				}
				registered = registeredAccount();
			}
			acc = registered;
			int id = freeCallId();
			if (id < 0) {
				log(3, "INVITE from " + fromUri + " answered 486 Busy Here: no free call");
				return -1;
			}
			String from = fromUri.indexOf('<') >= 0 ? fromUri : "<" + fromUri + ">";
			rec = new CallRecord(this, id, pjsip_role_e.PJSIP_ROLE_UAS, from, pjsip_inv_state.PJSIP_INV_STATE_INCOMING);
			// The Contact is taken from the first "<" of the From value. For "Bob <sip:bob@host>",
			// it gives "<sip:bob@host>". A bare "sip:bob@host" was wrapped just above, so "<" is
			// always present.
			rec.remoteContact = from.substring(from.indexOf('<'));
			calls[id] = rec;
			notifyAll();
			StringBuilder text = new StringBuilder();
			String host = host(acc.config.getRegConfig().registrarUri);
			text.append("INVITE ").append(acc.config.idUri).append(" SIP/2.0\r\n")
					.append("Via: SIP/2.0/UDP ").append(host).append(";branch=z9hG4bK").append(rec.sequence).append("\r\n")
					.append("From: ").append(from).append(";tag=").append(rec.sequence).append("\r\n")
					.append("To: <").append(acc.config.idUri).append(">\r\n")
					.append("Call-ID: ").append(rec.sequence).append('-').append(id).append('@').append(host).append("\r\n")
					.append("CSeq: 1 INVITE\r\n")
					.append("Contact: ").append(rec.remoteContact).append("\r\n");
			for (String header : headers) {
				text.append(header).append("\r\n");
			}
			text.append("Content-Length: 0\r\n\r\n");
			message = text.toString();
		}
		log(3, "Call " + rec.id + ": INVITE received from " + fromUri);
		post(new Runnable() {
			public void run() {
				if (!isLive(acc)) {
					disconnect(rec, pjsip_status_code.PJSIP_SC_REQUEST_TERMINATED, false);
					return;
				}
				acc.onIncomingCall(new OnIncomingCallParam(rec.id, new SipRxData(message)));
				deliverState(rec);
			}
		});
		return rec.id;
	}

	private Account registeredAccount() {
		for (int i = accounts.size() - 1; i >= 0; i--) {
			if (accounts.get(i).registered) {
				return accounts.get(i);
			}
		}
		return null;
	}
}
