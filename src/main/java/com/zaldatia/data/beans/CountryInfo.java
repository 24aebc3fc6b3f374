/*
 * Plain mutable record of one country entry: a name, four short code strings, an XML version
 * string, an array of prefixes and a carabian flag, each read and written through a getter and
 * setter.
 */
package com.zaldatia.data.beans;

public class CountryInfo {

	/**
	 * All string fields start as null and stay so until their setters run.
	 */
	private String xmlVersion = null;
	private String Name = null;
	private String CC = null;
	private String MCC = null;
	private String AN = null;
	private String SC = null;
	
	/**
	 * No default, so this is null until setPrefixes; getPrefixes returns the stored array itself,
	 * so changes made through it show in this object.
	 */
	private String[] prefixes;
	
	private boolean carabian=false;

	public String getName() {
		return Name;
	}



	public void setName(String name) {
		Name = name;
	}



	public String getCC() {
		return CC;
	}



	public void setCC(String cc) {
		CC = cc;
	}



	public String getMCC() {
		return MCC;
	}



	public void setMCC(String mcc) {
		MCC = mcc;
	}



	public String getAN() {
		return AN;
	}



	public void setAN(String an) {
		AN = an;
	}



	public String getSC() {
		return SC;
	}



	public void setSC(String sc) {
		SC = sc;
	}



	public String getXmlVersion() {
		return xmlVersion;
	}



	public void setXmlVersion(String xmlVersion) {
		this.xmlVersion = xmlVersion;
	}



	public void setCarabian(boolean carabian) {
		this.carabian = carabian;
	}



	public boolean isCarabian() {
		return carabian;
	}



	public void setPrefixes(String[] prefixes) {
		this.prefixes = prefixes;
	}



	public String[] getPrefixes() {
		return prefixes;
	}
	
	
	
}
