package com.zaldatia.task;

import android.os.AsyncTask;

import com.zaldatia.data.beans.SmsRateRequest;
import com.zaldatia.data.beans.SmsRateResponse;
import com.zaldatia.service.ServiceFactory;

/**
 * Fetches the SMS rate for a request in the background. The listener gets onPreExecute first and
 * then a single onTaskResult with the response and any stored exception. The response is null when
 * the service call throws.
 */
public class GetSMSRateTask extends AsyncTask<Void, Void, SmsRateResponse>
{
    private ITaskListener<SmsRateResponse> listener;
    private Exception exception;
    SmsRateRequest request;
    
    public GetSMSRateTask(ITaskListener<SmsRateResponse> tasklistener, SmsRateRequest request)
    {
        listener = tasklistener;
        this.request = request;
    }
    
    @Override
    protected void onPostExecute(SmsRateResponse callRateResponse) 
    {
        super.onPostExecute(callRateResponse);
        if (listener != null) 
        {
            listener.onTaskResult(callRateResponse, exception);
            // Cleared so that a later call cannot deliver a second result.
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
    protected SmsRateResponse doInBackground(Void... theSongs)
    {
        SmsRateResponse response = null;
        try
        {
            response = ServiceFactory.getInstance().getRateService().getSmsRate(request);
        }
        catch (Exception e)
        {
            exception = e;
            // The failure is stored for the listener and printed to standard error instead of
            // going through Logger.
            e.printStackTrace();
        }
        return response;
    }

    public void setTaskListener(ITaskListener<SmsRateResponse> listener) 
    {
        this.listener = listener;
    }
}
