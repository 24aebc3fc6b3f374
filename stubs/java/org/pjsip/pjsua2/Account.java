/*
 * Stand-in for the pjsua2 SWIG binding: Account, a SIP account of Endpoint. create() adds it and,
 * when it has a registrar, sends the REGISTER; setRegistration(false) unregisters it. The answers
 * come back on the stack thread: onRegStarted, then onRegState. This stand-in's registrar grants
 * the registration to an account that offers a digest credential (user name and password) and
 * answers 401 otherwise. An account with an active registration receives the INVITEs that
 * RemoteParty.invite sends.
 */
package org.pjsip.pjsua2;

public abstract class Account {
	AccountConfig config;
	Endpoint endpoint;
	/** True while the registrar holds a registration for this account. */
	boolean registered;
	boolean deleted;

	public void create(AccountConfig cfg) throws Exception {
		Endpoint ep = Endpoint.instance();
		if (ep == null) {
			throw new Exception("Account.create: the library was not created");
		}
		ep.addAccount(this, cfg);
		if (cfg.getRegConfig().registrarUri.length() > 0) {
			ep.sendRegister(this, true);
		}
	}

	public void setRegistration(boolean renew) throws Exception {
		if (endpoint == null || deleted) {
			throw new Exception("setRegistration: the account was not created or was deleted");
		}
		if (config.getRegConfig().registrarUri.length() == 0) {
			throw new Exception("setRegistration: the account has no registrar");
		}
		endpoint.sendRegister(this, renew);
	}

	/** Removes the account from the stack; callbacks still on their way are not delivered. */
	public void delete() {
		if (endpoint != null) {
			endpoint.removeAccount(this);
		}
	}

	public abstract void onRegState(OnRegStateParam prm);

	public abstract void onRegStarted(OnRegStartedParam prm);

	public abstract void onIncomingCall(OnIncomingCallParam prm);

	public abstract void onInstantMessage(OnInstantMessageParam prm);
}
