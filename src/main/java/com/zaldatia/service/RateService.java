/*
 * Queries the server for call rates, SMS rates, account balance and reward values. Each method
 * follows the same path: the request bean supplies its URL and form parameters, IHttpApi builds
 * and runs a POST, and the body string goes to the matching response type's static parser. All
 * four share the single IHttpApi passed to the constructor and keep no other state, so their calls
 * need no particular order.
 */
package com.zaldatia.service;

import com.zaldatia.data.beans.CallRateRequest;
import com.zaldatia.data.beans.CallRateResponse;
import com.zaldatia.data.beans.CheckBalanceRequest;
import com.zaldatia.data.beans.CheckBalanceResponse;
import com.zaldatia.data.beans.RewardValuesRequest;
import com.zaldatia.data.beans.RewardValuesResponse;
import com.zaldatia.data.beans.SmsRateRequest;
import com.zaldatia.data.beans.SmsRateResponse;
import com.zaldatia.http.IHttpApi;
import com.zaldatia.service.interfaces.IRateService;

import java.io.IOException;
import java.net.ConnectException;

import okhttp3.Request;

public class RateService implements IRateService {

	private IHttpApi httpApi;
	
	public RateService(IHttpApi httpApi) {
		this.httpApi = httpApi;
	}
	
	@Override
	public CallRateResponse[] getCallRate(CallRateRequest request)
			throws IllegalArgumentException, ConnectException, IOException {
		// The call rate parser returns an array, so one request can yield several rate entries.
		Request httpPost = httpApi.createHttpPost(request.getUrl(), request.toHttpParams());
		String rawResponse = httpApi.doHttpRequest(httpPost);
		return CallRateResponse.parseFromString(rawResponse);
	}

	@Override
	public SmsRateResponse getSmsRate(SmsRateRequest smsRateRequest) throws IllegalArgumentException, ConnectException, IOException {
		// This request bean exposes its parameters through toHttpRequestParameters, and
		// SmsRateResponse parses with parseResponseString rather than parseFromString.
		Request httpPost = httpApi.createHttpPost(smsRateRequest.getUrl(), smsRateRequest.toHttpRequestParameters());
		return SmsRateResponse.parseResponseString(httpApi.doHttpRequest(httpPost));
	}

	@Override
	public CheckBalanceResponse getBalance(CheckBalanceRequest request)
			throws IllegalArgumentException, ConnectException, IOException {
		Request httpPost = httpApi.createHttpPost(request.getUrl(), request.toHttpParams());
		// A failure from the request propagates before parsing, so no response object is produced.
		return CheckBalanceResponse.parseFromString(httpApi.doHttpRequest(httpPost));
	}

	@Override
	public RewardValuesResponse getRewardRate(
			RewardValuesRequest request) throws IllegalArgumentException,
			ConnectException, IOException {
		Request httpPost = httpApi.createHttpPost(request.getUrl(), request.toHttpParams());
		return RewardValuesResponse.parseFromString(httpApi.doHttpRequest(httpPost));
	}

}
