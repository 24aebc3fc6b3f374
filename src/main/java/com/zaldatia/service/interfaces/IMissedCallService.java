/*
 * Declares one call that fetches missed calls from the server for a request object, returning a
 * response object or throwing on connection or I/O failure.
 */
package com.zaldatia.service.interfaces;

import com.zaldatia.data.beans.MissedCallServiceRequest;
import com.zaldatia.data.beans.MissedCallServiceResponse;

import java.io.IOException;
import java.net.ConnectException;

/**
 * Fetches missed call from server.
 *
 */
public interface IMissedCallService {
	public MissedCallServiceResponse fetchMissedCalls(MissedCallServiceRequest request) throws ConnectException, IllegalArgumentException, IOException;
}
