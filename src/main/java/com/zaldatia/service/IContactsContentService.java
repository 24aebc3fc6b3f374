/*
 * Declares a lookup from an Android Context and a number to a name string.
 */
package com.zaldatia.service;

import android.content.Context;

public interface IContactsContentService {

	String getContactName(Context context, String number);

}
