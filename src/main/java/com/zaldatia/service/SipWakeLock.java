package com.zaldatia.service;

import android.os.PowerManager;

import com.zaldatia.utils.SystemServicesUtil;

/**
 * Counted partial wake lock of the SIP service: the CPU stays on while at least one acquire() has
 * not been matched by a release(). reset() drops every acquisition at once.
 */
public class SipWakeLock {
	private PowerManager.WakeLock wakeLock;
	private int count = 0;

	public SipWakeLock() {
		wakeLock = SystemServicesUtil.getInstance().getPowerManager()
				.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.zaldatia.SipWakeLock");
		wakeLock.setReferenceCounted(false);
	}

	public synchronized void acquire() {
		if (count == 0) {
			wakeLock.acquire();
		}
		count++;
	}

	public synchronized void release() {
		if (count > 0) {
			count--;
			if (count == 0 && wakeLock.isHeld()) {
				wakeLock.release();
			}
		}
	}

	public synchronized void reset() {
		count = 0;
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
	}
}
