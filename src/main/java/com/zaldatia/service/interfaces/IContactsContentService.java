package com.zaldatia.service.interfaces;

import android.content.Context;

/**
 * Content provider to fetch contact details.
 *
 */
public interface IContactsContentService {
	/**
	 * Returns the name stored for phoneNumber; the no-match result is left to the implementation.
	 */
	public String getContactName(Context ctx, String phoneNumber);
}
