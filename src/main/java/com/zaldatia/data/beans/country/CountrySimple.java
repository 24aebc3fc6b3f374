/*
 * Plain value holder for one country's name, calling code, mobile country code and two-letter ISO
 * code, with a validity check and value-based equality.
 */
package com.zaldatia.data.beans.country;

import android.util.Log;

public class CountrySimple 
{

	public static final String THIS_FILE = "CountrySimple";
	public String name = "";
	/**
	 * The -1 defaults, together with the empty name and ISO code, make a new instance fail isValid
	 * until all four fields are set.
	 */
	public int cc = -1;
	public int mcc = -1;	
	public String twoCharISOCode = ""; 
	
	public boolean isValid() 
	{
		boolean isValidSoFar = false;
		
		// Accepts codes from 1 to 9999, a name of at least two characters and an ISO code of
		// exactly two; cc 44, mcc 234 and ISO "GB" pass, while cc 10000 fails.
		isValidSoFar = name != null && name.length() > 1 && cc > 0 && cc < 10000  && mcc > 0 && mcc < 10000  && twoCharISOCode != null && twoCharISOCode.length() == 2;
		
		if(!isValidSoFar) 
		{
			// Logs the whole object at error level so the failing field can be seen.
			Log.e(THIS_FILE, toString());
		}
			
		return isValidSoFar;
	}
	
	@Override
	public String toString() 
	{
		String result = "Name: " + name +  " CC : " + cc + " MCC : " + mcc + " twoDigitISOCode : " + twoCharISOCode;
		return result;
	}
	
	@Override
	public int hashCode() 
	{
		// Combines the same four fields that equals compares, so equal instances hash alike.
		final int prime = 31;
		int result = 1;
		result = prime * result + cc;
		result = prime * result + mcc;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((twoCharISOCode == null) ? 0 : twoCharISOCode.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) 
	{
		if(this == obj) 
		{
			return true;
		}
		if(obj == null) 
		{
			return false;
		}
		// Requires an exact class match, so a subclass instance never equals a CountrySimple.
		if(getClass() != obj.getClass()) 
		{
			return false;
		}
		if(obj instanceof CountrySimple) 
		{
			CountrySimple other = (CountrySimple) obj;
			if(cc != other.cc) 
			{
				return false;
			}
			if(mcc != other.mcc) 
			{
				return false;
			}
			if(name == null) 
			{
				if(other.name != null) 
				{
					return false;
				}
			} 
			else if(!name.equals(other.name)) 
			{
				return false;
			}
			if(twoCharISOCode == null)
			{
				if(other.twoCharISOCode != null) 
				{
					return false;
				}
			} 
			else if(!twoCharISOCode.equals(other.twoCharISOCode)) 
			{
				return false;
			}
			return true;
		}
		
		return false;
	}
}
