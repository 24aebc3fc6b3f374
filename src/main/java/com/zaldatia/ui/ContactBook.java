/*
 * Serializable value holder that ties a contact data id to a phone number and a version string,
 * all kept as plain strings with getters and setters. The fixed serialVersionUID of 1 keeps
 * previously serialized instances readable as long as the fields stay compatible.
 */
package com.zaldatia.ui;

import java.io.Serializable;

public class ContactBook implements Serializable {

	private static final long serialVersionUID = 1L;
	private String contactDataId;
	private String contactNumber;
	private String contactVersion;

	public ContactBook(String contactDataId, String contactNumber,
			String contactVersion) {

		this.contactDataId = contactDataId;
		this.contactNumber = contactNumber;
		this.contactVersion = contactVersion;
	}

	public String getContactDataId() {
		return contactDataId;
	}

	public void setContactDataId(String contactDataId) {
		this.contactDataId = contactDataId;
	}

	public String getContactNumber() {
		return contactNumber;
	}

	public void setContactNumber(String contactNumber) {
		this.contactNumber = contactNumber;
	}

	public String getContactVersion() {
		return contactVersion;
	}

	public void setContactVersion(String contactVersion) {
		this.contactVersion = contactVersion;
	}

}
