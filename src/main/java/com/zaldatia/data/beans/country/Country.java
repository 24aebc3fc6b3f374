package com.zaldatia.data.beans.country;

import android.util.Log;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Holds one country's dialing data. It counts as usable only when isInit() returns true.
 */
public class Country 
{
	private static final String THIS_FILE = "Country";
	
	// country's name
	private String countryName;
	private String countryAN;
	private String countrySN;
	private String countrySC;
	private boolean isCarabian;
	
	// country's telephone code
	private String countryCC;
	// country's mobile country code
	// there may be more than 1 mcc. For example US has 310-316
	private ArrayList<String> countryMCCs;

	private boolean isDataRoamingAllowed;
	
	// contains phone patterns of current country
	private Vector<RE> inLandREVector;
	// contains phone patterns for abroad numbers
	private Vector<RE> abroadREVector;
	
	// holds context specific regions.
	private Vector<Region> countryRegions;
	
	private int minLength;
	// support prefixes
	private String[] prefixes;
	
	private boolean allowedGsmTerminationOverDataNetwork;
	
	/**
	 * Only the region list is created here, so addCountryRegion and getRegionNames work at once.
	 * The MCC list and both RE vectors stay null until they are set.
	 */
	public Country()
	{
		countryRegions = new Vector<Region>();
		// Both flags default to allowed until a setter turns them off.
		isDataRoamingAllowed = true;
		allowedGsmTerminationOverDataNetwork = true;
	}
	
	// country's name accessor
	public String getCountryName() 
	{ 
		return countryName; 
	}
	
	// country's AN
	public String getCountryAN() 
	{ 
		return countryAN; 
	}
	
	// country's SN
	public String getCountrySN() 
	{ 
		return countrySN; 
	}
	
	// country SC accessor
	public String getCountrySC()
	{
		return countrySC;
	}
	
	// country CC accessor
	public String getCountryCC() 
	{ 
		return countryCC; 
	}
	
	public ArrayList<String> getCountryMCCs()
	{
		return countryMCCs;
	}

	// is carabian country accessor
	public boolean isCarabian() 
	{ 
		return isCarabian; 
	}
	
	// is roaming allowed to this country
	public boolean isDataRoamingAllowed() 
	{ 
		return isDataRoamingAllowed; 
	}
	
	// in land REs for current country accessor
	public Vector<RE> getCountryInLandREs() 
	{
		return inLandREVector;
	}
	
	// abroad REs for current country accessor
	public Vector<RE> getCountryAbroadREs() 
	{
		return abroadREVector;
	}
	
	// regions of this country
	public Vector<Region> getCountryRegions()
	{
		return countryRegions;
	}
	
	// add a new region to country regions.
	public void addCountryRegion(Region region)
	{
		countryRegions.add(region);
	}

	// return min allowed length
	public int getMinLength()
	{
		return minLength;
	}
	
	// mininum length setter
	public void setMinLength(String length)
	{
		try
		{
			// Trimming lets " 7 " parse as 7. A null, empty or non-numeric value falls back to 5,
			// because the catch covers every exception.
			minLength = Integer.parseInt(length.trim());
		} 
		catch(Exception e)
		{
			minLength = 5;
		}
	}
	
	// is carabian country setter
	public void setIsCarabian(boolean carabian)
	{
		isCarabian = carabian;
	}
	
	public void setIsDataRoamingAllowed(boolean dataRoamingAllowed)
	{
		isDataRoamingAllowed = dataRoamingAllowed;
	}
	
	// country's CC setter
	public void setCountryCC(String cc)
	{
		countryCC = cc;
	}
	
	public void addCountryMCC(String mcc)
	{
		// The list is created on the first add, so getCountryMCCs returns null until then.
		if(countryMCCs == null)
		{
			countryMCCs = new ArrayList<String>();
		}
		
		countryMCCs.add(mcc);
	}
	
	// country's name setter
	public void setCountryName(String name)
	{
		countryName = name;
	}
	
	// country AN setter
	public void setCountryAN(String an)
	{
		countryAN = an;
	}
	
	// country SN setter
	public void setCountrySN(String pSN)
	{
		countrySN = pSN;
	}
	
	// setCountrySC
	public void setCountrySC(String sc)
	{
		countrySC = sc;
	}
	
	// country inland REs setter
	public void setCountryInLandREs(Vector<RE> vector)
	{
		inLandREVector = vector;
	}
	
	// country abroad REs setter
	public void setCountryAbroadREs(Vector<RE> vector)
	{
		abroadREVector = vector;
	}
	
	public String[] getRegionNames()
	{
		// Names come out in insertion order, matching the indexes of getCountryRegions.
		String[] regionNames = new String[countryRegions.size()];
		
		for(int i=0; i<countryRegions.size(); i++)
		{
			regionNames[i] = countryRegions.get(i).getRegionName();
		}
		
		return regionNames;
	}
	
	// return current country's REs in string format
	public String resString()
	{	
		String output = "";
		
		// Both RE vectors must already be set. Inland lines come first, then abroad lines, each
		// starting with a newline.
		for (int i = 0; i < inLandREVector.size(); i++) 
		{
			RE re = inLandREVector.get(i);
			output += "\n" + re.toString();
		}
		
		for (int i = 0; i < abroadREVector.size(); i++) 
		{
			RE re = abroadREVector.get(i);
			output += "\n" + re.toString();
		}
		
		return output;
	}

	// return region for given region name
	public Region getSelectedRegion(String regionName)
	{
		Region region = null;
		Region temp;
		for(int i=0; i<countryRegions.size(); i++)
		{
			temp = countryRegions.get(i);
			// Comparison ignores case and the first match wins. A null regionName matches nothing,
			// so the result is null.
			if(temp.getRegionName().equalsIgnoreCase(regionName))
			{
				region = temp;
				break;
			}
		}
		
		return region;
	}
	
	// prefixes setter
	public void setPrefixes(String[] prefixes)
	{
		this.prefixes = prefixes;
	}
	
	// prefixes accessor
	public String[] getPrefixes()
	{
		return prefixes;
	}
	
	// country's toString method
	public String toString() 
	{
		String output = "Country Name = " + countryName 
				+ "\nCountry AN = " + countryAN
				+ "\nCountry Support Number = " + countrySN
				+ "\nCountry SC = " + countrySC
				+ "\nCountry CC = " + countryCC
				+ "\nIs Carabian = " + isCarabian
				+ "\nMinimum length allowed = " + minLength
				+ "\n" + resString();

		return output;
	}
	
	// check if passed mcc is owned by current country or not.
	public boolean hasMCC(String mcc)
	{
		return countryMCCs.contains(mcc);
	}

	// returns whether this country is valid of not. 
	// All params must be set in order for a country to be considered valid.
	public boolean isInit()
	{
		// This needs five non-empty strings, at least one MCC with every MCC non-empty, and two
		// non-empty RE vectors whose every RE passes isInit. It returns false at the first
		// failure.
		boolean result = false;
		Log.i(THIS_FILE, "isInit() --- checking init stat");
		if((countryName != null && countryName.length() > 0)
			&& (countryAN != null && countryAN.length() > 0)
			&& (countrySN != null && countrySN.length() > 0)
			&& (countrySC != null && countrySC.length() > 0)
			&& (countryCC != null && countryCC.length() > 0)
			)
		{
			int mccSize = countryMCCs == null ? 0 : countryMCCs.size();
			
			if((countryMCCs != null && mccSize > 0))
			{
				for(String mcc : countryMCCs)
				{
					if(!(mcc.length() > 0))
					{
						Log.i(THIS_FILE, "isInit() --- some countryMCC is invalid");
						return result;
					}
				}
			}
			else
			{
				Log.i(THIS_FILE, "isInit() --- countryMCCs is invalid");
				return result;
			}
			
			
			int vectorSize = inLandREVector == null ? 0 : inLandREVector.size();
			
			if((inLandREVector != null && vectorSize > 0))
			{
				for(RE inLandRE : inLandREVector)
				{
					if(!inLandRE.isInit())
					{
						Log.i(THIS_FILE, "isInit() --- some inland re is invalid");
						return result;						
					}
				}
			}
			else
			{
				Log.i(THIS_FILE, "isInit() --- inLandreVector is invalid");
				return result;
			}
			
			vectorSize = abroadREVector == null ? 0 : abroadREVector.size();
			
			if((abroadREVector != null && vectorSize > 0))
			{
				for(RE abroadRE : abroadREVector)
				{
					if(!abroadRE.isInit())
					{
						Log.i(THIS_FILE, "isInit() --- some abroad re is invalid");
						return result;						
					}
				}
			}
			else
			{
				Log.i(THIS_FILE, "isInit() --- abroad reVector is invalid");
				return result;
			}
			
			// Regions are optional, but each region that is present must pass its own isInit.
			if((countryRegions != null && countryRegions.size() > 0))
			{
				for(Region region : countryRegions)
				{
					if(!region.isInit())
					{
						Log.i(THIS_FILE, "isInit() --- some countryRegions is invalid");
						return result;						
					}
				}
			}
			
			Log.i(THIS_FILE, "isInit() --- its init");
			result = true;
		}
		else
		{
			Log.i(THIS_FILE, "isInit() --- its NOT init");
		}
				
		return result;
	}
	
	// return RE object for its RE type
    public RE getREByType(String reType, boolean isInLand)
    {
    	RE match = null;
    	
    	// A null type returns null without touching either vector. Otherwise the chosen vector
    	// must be set, and the first RE whose type equals reType exactly wins.
    	if(reType != null)
    	{
    		Vector<RE> reVector;
    		
    		if(isInLand)
    		{
    			reVector = inLandREVector;
    		}
    		else
    		{
    			reVector = abroadREVector;
    		}
    		
    		for (RE re : reVector) 
			{
				if(reType.equals(re.getType()))
				{
					match = re;
					break;
				}
			}
    	}
    	return match;
    }

	public boolean isAllowedGsmTerminationOverDataNetwork()
	{
		return allowedGsmTerminationOverDataNetwork;
	}

	public void setAllowedGsmTerminationOverDataNetwork(
			boolean allowedGsmTerminationOverDataNetwork)
	{
		this.allowedGsmTerminationOverDataNetwork = allowedGsmTerminationOverDataNetwork;
	}
	
}
