package com.zaldatia.data.beans.country;

import android.util.Log;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class RE 
{
	private static final String THIS_FILE = "RE";

	// regex pattern in string format
	private String patternStr;
	
	// regex pattern
	Pattern pattern;
	
	// RE Pattern type
	private String type;
	
	// determine if current RE pattern is allowed for country specified.
	private boolean allowed;

	// pattern accessor
	public String getPattern() 
	{
		return patternStr;
	}

	// type accessor
	public String getType() 
	{
		return type;
	}

	// return allowed flag
	public boolean isAllowed() 
	{
		return allowed;
	}

	// pattern setter
	// pattern is always case-insensitive
	public void setPattern(String str)
	{
		try
		{
			// If the syntax is invalid, both pattern and patternStr keep their previous values.
			// isInit then reflects the last pattern that compiled, or fails if none did.
			pattern = Pattern.compile(str, Pattern.CASE_INSENSITIVE);
			
			if(pattern != null)
			{
				patternStr = str;
			}
		} 
		catch(PatternSyntaxException e) 
		{
			e.printStackTrace();
		}
	}

	// type setter
	public void setType(String type) 
	{
		this.type = type;
	}

	// allowed flag setter
	public void setAllowed(boolean allowed) 
	{
		this.allowed = allowed;
	}

	// RE's toString method
	public String toString() 
	{
		return "Type:" + type + ", Pattern:" + patternStr + ", Allowed:" + allowed;
	}

	// returns whether this RE is valid of not. 
	// All params must be set in order for a RE to be considered valid.
	public boolean isInit()
	{
		// The allowed flag is not checked. An RE with allowed set to false can still be init.
		boolean result = false;
		Log.i(THIS_FILE, "isInit() --- checking init stat");
		if(pattern != null && patternStr != null && patternStr.length() > 0 
				&& type != null && type.length() > 0)
		{
			Log.i(THIS_FILE, "isInit() --- its init");
			result = true;
		}
		else
		{
			Log.i(THIS_FILE, "isInit() --- its NOT init");
		}
		
		return result;
	}
}
