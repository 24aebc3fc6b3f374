/*
 * Decides how an outgoing call is placed: shouldZaldatiaPickCall combines login, SIP registration,
 * operator signal, airplane mode, the selected country and access number, and verification state
 * into one of the int codes declared here. The number is fixed at construction and passed to
 * CallUtil for the routability and roaming checks.
 */
package com.zaldatia.service;

import com.zaldatia.Zaldatia;
import com.zaldatia.utils.CallUtil;
import com.zaldatia.utils.NetworkUtils;
import com.zaldatia.utils.PhoenixPreference;
import com.zaldatia.utils.PhoenixUtil;
import com.zaldatia.utils.country.CurrentLocation;

public class CallService {
	
	public static final int ROUTE_VIA_OPERATOR=1;
	public static final int ROUTE_VIA_ZALDATIA_WIFI=2;
	public static final int ROUTE_VIA_ZALDATIA_3G=3;
	public static final int ROUTE_VIA_ZALDATIA_DID=4;
	public static final int USER_NEED_VERIFICATION=5;
	public static final int USER_ON_ROAMING=6;
	public static final int USER_ON_FLIGHT_MODE=7;
	
	private boolean byPassIsVerifiedCheck;
	private String phoneNumber;
	
	public CallService(String phoneNumber)
	{
		this.phoneNumber=phoneNumber;
	}
	
	/**
	 * Checks run in order and the first match wins, returning one of the constants above. The
	 * parameter lets an unverified user still get a Zaldatia route.
	 */
	public int shouldZaldatiaPickCall(Zaldatia zaldatiaService,boolean byPassIsVerifiedCheck)
	{
		boolean operatorAvailable = NetworkUtils.isOperatorAvailable();
        boolean isOnFlightMode =NetworkUtils.isAirplaneModeOn(zaldatiaService);
        
        
        //check user is logged in
        if(!PhoenixPreference.isLoggedIn(zaldatiaService))
        	return ROUTE_VIA_OPERATOR;
        //check sip registration status 
        if(!operatorAvailable && !zaldatiaService.isSipRegisterd())
        	return ROUTE_VIA_OPERATOR;
        if(zaldatiaService.isInCall())
        	return ROUTE_VIA_OPERATOR;
        // A null number goes to the operator before CallUtil is built with it.
        if(phoneNumber==null)
        	return ROUTE_VIA_OPERATOR;
        
        CallUtil callUtil=new CallUtil(zaldatiaService,phoneNumber);
        if(PhoenixPreference.isZaldatiaServiceOn(zaldatiaService))
        {
	        // Airplane mode blocks only when SIP is also unregistered; a registered client in
	        // airplane mode continues to the checks below.
	        if(isOnFlightMode && !zaldatiaService.isSipRegisterd())
	        {
	        	return USER_ON_FLIGHT_MODE;
	        }
	        // Example: no operator signal, SIP registered and a number in international format
	        // gives 4, skipping the country, routability and verification checks below.
	        if(!operatorAvailable && zaldatiaService.isSipRegisterd() && PhoenixUtil.isNumberInInternationFormat(phoneNumber))
	        	return ROUTE_VIA_ZALDATIA_DID;
	        //check country info is available
	        CurrentLocation currentLocation = CurrentLocation.getInstance(zaldatiaService);
	        // A missing country, a missing access number, or an access number of "0" sends the
	        // call to the operator.
	        if(currentLocation.getSelectedCountry()==null || currentLocation.getSelectedAN()==null || currentLocation.getSelectedAN().equals("0"))
	        {
	        	return ROUTE_VIA_OPERATOR;
	        }
	        //get call type 
	        boolean callType=callUtil.shouldZaldatiaRout().isRoutable();
	        // A non-registered user gets USER_NEED_VERIFICATION even when the bypass is set, and
	        // roaming is tested only after this, so the verification result wins over roaming.
	        if(callType)
	        {
	    		//check user is registered and verified
	            if(PhoenixPreference.isNonRegd(zaldatiaService) || !(PhoenixPreference.isVerifiedUser(zaldatiaService) || byPassIsVerifiedCheck))
	            	return USER_NEED_VERIFICATION;
	            else
	            {
	            	if(callUtil.isOnRoaming())
	            		return USER_ON_ROAMING;
	            	return ROUTE_VIA_ZALDATIA_DID;
	            }
	        }
	        else
	        	return ROUTE_VIA_OPERATOR;
        }
        else
        	return ROUTE_VIA_OPERATOR;
	}
	
}
