/*
 * Watches phone call state to detect the end of a call. An off-hook state arms a flag, and the
 * next idle state clears it and asks the ICallStateListener to unregister this listener.
 */
package com.zaldatia.listeners;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.zaldatia.log.Logger;

public class CallStateListener extends PhoneStateListener {

    /**
     * Only OFFHOOK sets this, so RINGING then IDLE (an unanswered call) never unregisters, while
     * RINGING, OFFHOOK, IDLE does.
     */
    boolean called = false;

    private ICallStateListener callStateListener;

    public CallStateListener(ICallStateListener callStateListener) {
        this.callStateListener = callStateListener;
        Logger.i("CallStateListener" + " -----constructor");

    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);

        if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
            called = true;
        }

        Logger.i("CallStateListener" + " -> (onCallStateChanged)" + "-------- state >>>>" + state);

        // unregister only when the phone is idle again after a call
        if (called && state == TelephonyManager.CALL_STATE_IDLE) {
            Logger.i("onCallStateChanged-------->>>>");
            called = false;
            callStateListener.unRegisterCallListener(this);
        }
    }
}
