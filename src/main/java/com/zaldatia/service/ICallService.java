/*
 * Declares a single method that turns a Zaldatia service into an int decision code.
 */
package com.zaldatia.service;

import com.zaldatia.Zaldatia;

public interface ICallService {

	public int shouldZaldatiaPickCall(Zaldatia zaldatiaService);
	
}
