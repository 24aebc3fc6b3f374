package com.zaldatia.task;

import android.os.AsyncTask;

import com.zaldatia.data.beans.CallRateRequest;
import com.zaldatia.data.beans.CallRateResponse;
import com.zaldatia.log.Logger;
import com.zaldatia.service.ServiceFactory;

/**
 * Fetches the call rate for a request in the background and reports it through ITaskListener. Only
 * the first element of the service's result array is used. An empty array throws
 * ArrayIndexOutOfBoundsException, and a null array throws NullPointerException. Both are caught
 * and stored, and the listener then receives a null response with that exception.
 */
public class GetRateTask extends AsyncTask<Void, Void, CallRateResponse>
{
	private ITaskListener<CallRateResponse> listener;
	private Exception exception;
	private CallRateRequest callRateRequest;
	
	public GetRateTask(ITaskListener<CallRateResponse> tasklistener, CallRateRequest request)
	{
		listener = tasklistener;
		callRateRequest = request;
	}
	
    @Override
    protected void onPostExecute(CallRateResponse callRateResponse) 
    {
        super.onPostExecute(callRateResponse);
        if (listener != null) 
        {
            listener.onTaskResult(callRateResponse, exception);
            // Clearing the listener limits delivery to one result.
            listener = null;
        }
    }

    @Override
    protected void onPreExecute() 
    {
        super.onPreExecute();
        if (listener != null)
        {
            listener.onPreExecute();
        }
    }

    @Override
    protected CallRateResponse doInBackground(Void... theSongs)
    {
        CallRateResponse response = null;
        try {
            response = ServiceFactory.getInstance().getRateService().getCallRate(callRateRequest)[0];
        }
        catch (Exception e)
        {
            exception = e;
            Logger.e(e.getMessage(), e);
        }
        return response;
    }

    public void setTaskListener(ITaskListener<CallRateResponse> taskListener)
    {
        listener = taskListener;
    }
}
