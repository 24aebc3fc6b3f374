/*
 * Holds process-wide static state: a shared catalog of entries that pair a package identifier and
 * name with a managed or unmanaged flag, several mutable static strings, and a random digit-string
 * builder.
 */
package com.zaldatia.utils;

import java.util.ArrayList;

public class Utils {

	public static final String TAG = "Utils";

    public static class CatalogEntry {
        public String packageIdentifier;
        public String packageName;
        public Managed managed;

        public CatalogEntry(String packageIdentifier, String packageName, Managed managed) {
            this.packageIdentifier = packageIdentifier;
            this.packageName = packageName;
            this.managed = managed;
        }
    }
    
    public static String stringPackages = null;    
    public static String payloadString = "";
    public static String nonceString = "";
    public static String phoneNumber = "PhoneNumber";
    private static String jsonNonce = null;

    public enum Managed {
        MANAGED,
        UNMANAGED
    }
	
    // Builds a ten-digit string from five random two-digit numbers (10-99)
    public static String createRandomNumber() {
    	// `Math.random()*90` lies in [0, 90), so adding 10 and truncating gives 10 to 99. For
    	// example, 0.5 gives 55, so no part ever has a leading zero and the result always has
    	// exactly ten characters.
    	String s1 = "" + (int)(Math.random()*90 + 10);
    	String s2 = "" + (int)(Math.random()*90 + 10);
    	String s3 = "" + (int)(Math.random()*90 + 10);
    	String s4 = "" + (int)(Math.random()*90 + 10);
    	String s5 = "" + (int)(Math.random()*90 + 10);
    	String str = s1 + s2 + s3 + s4 + s5;
    	return str; 
    }
	
	/**
	 * Only the reference is final; the list itself is shared and mutable by any caller.
	 */
	public static final ArrayList<CatalogEntry> CATALOG = new ArrayList<CatalogEntry>();

}
