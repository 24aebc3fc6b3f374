package com.zaldatia.utils;

import com.zaldatia.log.Logger;
import com.zaldatia.service.SipService.SameThreadException;

/**
 * Runnable that logs any exception thrown by doRun()
 */
public abstract class SipRunnable implements Runnable {

	public void run() {
		try {
			doRun();
		} catch (Exception  e) {
			Logger.e(e.getMessage(), e);
		}
	}

	protected abstract void doRun() throws SameThreadException;
}
