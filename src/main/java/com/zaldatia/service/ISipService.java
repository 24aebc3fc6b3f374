/*
 * Declares what SIP components need from the hosting service: Android context access, preferences,
 * the SIP profile, sound and audio-level control, broadcasts, notifications and an executor.
 * SipRunnable wraps a task so that any Exception thrown by doRun is logged rather than escaping
 * run().
 */
package com.zaldatia.service;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;

import com.zaldatia.Zaldatia;
import com.zaldatia.log.Logger;
import com.zaldatia.pjsip.UAStateReceiver;
import com.zaldatia.sip.api.SipProfile;
import com.zaldatia.utils.PreferencesWrapper;

public interface ISipService {
	
	
    abstract class SipRunnable implements Runnable {
        public void run() {
			// Catching Exception keeps a failing doRun from propagating out of run(). Errors are
			// not caught and still propagate.
			try {
				doRun();
			} catch (Exception e) {
			    Logger.e(e.getMessage(), e);
			}
		}

        protected abstract void doRun() throws SipService.SameThreadException;
        
	};
	
	public ContentResolver getContentResolver();
	public Context getApplicationContext();
	public PreferencesWrapper getPrefsWrapper();
	public Zaldatia getZaldatia();
	public String getPackageName();
	public void setNoSnd();
	public String getString(int msgId);
	public void setSnd();
	public SipProfile getSipProfile();
	public int getGSMCallState();
	public void confAdjustRxLevel(float level);
	public void confAdjustTxLevel(float level);
	public UAStateReceiver getUAStateReceiver();
	public void sendBroadcast(Intent intent);
	public Object getSystemService(String callService);
	public void updateRegistrationsState();
	public SipNotifications getNotificationManager();
	public void sendBroadcast(Intent intent, Object object);
	public SipService.SipServiceExecutor getExecutor();

}
