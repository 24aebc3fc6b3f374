/*
 * Receives pjsua2 account callbacks for registration, incoming calls and instant messages, and
 * forwards them to the VSipManager singleton and its state listener. Registration results and the
 * incoming-call audio setup run on VSipManager's executor rather than inside the callback itself.
 */
package com.zaldatia.utils;

import com.zaldatia.log.StackLogger;
import com.zaldatia.sip.VSipCall;
import com.zaldatia.sip.VSipManager;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.MediaFormatAudio;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnInstantMessageParam;
import org.pjsip.pjsua2.OnRegStartedParam;
import org.pjsip.pjsua2.OnRegStateParam;
import org.pjsip.pjsua2.pjmedia_type;

/*
 * Handle the registration state.
 */
public class SipAccountState extends Account {
	AccountConfig acc_cfg;

	@Override
	public void create(AccountConfig cfg) throws Exception {
		super.create(cfg);
		// Saved only after super.create succeeds; if it throws, the field keeps its previous
		// value.
		acc_cfg = cfg;
	}

	@Override
	public void onRegState(OnRegStateParam prm) {
		String msg_str = "";
		// Integer division groups the status by class: 200 gives 2 (success), while 401 or 503
		// give 4 or 5 (failure).
		final int sipcode = prm.getCode().swigValue();
		// An expiration of 0 marks the result as belonging to an unregistration rather than a
		// registration.
		if (prm.getExpiration() == 0) {
			msg_str += "SIP Unregisteration";
		} else {
			msg_str += "Registration";
		}

		if (sipcode / 100 == 2) {
			msg_str += " successful";
		} else {
			msg_str += " failed: " + prm.getReason();
		}
		// Code and expiry are copied into final locals so the executor task reads plain ints
		// instead of prm.
		final int expiry = prm.getExpiration();
		
		VSipManager.getInstance().getExecutor().execute(new Runnable() {
			public void run() {
				if (expiry != 0)
				{
					if (sipcode / 100 == 2) {
						StackLogger.d("Registeration Done");
						VSipManager.getInstance().getVSipManagerStateListner()
								.onRegistrationDone();
					} else {
						StackLogger.d("Registeration Failed");
						VSipManager.getInstance().getVSipManagerStateListner()
								.onRegistrationFailed();
						// A failed registration is followed by an unregister request after the
						// listener has been told.
						VSipManager.getInstance().unRegisterSip();
					}
				}
				else
				{
					if (sipcode / 100 == 2){
						StackLogger.d("UnRegisteration Done");
						VSipManager.getInstance().getVSipManagerStateListner()
						.onUnregistered();
					}
					
					else
						StackLogger.d("UnRegisteration Failed");
				}
			}
		});
		
		StackLogger.i(msg_str);
	}

	@Override
	public void onRegStarted(OnRegStartedParam prm) {
		VSipManager.getInstance().getVSipManagerStateListner()
				.onRegistering();
	}

	@Override
	public void onIncomingCall(OnIncomingCallParam prm) {
		StackLogger.d("======== Incoming call ======== ");
		// Ringing starts before the listener sees the call; the message check below runs later on
		// the executor.
		VSipManager.getInstance().startRing();

		VSipManager.getInstance().getVSipManagerStateListner()
				.onIncomingCall(
						new VSipCall(this, prm.getCallId(), VSipCall.CallType.Incoming));

		// check in the raw SIP message whether the caller supports EVQM
		final String sipPkt = prm.getRdata().getWholeMsg();
		VSipManager.getInstance().getExecutor().execute(new Runnable() {
			public void run() {
				MediaFormatAudio medfmtaud = new MediaFormatAudio();
				medfmtaud.setId(0);
				medfmtaud.setType(pjmedia_type.PJMEDIA_TYPE_AUDIO);
				// Any occurrence of "ev:" in the raw message sets the channel count to 1,
				// otherwise 0, and that format is then passed to the audio device manager.
				if (sipPkt.indexOf("ev:") != -1) {
					medfmtaud.setChannelCount((long) 1);
					StackLogger.i("EVQM is supported by Caller");
				}
				else {
					medfmtaud.setChannelCount((long) 0);
					StackLogger.i("EVQM is Not supported by Caller");
				}

				try {

					VSipManager
							.getInstance()
							.ep.audDevManager()
							.setExtFormat(medfmtaud, true);
					
				} catch (Exception e) {
					// Failures are only printed; the call goes on without the format change.
					e.printStackTrace();
				}
			}
		});

	}

	@Override
	public void onInstantMessage(OnInstantMessageParam prm) {
		StackLogger.v("======== Incoming pager ======== ");
		StackLogger.v("From \t\t: " + prm.getFromUri());
		StackLogger.v("To\t\t\t: " + prm.getToUri());
		StackLogger.v("Contact\t\t: " + prm.getContactUri());
		StackLogger.v("Mimetype\t: " + prm.getContentType());
		StackLogger.v("Body\t\t: " + prm.getMsgBody());
	}
}
