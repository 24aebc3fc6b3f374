/*
 * Fetches missed calls by posting the request's own URL and parameters through the injected
 * IHttpApi and parsing the response body into a MissedCallServiceResponse.
 */
package com.zaldatia.service;

import com.zaldatia.data.beans.MissedCallServiceRequest;
import com.zaldatia.data.beans.MissedCallServiceResponse;
import com.zaldatia.http.IHttpApi;
import com.zaldatia.service.interfaces.IMissedCallService;

import java.io.IOException;
import java.net.ConnectException;

public class MissedCallService implements IMissedCallService {

	private IHttpApi httpApi;
	
	public MissedCallService(IHttpApi httpApi) {
		this.httpApi = httpApi;
	}
	
	@Override
	public MissedCallServiceResponse fetchMissedCalls(MissedCallServiceRequest request)
			throws ConnectException, IllegalArgumentException, IOException {
		// Connection, I/O and argument exceptions from building or running the request propagate
		// to the caller unchanged.
		MissedCallServiceResponse response = MissedCallServiceResponse.parseFromString(
				httpApi.doHttpRequest(httpApi.createHttpPost(request.getUrl(), request.toHttpParams())));
		
		return response;
	}

}
