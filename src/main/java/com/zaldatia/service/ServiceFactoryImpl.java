/*
 * Builds the concrete service objects at construction and hands them out through the
 * ServiceFactory getters. A single PhoenixHttpApi is created first and passed to every
 * network-backed service, so the message, country, GSM call, rate, missed call and social posting
 * services all send requests through the same HTTP client. ContactsContentService is built before
 * MessageContentService because the latter takes it as a constructor argument. The content
 * services for contacts and logs take no HTTP client. Every getter returns the instance built in
 * the constructor, so repeated calls on one factory return the same object.
 */
package com.zaldatia.service;

import com.zaldatia.http.IHttpApi;
import com.zaldatia.http.PhoenixHttpApi;
import com.zaldatia.service.interfaces.IContactsContentService;
import com.zaldatia.service.interfaces.ICountryService;
import com.zaldatia.service.interfaces.IGsmCallService;
import com.zaldatia.service.interfaces.ILogContentService;
import com.zaldatia.service.interfaces.IMessageContentService;
import com.zaldatia.service.interfaces.IMessageService;
import com.zaldatia.service.interfaces.IMissedCallService;
import com.zaldatia.service.interfaces.IRateService;
import com.zaldatia.service.interfaces.ISignUpService;
import com.zaldatia.service.interfaces.ITwitterFacebookPostService;
import com.zaldatia.service.interfaces.IVerificationService;

/**
 * 
 * The default factory implementation
 *
 */
public class ServiceFactoryImpl extends ServiceFactory {

	/**
	 * Shared by every HTTP-based service created below; replacing it after construction would not
	 * reach the services, which each hold their own reference.
	 */
	private IHttpApi httpApi;
	
	private IMessageService messageService;
	
	private IContactsContentService contactsContentService;
	
	private IMessageContentService messageContentService;
	
	private ICountryService countryService;
	
	private IGsmCallService gsmCallService;
	
	private ILogContentService logContentService;
	
	private ISignUpService signUpService;
	
	private IVerificationService verificationService;
	
	private IRateService rateService;
	
	private IMissedCallService missedCallService;
	
	private ITwitterFacebookPostService twitterFacebookPostService;
	
	/**
	 * Order matters: httpApi must exist before the services that take it, and
	 * contactsContentService before messageContentService.
	 */
	public ServiceFactoryImpl() {
		httpApi = new PhoenixHttpApi();
		
		messageService = new MessageService(httpApi);
		
		contactsContentService = new ContactsContentService();
		
		messageContentService = new MessageContentService(contactsContentService);

		countryService = new CountryService(httpApi);
		
		gsmCallService = new GsmCallService(httpApi);
		
		logContentService = new LogContentService();
		
		rateService = new RateService(httpApi);
		
		missedCallService = new MissedCallService(httpApi);
		
		twitterFacebookPostService = new TwitterFacebookPostService(httpApi);
	}
	
	/**
	 * Returns the same instance on every call; no service is created lazily here.
	 */
	@Override
	public IMessageService getMessageService() {
		return messageService;
	}

	@Override
	public IContactsContentService getContactsContentService() {
		return contactsContentService;
	}

	@Override
	public IMessageContentService getMessageContentService() {
		return messageContentService;
	}
	
	@Override
	public ICountryService getCountryService(){
		return countryService;
	}
	
	@Override
	public IGsmCallService getGsmCallService(){
		return gsmCallService;
	}
	
	@Override
	public ILogContentService getLogContentService(){
		return logContentService;
	}

	@Override
	public IRateService getRateService() {
		return rateService;
	}

	@Override
	public ITwitterFacebookPostService getTwitterFacebookPostService() {
		return twitterFacebookPostService;
	}

	@Override
	public IMissedCallService getMissedCallService() {
		return missedCallService;
	}
	
}
