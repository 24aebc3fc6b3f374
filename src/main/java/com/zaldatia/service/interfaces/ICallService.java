package com.zaldatia.service.interfaces;

import com.zaldatia.Zaldatia;

/**
 * Calculates the type of call to place.
 *
 */
public interface ICallService {

	/**
	 * Returns an int call type chosen from the Zaldatia state and addCompleted.
	 */
	public int calculateCallType(Zaldatia zaldatia, boolean addCompleted);
}
