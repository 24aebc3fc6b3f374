/*
 * Implements IAccessNumber by passing the access number to ContactsManager.addContact, together
 * with the context's content resolver and an empty string for the argument after the name.
 */
package com.zaldatia.template;

import android.content.Context;

import com.zaldatia.R;
import com.zaldatia.syncadapter.ContactsManager;

public class AccessNumberImpl implements IAccessNumber {

	private Context context;

	public AccessNumberImpl(Context context) {
		this.context = context;
	}

	@Override
	public void addAccessNumber(String accessNumber) {
		// The contact name is zaldatia_connecting_via formatted with the app name.
		ContactsManager.addContact(context, context.getString(R.string.zaldatia_connecting_via, context.getString(R.string.app_name)), "", accessNumber, context.getContentResolver());
	}

}
