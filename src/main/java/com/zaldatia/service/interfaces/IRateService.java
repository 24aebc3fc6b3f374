/*
 * Declares four server lookups, each taking a request object and returning a response: balance,
 * call rate, SMS rate and reward values. Each may throw IllegalArgumentException, ConnectException
 * or IOException.
 */
package com.zaldatia.service.interfaces;

import com.zaldatia.data.beans.CallRateRequest;
import com.zaldatia.data.beans.CallRateResponse;
import com.zaldatia.data.beans.CheckBalanceRequest;
import com.zaldatia.data.beans.CheckBalanceResponse;
import com.zaldatia.data.beans.RewardValuesRequest;
import com.zaldatia.data.beans.RewardValuesResponse;
import com.zaldatia.data.beans.SmsRateRequest;
import com.zaldatia.data.beans.SmsRateResponse;

import java.io.IOException;
import java.net.ConnectException;

/**
 * Fetches call, SMS and reward rates from server.
 * Also deals with balance check API.
 *
 */
public interface IRateService {
	public CheckBalanceResponse getBalance(CheckBalanceRequest resquest)
			throws IllegalArgumentException, ConnectException, IOException;

	/**
	 * Returns an array of responses, while the other three lookups each return a single one.
	 */
	public CallRateResponse[] getCallRate(CallRateRequest request)
			throws IllegalArgumentException, ConnectException, IOException;

	public SmsRateResponse getSmsRate(SmsRateRequest request)
			throws IllegalArgumentException, ConnectException, IOException;

	public RewardValuesResponse getRewardRate(RewardValuesRequest request)
			throws IllegalArgumentException, ConnectException, IOException;
}
