/*
 * Two contact list choices: all contacts, or the app's contacts only.
 */
package com.zaldatia.data.beans;

public enum ContactType {
	E_ALL_CONTACTS, E_APP_CONTACTS;
}
