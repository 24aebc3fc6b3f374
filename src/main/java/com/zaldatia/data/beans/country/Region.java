package com.zaldatia.data.beans.country;

import android.util.Log;

import java.util.Vector;

/**
 * Region-specific overrides for a country. Both RE lists are created in the constructor and are
 * never null.
 */
public class Region 
{
	private String regionName;
	private String regionAN;
	private String regionSN;
	private int regionMinLength;
	
	private static final String THIS_FILE = "Region";
	
	Vector<RE> regionInLandREs;
	Vector<RE> regionAbroadREs;
	
	public Region()
	{
		regionName = "";
		regionInLandREs = new Vector<RE>();
		regionAbroadREs = new Vector<RE>();
	}
	
	// region's name accessor
	public String getRegionName()
	{
		return regionName;
	}
	
	// region's AN accessor
	public String getRegionAN()
	{
		return regionAN;
	}
	
	// region's SN accessor
	public String getRegionSN()
	{
		return regionSN;
	}
	
	// region's minimum length accessor
	public int getRegionMinLength()
	{
		return regionMinLength;
	}
	
	// region's in land REs accessor
	public Vector<RE> getRegionInLandREs()
	{
		return regionInLandREs;
	}
	
	// region's abroad REs accessor
	public Vector<RE> getRegionAbroadREs()
	{
		return regionAbroadREs;
	}
	
	// region's name setter
	public void setRegionName(String name)
	{
		// Null is stored as "". getSelectedRegion's name compare then never sees null, and isInit
		// rejects the region.
		if(name != null)
		{
			regionName = name;
		}
		else
		{
			regionName = "";
		}
	}
	
	// region's AN setter
	public void setRegionAN(String an)
	{
		regionAN = an;
	}
	
	// region's SN setter
	public void setRegionSN(String pSN)
	{
		regionSN = pSN;
	}
	
	// region's minimum length setter
	public void setRegionMinLength(String length)
	{
		try
		{
			// There is no trim here, unlike Country.setMinLength. " 7" fails to parse and falls
			// back to 5, and so does null.
			regionMinLength = Integer.parseInt(length);
		} 
		catch(Exception e)
		{
			regionMinLength = 5;
		}
	}
	
	// region's inland re's adder
	public void addRegionInLandRE(RE re)
	{
		regionInLandREs.add(re);
	}
	
	// region's abroad re's adder
	public void addRegionAbroadRE(RE re)
	{
		regionAbroadREs.add(re);
	}
	
	// returns whether this region is valid of not. 
	// All params must be set in order for a region to be considered valid.
	public boolean isInit()
	{
		boolean result = false;
		Log.i(THIS_FILE, "isInit() --- checking init stat");
		// At least one inland RE is required, while the abroad list may be empty. Every RE present
		// must pass isInit.
		if((regionName != null && regionName.length() > 0) 
				&& (regionAN != null && regionAN.length() > 0)
				&& (regionSN != null && regionSN.length() > 0)
				&& (regionInLandREs.size() > 0))
		{
			for(RE inLandRE : regionInLandREs)
			{
				if(!inLandRE.isInit())
				{
					Log.i(THIS_FILE, "isInit() --- some inland re is invalid");
					return result;	
				}
			}
			
			for(RE abroadRE : regionAbroadREs)
			{
				if(!abroadRE.isInit())
				{
					Log.i(THIS_FILE, "isInit() --- some abroad re is invalid");
					return result;	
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
    	
    	// A null or empty type returns null. The type compare is case-sensitive and the first
    	// match wins.
    	if((reType != null) && (reType.length() > 0))
    	{
			Vector<RE> reVector;
    		
    		if(isInLand)
    		{
    			reVector = regionInLandREs;
    		}
    		else
    		{
    			reVector = regionAbroadREs;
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

}
