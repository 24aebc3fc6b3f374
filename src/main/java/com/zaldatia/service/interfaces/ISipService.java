/*
 * Exposes to SIP code the Context-style calls it needs, such as strings, package name, content
 * resolver, broadcasts and system services. It also gives access to Zaldatia state, registration
 * updates, sound and audio level control, GSM call state and SIP notifications.
 */
package com.zaldatia.service.interfaces;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;

import com.zaldatia.Zaldatia;
import com.zaldatia.log.Logger;
import com.zaldatia.service.SipNotifications;
import com.zaldatia.service.SipService;

/**
 * Interface for sip service.
 * 
 *
 */
public interface ISipService {
	
	public String getString(int res);
	public String getPackageName();
	public ContentResolver getContentResolver();
	public Context getApplicationContext();
	public void sendBroadcast(Intent intent);
	public void sendBroadcast(Intent intent, Object obj);
	public Object getSystemService(String serviceName);
	public Zaldatia getZaldatia();
	public void updateRegistrationsState();

	//Audio related functions
	public void setSnd();
	public void setNoSnd();
	public void confAdjustTxLevel(float level);
	public void confAdjustRxLevel(float level);
	public int getGSMCallState();
	public SipNotifications getNotificationManager();

	/**
	 * Wraps doRun so that any exception it throws, SameThreadException included, is logged instead
	 * of reaching the thread that runs it.
	 */
	abstract class SipRunnable implements Runnable {
		@Override
		public void run() {
			try {
				doRun();
			} catch (Exception e) {
				Logger.e(e.getMessage(), e);
			}
		}
		protected abstract void doRun() throws SipService.SameThreadException;
	}
}
