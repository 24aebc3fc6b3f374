/*
 * Contract for starting call tracking toward a number, then stopping the phone-state listener and
 * the call-log observer separately.
 */
package com.zaldatia.listeners;

import android.database.ContentObserver;
import android.telephony.PhoneStateListener;

public interface ICallStateListener {

    void registerCallListener(String CallTo);
    void unRegisterCallListener(PhoneStateListener mPhoneListener);
    void unregisterLogContentObserver(ContentObserver logContentObserver);
}
