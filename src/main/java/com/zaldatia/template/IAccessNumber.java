/*
 * One hook that takes an access number; AccessNumberImpl saves it as a contact.
 */
package com.zaldatia.template;

public interface IAccessNumber {
	public void addAccessNumber(String accessNumber);
}
