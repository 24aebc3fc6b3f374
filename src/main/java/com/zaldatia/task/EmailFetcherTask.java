package com.zaldatia.task;

import android.content.Context;
import android.os.AsyncTask;

import com.zaldatia.utils.AccountUtils;

/**
 * Takes the first possible phone number from the device user profile and hands it to the listener
 * as a string. On any failure, such as an empty list, the exception is kept and "" is passed.
 */
public class EmailFetcherTask extends AsyncTask<Void, Void, String> {
    private ITaskListener listener;
    private Context context;
    private Exception exception;
    
    public EmailFetcherTask(ITaskListener listener, Context ctx) {
        this.listener = listener;
        context = ctx;
    }

    @Override
    protected String doInBackground(Void... params) {
    	String userEmail = "";

    	try {
    		userEmail = AccountUtils.getUserProfile(context).possiblePhoneNumbers().get(0).toString();
    	} catch (Exception ex) {
    		exception = ex;
    	}

        return userEmail;
    }

    @Override
    protected void onPostExecute(String username) {
        // There is no null check here, so the listener given to the constructor must be non-null.
        listener.onTaskResult(username, exception);
        super.onPostExecute(username);
    }

}
