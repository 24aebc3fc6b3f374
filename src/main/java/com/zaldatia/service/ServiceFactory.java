/*
 * Provides one lazily created, process-wide factory from which callers obtain service
 * implementations through abstract getters. getInstance creates it with double-checked locking on
 * the class object.
 */
package com.zaldatia.service;

import com.zaldatia.service.interfaces.IContactsContentService;
import com.zaldatia.service.interfaces.ICountryService;
import com.zaldatia.service.interfaces.IGsmCallService;
import com.zaldatia.service.interfaces.ILogContentService;
import com.zaldatia.service.interfaces.IMessageContentService;
import com.zaldatia.service.interfaces.IMessageService;
import com.zaldatia.service.interfaces.IMissedCallService;
import com.zaldatia.service.interfaces.IRateService;
import com.zaldatia.service.interfaces.ITwitterFacebookPostService;

public abstract class ServiceFactory {

	/**
	 * volatile is needed for the double-checked locking in getInstance. Without it, another thread
	 * could see a non-null reference before the object's construction is visible.
	 */
	private static volatile ServiceFactory instance = null;

	public static ServiceFactory getInstance() {
		
		// The unsynchronized first check lets calls after creation skip the lock. The second check
		// inside the lock stops two threads that both saw null from creating two instances.
		if (instance == null) {
			synchronized (ServiceFactory.class) {
				if (instance == null) {
					// This is always a ServiceFactoryImpl, so every service getter is served by
					// it.
					instance = new ServiceFactoryImpl();
				}
			}

		}
		return instance;
	}

	public abstract ICountryService getCountryService();

	public abstract IRateService getRateService();
	
	public abstract IGsmCallService getGsmCallService();
	
	public abstract IMessageService getMessageService();
	
	public abstract ITwitterFacebookPostService getTwitterFacebookPostService();
	
	public abstract IContactsContentService getContactsContentService();
	
	public abstract IMessageContentService getMessageContentService();
	
	public abstract ILogContentService getLogContentService();
	
	public abstract IMissedCallService getMissedCallService();
	
}
