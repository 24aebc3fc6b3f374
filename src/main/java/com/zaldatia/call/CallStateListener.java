/*
 * Watches phone call states and, once a call that went off-hook returns to idle, asks its owner to
 * unregister this listener.
 */
package com.zaldatia.call;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zaldatia.ICallStateListener;

public class CallStateListener extends PhoneStateListener {

	/**
	 * Set on OFFHOOK and cleared on the following IDLE, so an IDLE report with no earlier OFFHOOK
	 * never triggers unregistering.
	 */
	boolean called = false;
	private ICallStateListener callStateListener;
	
	
	public CallStateListener(ICallStateListener callStateListener) {
		super();
		this.callStateListener = callStateListener;
		Log.i("CallStateListener -----", "constructor");
	}

	public void onCallStateChanged(int state, String incomingNumber) {
		super.onCallStateChanged(state, incomingNumber);
		
		if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
			called = true;
		}
		// OFFHOOK then IDLE fires this once; RINGING then IDLE, with no answer, does not.
		if (called && state == TelephonyManager.CALL_STATE_IDLE) {
			Log.i("onCallStateChanged--------", ">>>>");
			called = false;
			callStateListener.unRegisterCallListener(this);
		}
	}
}
