/*
 * Contract for registering and removing call-state listeners; CallStateListener calls back to
 * remove itself.
 */
package com.zaldatia;

import android.telephony.PhoneStateListener;

public interface ICallStateListener {

	public void registerCallListener(String number);
	public void unRegisterCallListener(PhoneStateListener listener);
}
