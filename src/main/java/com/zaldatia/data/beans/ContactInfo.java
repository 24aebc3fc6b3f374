package com.zaldatia.data.beans;

/**
 * Plain holder for a contact's rate, currency, free minutes and package. Numeric values are kept
 * as unparsed strings.
 */
public class ContactInfo {

	/**
	 * Sets every field at once with no checks, so nulls and empty strings are stored as given.
	 */
	public ContactInfo(String rate, String baseCurrency, String freeMinutes, String packageName, boolean zaldatiaUser) {
		super();
		this.rate = rate;
		this.baseCurrency = baseCurrency;
		this.freeMinutes = freeMinutes;
		this.packageName = packageName;
		this.zaldatiaUser = zaldatiaUser;
	}
	
	/**
	 * @param rate the rate to set
	 */
	public void setRate(String rate) {
		this.rate = rate;
	}
	/**
	 * @return the rate
	 */
	public String getRate() {
		return rate;
	}
	/**
	 * @param baseCurrency the baseCurrency to set
	 */
	public void setBaseCurrency(String baseCurrency) {
		this.baseCurrency = baseCurrency;
	}
	/**
	 * @return the baseCurrency
	 */
	public String getBaseCurrency() {
		return baseCurrency;
	}
	/**
	 * @param freeMinutes the freeMinutes to set
	 */
	public void setFreeMinutes(String freeMinutes) {
		this.freeMinutes = freeMinutes;
	}
	/**
	 * @return the freeMinutes
	 */
	public String getFreeMinutes() {
		return freeMinutes;
	}
	/**
	 * @param packageName the packageName to set
	 */
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	/**
	 * @return the packageName
	 */
	public String getPackageName() {
		return packageName;
	}
	/**
	 * @param zaldatiaUser the zaldatiaUser to set
	 */
	public void setZaldatiaUser(boolean zaldatiaUser) {
		this.zaldatiaUser = zaldatiaUser;
	}
	/**
	 * @return the zaldatiaUser
	 */
	public boolean isZaldatiaUser() {
		return zaldatiaUser;
	}

	private String rate;
	private String baseCurrency;
	private String freeMinutes;
	private String packageName;
	private boolean zaldatiaUser;
}
