package com.zaldatia.service.factory;

import com.zaldatia.service.IContactsContentService;
import com.zaldatia.service.ICountryService;
import com.zaldatia.service.IGsmCallService;
import com.zaldatia.service.ILogContentService;
import com.zaldatia.service.ILoginService;
import com.zaldatia.service.IMessageContentService;
import com.zaldatia.service.IMessageService;
import com.zaldatia.service.IRateService;
import com.zaldatia.service.ISignUpService;
import com.zaldatia.service.ITwitterFacebookPostService;
import com.zaldatia.service.IVerificationService;
import com.zaldatia.service.impl.dummy.DummyServiceFactory;

public abstract class ServiceFactory {

	/**
	 * volatile is needed for double-checked locking. Without it, another thread could see a partly
	 * built factory.
	 */
	private static volatile ServiceFactory instance = null;

	public static ServiceFactory instance() {
		
		// The outer check skips the lock once the factory exists. The inner check stops two
		// threads from each creating one.
		if (instance == null) {
			synchronized (ServiceFactory.class) {
				if (instance == null) {
					// This is always a DummyServiceFactory, so every service getter is served by
					// it.
					instance = new DummyServiceFactory();
				}
			}

		}
		return instance;
	}

	public abstract ILoginService getLoginService();

	public abstract ISignUpService getSignUpService();

	public abstract ICountryService getCountryService();

	public abstract IRateService getRateService();
	
	public abstract IGsmCallService getGsmCallService();
	
	public abstract IMessageService getMessageService();
	
	public abstract IVerificationService getVerificationService();
	
	public abstract ITwitterFacebookPostService getTwitterFacebookPostService();
	
	public abstract IContactsContentService getContactsContentService();
	
	public abstract IMessageContentService getMessageContentService();
	
	public abstract ILogContentService getLogContentService();
	
}
