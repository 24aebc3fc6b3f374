package com.zaldatia.data.beans;

import android.graphics.Bitmap;

/**
 * A phone number with the name and photo of the contact it belongs to, as ContactDataFetcher
 * finds them. Name and photo stay null when no contact matches.
 */
public class ContactData {
	private String phoneNumber;
	private String contactName;
	private Bitmap photo;

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getContactName() {
		return contactName;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public Bitmap getPhoto() {
		return photo;
	}

	public void setPhoto(Bitmap photo) {
		this.photo = photo;
	}

}
