/*
 * Holds country data: a schema version string, a Vector of Country objects and a default MCC, each
 * set through its own setter. Lookups scan the vector by name or by MCC, both ignoring case, so
 * setCountryVector must be called before any method that walks the vector.
 */
package com.zaldatia.data.beans.country;

import java.util.ArrayList;
import java.util.Vector;

/*
 * 1) Information in the xmlDocument object.
 * 	a) XML Schema Version
 * 	b) a vector of country objects
 * 	c) the default country MCC
 * 2) Each country has a String country name
 * 	and a list of MCCs that are associated with that country name.
 */
public class XMLDocument {
	private String xmlVersion="";
	/**
	 * Starts null; getDocumentAsString, getCountryNamesList and both lookups dereference it
	 * without a check, so they throw NullPointerException until a vector is set.
	 */
	private Vector<Country> countryVector = null;
	private String defaultCountryMCC;

	public String getXMLVersion(){
		return xmlVersion;
	}

	public Vector<Country> getCountryVector(){
		return countryVector;
	}

	public void setXMLVersion(String xmlVersion){
		this.xmlVersion = xmlVersion;
	}

	public void setCountryVector(Vector<Country> countryVector){
		this.countryVector = countryVector;
	}

	public String getDocumentAsString(){
		String output = "";
		output += "XML Version = " + xmlVersion; output += "\n\n";
		for(int i = 0; i < countryVector.size(); i++){
			output += countryVector.get(i).toString(); output += "\n";
		}
		return output;		
	}

	public String[] getCountryNamesList(){
		String[] countryNames = new String[countryVector.size()];
		for(int i = 0; i < countryVector.size(); i++){
			countryNames[i] = countryVector.get(i).getCountryName();
		}
		return countryNames;
	}
	/**
	 * Returns the first country whose name matches ignoring case, or null when none does or the
	 * vector is empty.
	 */
	public Country getSelectedCountry(String name){
		Country selectedCountry = null, tempCountry;
		for(int i = 0; i < countryVector.size(); i++){
			tempCountry = countryVector.get(i);
			if(tempCountry.getCountryName().equalsIgnoreCase(name)){
				selectedCountry = tempCountry;
				break;
			}
		}
		return selectedCountry;
	}

	/**
	 * The break leaves only the inner MCC loop, so the scan goes on through later countries: if an
	 * MCC is listed under two countries, the later one is returned, and null when no country lists
	 * it.
	 */
	public Country getSelectedCountryWithMCC(String mcc){
		Country selectedCountry = null, tempCountry;
		ArrayList<String> mccs;
		int size;
		for(int i = 0; i < countryVector.size(); i++){
			tempCountry = countryVector.get(i);
			mccs = tempCountry.getCountryMCCs();
			size = mccs.size();
			for(int j = 0; j < size; j++){
				if(mccs.get(j).equalsIgnoreCase(mcc)){
					selectedCountry = tempCountry;
					break;
				}
			}
		}
		return selectedCountry;		
	}

    public void setDefaultCountryMCC(String pDefaultCountryMCC) {
        this.defaultCountryMCC = pDefaultCountryMCC;
    }

    public String getDefaultCountryMCC() {
        return defaultCountryMCC;
    }

}
