package com.zaldatia.utils.country;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zaldatia.data.beans.country.Country;
import com.zaldatia.data.beans.country.RE;
import com.zaldatia.data.beans.country.Region;
import com.zaldatia.task.ITaskListener;
import com.zaldatia.task.UpdateCountryListTask;
import com.zaldatia.template.AccessNumberImpl;
import com.zaldatia.template.IAccessNumber;
import com.zaldatia.utils.PhoenixPreference;
import com.zaldatia.utils.PhoenixUtil;
import com.zaldatia.utils.SystemServicesUtil;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import resource.whitelabel.vender.AppVenderResource;

/**
 * This class handles operations regarding the locations of Access numbers
 * (The Country, region and other details relevant to access number in that place)
 *
 */
public class CurrentLocation implements ITaskListener<String>{
	
    /**
     * Singleton that keeps the selected country, region and MCC, and receives the result of the
     * country list download through ITaskListener.
     */
    public static final String THIS_FILE								= "CurrentLocation";
	public static final String LOCAL_MOBILE_RE_TAG						= "Local Mobile";
	public static final String NATIONAL_MOBILE_RE_TAG					= "National Mobile";
	public static final String INTERNATIONAL_MOBILE_RE_TAG				= "International Mobile";
	public static final String LOCAL_FIX_RE_TAG							= "Local Fix";
	public static final String NATIONAL_FIX_RE_TAG						= "National Fix";
	public static final String INTERNATIONAL_FIX_RE_TAG					= "International Fix";
	
	/**
	 * 12 hours in milliseconds, 43,200,000; this fits in an int, so the int multiplication does
	 * not overflow.
	 */
	public static final long	LIST_EXPIRY_TIME_MARGIN			= 1000*60*60*12; 		  
	/**
	 * One hour, 3,600,000 ms: the retry margin after a failed update.
	 */
	public static final long	LIST_EXPIRY_TIME_MARGIN_SMALL	= 1000*60*60;		  
	public static final String LIVE_UPDATED_COUNTRY_LIST_FILE_NAME = "countrylist.xml";	
	
	/* Phoenix main context*/
	Context context = null;
	
	/* has the data parser which contains the country list 	*/
	CountryListParser countryListParser = null;
	
	private Country selectedCountry = null;			/* The country to be currently used to check and decided upon */	
	private Region  selectedRegion  = null;			/* The region to be currently used for the above country */
	private String  selectedMCC		= "";		/* Defaulted to my previous operating country. */
	private Country currentCountry				= null;/*Current country based on network mcc as source*/
	
	
	/* current location instance */
	private static CurrentLocation currentLocation = null;
	
	/**
	 * Order matters: the parser must exist before updateCountryList reads its version, and
	 * setSelectedMCC builds the selection from the list already held. The download result arrives
	 * later in onTaskResult.
	 */
	private CurrentLocation(Context pContext){
		
		context = pContext;
		
		/* initializing the static instance of country codes */
		CountryCodesUtil.getInstance(context);
		
		/* Geting parser instance */
		countryListParser = CountryListParser.getInstance(context);
		
		/* update country list */
		updateCountryList();
		
		/* Get selected country list */
		setSelectedMCC();
	}
	
	private void setSelectedMCC()
	{
		selectedMCC 	= PhoenixPreference.getVOPSelectedCountryPreference(context);

		/* updating the data bearing members */
		init();
	}
	
	/**
	 * Starts a task to update the country list from the live country list update location.
	 */
	public void updateCountryList(){
		
		String urlString = context.getString(AppVenderResource.string.live_update_url, context.getString(AppVenderResource.string.domain).trim()).trim();
		String currentVersion	= getVersion();
		
		/* Assign default value to current version if null live update will take places without fail (One time)*/
		if(currentVersion == null || currentVersion.length() < 1){
			currentVersion = "1.0";
		}
		
		
		/* appending the version name to the live update version */
		String userAgent = PhoenixUtil.getUserAgent(context);
		
		
		new UpdateCountryListTask(this, urlString, currentVersion, userAgent, 
				context.getResources().getString(AppVenderResource.string.multilang),
				context.getResources().getString(AppVenderResource.string.language)).execute(); 
	}
	
	
	/**
	 * get current version of country list from parser instance
	 * @return the xml version, or an empty string if there is no parser
	 */
	public String getVersion(){
		String vesrion = "";
		if(countryListParser !=null){
			vesrion = countryListParser.getXmlVersion();
		}
		
		return vesrion;
	}
	
	/*
	 * The initializations required after the update of data bearing members. 
	 * These are considered as after effects of updates to the data bearing members
	 */
	private void init(){
		
		/* Setting the country as per MCC */
		setCountryWithMCC();
		
		/* Get selected region from provider */
		setSelectedRegion(PhoenixPreference.getVOPSelectedRegionPreference(context));
		
		/* Adding new Access number if exists */
		addContact();
	}
	
	/**
	 * singleton method to create or return the instance of this class
	 * @param pContext The application/current context
	 * @return returns the instance of this class.
	 */
	public static CurrentLocation getInstance(Context pContext){
		
		// Only the first non-null context creates the instance; later contexts are ignored, and a
		// null context before creation returns null.
		if(currentLocation == null && pContext != null){
			Log.i(THIS_FILE, "getInstance(...)");
			currentLocation = new CurrentLocation(pContext);
		}
		
		return currentLocation;
	}
	
	/**
	 * checks if the class is properly initialized with all the required bits of information.
	 * @return returns true if every thing has been initialized properly and false otherwise.
	 */
	public boolean isInit(){
		Log.i(THIS_FILE, "isInit() --- checking init stat");
		if(currentLocation != null){
			// Country and MCC are required; a region is optional, but when one is selected it must
			// be initialised too.
			if(selectedCountry != null && selectedCountry.isInit() && selectedMCC != null && selectedMCC.length() > 0){
				if(selectedRegion != null){
					if(selectedRegion.isInit()){
						Log.i(THIS_FILE, "isInit() --- its init");
						return true;
					} else {
						Log.i(THIS_FILE, "isInit() --- selectedRegion is not init");
						return false;
					}
				}
				Log.i(THIS_FILE, "isInit() --- its init");
				/* to support old data providers with out region information */
				return true;
			}
			Log.i(THIS_FILE, "isInit() ---  selectedMCC : " + selectedMCC);
			Log.i(THIS_FILE, "isInit() ---  selectedCountry : " + selectedCountry);
		}
		
		Log.i(THIS_FILE, "isInit() --- currentLocation is NOT init");
		return false;
	}
	
	/**
	 * returns the country selected by the user among the from the list of available countries
	 * @return returns the country model with all relevant information about the country.
	 */
	public Country getSelectedCountry(){
		Log.i(THIS_FILE, "getSelectedCountry(...)");
		return selectedCountry;
	}
	
	public Region getSelectedRegion(){
		Log.i(THIS_FILE, "getSelectedRegion(...)");
		// The region is hidden whenever no country is selected.
		if(selectedCountry != null){
			return selectedRegion;
		}
		return null;
	}
	
	private void setSelectedRegion(String pRegionName){
		Log.i(THIS_FILE, "pRegionName: " + pRegionName);
		if(selectedCountry != null){
			Log.i(THIS_FILE, "selectedCountry - Name: " + selectedCountry.getCountryName());
			selectedRegion = selectedCountry.getSelectedRegion(pRegionName);
			if(selectedRegion == null){
				/* This will be required to handle old data (where there is no default regions) */
				String[] regionNamesList = selectedCountry.getRegionNames();
				// If the stored region name matches nothing, the country's first region is used; a
				// country with no regions leaves selectedRegion null.
				if(regionNamesList.length > 0){
					selectedRegion = selectedCountry.getSelectedRegion(regionNamesList[0]);
				}
			}
		} else {
			Log.e(THIS_FILE, "selectedCountry is null");
		}
	}
	
	
	/**
	 * Selects the country with the provided mobile country code (To be used in device country listing)
	 */
	private void setCountryWithMCC(){
		Log.i(THIS_FILE, "setCountryWithMCC()");
		if(selectedMCC!=null && selectedMCC.length()>0){
			// An empty MCC keeps the previous selectedCountry.
			selectedCountry = countryListParser.getCountry(selectedMCC);
		}
	}
	
	public String getSelectedMCC(){
		Log.i(THIS_FILE, "setCountryWithMCC()");
		// Returns "" when no country matched, even if selectedMCC holds a value.
		if(selectedCountry != null){
			return selectedMCC;
		}
		return "";
	}
	
	/**
	 * gets the access number of the current selected country.
	 * @return returns the access number of the selected country
	 */
	public String getSelectedAN(){
		Log.i(THIS_FILE, "getSelectedAN()");
		// "0" means no access number; addContact relies on this value.
		String an = "0";
		Country inCountry = null;
		// Abroad, the access number comes from the network country, and the home region is not
		// used.
		boolean inLand = isInLand();
		if(inLand){
			inCountry = selectedCountry;
		} else {
			inCountry = getCurrentCountry();
		}
		
		if(inCountry != null){
			if(inLand && selectedRegion!= null){
				/* 
				 * Preference will be given to Region AN.
				 * In case its available
				 */
				String tempAn = selectedRegion.getRegionAN();
				if(tempAn != null && tempAn.length() > 0){
					an = tempAn;
				} else {
					/*
					 * In case there is no specific Region AN
					 * choose the country AN.
					 */
					an = inCountry.getCountryAN();
				}
			} else { 
				/*
				 * In case country does not have a list of regions
				 * this will be the only choice
				 */
				an = inCountry.getCountryAN();
			}
		}
		return an;
	}
	
	public int getSelectedMinLength(){
		Log.i(THIS_FILE, "getSelectedMinLength()");
		// -1 when no country is selected.
		int minLength = -1;
		if(selectedCountry != null){
			if(selectedRegion != null) {
				/* 
				 * Preference will be given to Region Min Length.
				 * In case its available
				 */
				minLength = selectedRegion.getRegionMinLength();
			} else {
				/*
				 * In case region does not exist,
				 * choose country min length.
				 */
				minLength = selectedCountry.getMinLength();
			}
		}
		return minLength;
	}
	
	/**
	 * gets the support number of the current selected country.
	 * @return returns the support number of the selected country
	 */
	public String getSelectedSN(){
		Log.i(THIS_FILE, "getSelectedSN()");
		String sn = "0";
		if(selectedCountry != null){
			if(selectedRegion != null){
				/* 
				 * Preference will be given to Region SN.
				 * In case its available
				 */
				String tempSN = selectedRegion.getRegionSN();
				if(tempSN != null && tempSN.length() > 0){
					sn = tempSN;
				} else {
					/*
					 * In case there is no specific Region SN
					 * choose the country SN.
					 */
					sn = selectedCountry.getCountrySN();
				}
			} else {
				/*
				 * In case country does not have a list of regions
				 * this will be the only choice
				 */
				sn = selectedCountry.getCountrySN();
			}

		}
		return sn;
	}
	
	public RE getREByType(String pReType){
		Log.i(THIS_FILE, "getSelectedSN()");
		RE re = null;
		if(selectedCountry != null && selectedCountry.isInit()){
			if(selectedRegion  != null && selectedRegion.isInit()){
				/* 
				 * Preference will be given to Region RE entries.
				 * In case its available
				 */
				RE tempRE = selectedRegion.getREByType(pReType, isInLand());
				// A region RE is used only if it exists and is initialised; otherwise the country
				// RE of the same type is used.
				if(tempRE != null && tempRE.isInit()){
					re = tempRE;
				} else {
					/*
					 * In case there are no specific Region RE
					 * choose the country RE.
					 */
					re = selectedCountry.getREByType(pReType, isInLand());
				}
			} else {
				/*
				 * In case country does not have a list of regions
				 * this will be the only choice
				 */
				re = selectedCountry.getREByType(pReType, isInLand());
			}
		}
		return re;
	}
	
	@Override
	public void onPreExecute() {
		
	}
	
	@Override
	public void onTaskResult(String pCountryXmlAsString, Exception pError) {
		boolean isUpdateSuccessful = false;
		
		if(pCountryXmlAsString != null)
		{
			// Only text containing both root tags is parsed; otherwise a "201" anywhere in the
			// reply counts as "no newer list".
			if(pCountryXmlAsString.contains("<VPConfig>") && pCountryXmlAsString.contains("</VPConfig>")) {
				/* parsing the xml received */
				countryListParser.parseData(new ByteArrayInputStream(pCountryXmlAsString.getBytes()));
				/* updating the data bearing members */
				init();
				
				// The download is saved only if the selection is still usable with it. Otherwise
				// the parser is fetched again from CountryListParser.getInstance, the members are
				// rebuilt, and the short retry margin applies.
				if(isInit()){ /* The update is valid as we can work with new list */
					try {
						saveCountryListToAppStorage(pCountryXmlAsString);
						isUpdateSuccessful = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else { /* The xml just now updated is bad? :( */
					/* restore to the last previous saved country list */
					countryListParser = CountryListParser.getInstance(context);
					init();  /* Reinitializing with the new data */
				}
			} else if(pCountryXmlAsString.contains("201")){
				/* No updated version exists */
				isUpdateSuccessful = true;
			}
		}
		
		if(isUpdateSuccessful){
			// For example, with now = T, the next check is due at T + 43,200,000 on success, or T
			// + 3,600,000 on failure.
			PhoenixPreference.saveCountryListExpiryTimeStamp(context, System.currentTimeMillis()+LIST_EXPIRY_TIME_MARGIN);
		} else {
			/* In case of failure the update is done again */
			PhoenixPreference.saveCountryListExpiryTimeStamp(context, System.currentTimeMillis()+LIST_EXPIRY_TIME_MARGIN_SMALL);
		}
	}
	
	/**
	 * Adds the selected access number, if there is one.
	 */
	private void addContact(){
		/* Adding the Access Number to the contact list*/
		String accountNumber = getSelectedAN();
		if(accountNumber!=null)
		{
			// Skips the "0" placeholder from getSelectedAN.
			if(!accountNumber.equals("0")){
				IAccessNumber an = new AccessNumberImpl(context);
				an.addAccessNumber(accountNumber);
			}
		}
	}
	
	/**
	 * Saves the updated Country list in the internal memory of the device.
	 * @param pCountryListAsString The string representation of the updated country list
	 * @throws IOException Thrown if any occurs during writing the file
	 */
	private void saveCountryListToAppStorage(String pCountryListAsString) throws IOException{
		// MODE_PRIVATE replaces any earlier countrylist.xml. The writer uses the default charset.
		FileOutputStream fOut = context.openFileOutput(LIVE_UPDATED_COUNTRY_LIST_FILE_NAME, Context.MODE_PRIVATE);  
		OutputStreamWriter osw = new OutputStreamWriter(fOut);
		osw.write(pCountryListAsString);
		osw.flush();
		osw.close();
	}

	/**
	 * checks whether an incoming number is one of the support numbers of the country.
	 * @param pPhNum The incoming phone number
	 * @return returns true if its a support number and false otherwise
	 */
	public boolean isSupportNumber(String pPhNum){
		if(selectedCountry != null){
			
			String tempSN = getSelectedSN();
			if(tempSN != null && tempSN.length() > 0 && !tempSN.equals("0")){
				// With SN "1234" and CC "44", this matches "1234", "01234", "+441234" and
				// "00441234"; a placeholder SN of "0" matches nothing.
				if(tempSN.equals(pPhNum) || ("0"+tempSN).equals(pPhNum)
						|| ("+"+selectedCountry.getCountryCC()+tempSN).equals(pPhNum) ||
						("00"+selectedCountry.getCountryCC()+tempSN).equals(pPhNum)){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns the network MCC of the default country
	 * @return the default country MCC, or an empty string if there is no parser
	 */
	private String getDefaultCountryMCC(){
		return (countryListParser!=null?countryListParser.getDefaultCountryMCC():"");
	}
	
	/**
	 * returns with the current location of the user is in the home land. 
	 * @return true if home and false otherwise
	 */
	public boolean isInLand(){
		/*
		 * NOTE: When the country is hard coded inside the application SIM should be ignored. 
		 */
		
		boolean isInLandTemp = true;
		// If there is no TelephonyManager, or the operator string is shorter than 3 characters,
		// the device counts as in-land.
		TelephonyManager telephonyManager = SystemServicesUtil.getInstance().getTelephonyManager();
		if(telephonyManager!=null)
		{
			String networkOperator =telephonyManager.getNetworkOperator();
			Log.i(THIS_FILE, "Network MCC+MNC(on country selection)--"+networkOperator);
			
			if(selectedMCC!=null && networkOperator != null)
			{
				if(networkOperator.length() >= 3){
					// The first three characters of the network operator are the network MCC.
					if(selectedMCC.equals(networkOperator.substring(0, 3))){
						isInLandTemp = true;
					} else {
						boolean isCountryHardcoded = false;

						try {
							// A missing or unreadable flag leaves false; Boolean.parseBoolean
							// gives true only for "true" in any case.
							isCountryHardcoded = Boolean.parseBoolean(context.getString(AppVenderResource.string.should_hard_code));
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						/* a hard coded country counts as home even while roaming */
						isInLandTemp = isCountryHardcoded;
						
					}
				}
			}
		}
		
		return isInLandTemp;
	}
	
	
	/**
	 * Sets the country of the user based on SIM MCC.
	 * @param pSetHomeCountryMCC sim mcc.
	 */
	public void setHomeCountryMCC(String pSetHomeCountryMCC) {
		if(pSetHomeCountryMCC != null && pSetHomeCountryMCC.length()>0){
			try {
				// parseInt drops leading zeros, e.g. "0310" becomes "310". Non-numeric input
				// throws and is caught below, leaving the selection unchanged.
				selectedMCC = ""+Integer.parseInt(pSetHomeCountryMCC);
				
				init(); // Here we don't need to update the country list
				
				if(isInit()){  /*Update was successful*/
					/* 
					 * Update the prefs for future use (e.g. if this is a fresh application installation then
					 * returns the cached country during the next startup.
					 */
					PhoenixPreference.setVOPSelectedCountryPreference(selectedMCC, context);
				} else { /* Revert to the old country */
					/* For this we have to read from preferences*/
					selectedMCC		= PhoenixPreference.getVOPSelectedCountryPreference(context);
					/* updating the data bearing members */
					init();  /* Reinitializing with the new data */ 
				}
			} catch (Exception ex){
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns current country based on the network model country code.
	 * 
	 */
	public Country getCurrentCountry() {
		TelephonyManager telephonyManager = SystemServicesUtil.getInstance().
										getTelephonyManager();
		
		if (telephonyManager != null){
			String networkOperator = telephonyManager.getNetworkOperator();
			if (networkOperator != null){
				if (networkOperator.length() >= 3) {
					String mcc = networkOperator.substring(0,3);
					if (mcc != null && mcc.length() > 0) {
						// If no network MCC is available, the last currentCountry (possibly null)
						// is returned.
						currentCountry = countryListParser.getCountry(mcc);
					}
				}
			}
		}
		return currentCountry;
	}
}
