/*
 * Starts the system flow for adding a Google account and then finishes itself at once. When the
 * flow reports an account of type com.google, the callback starts C2DM registration again.
 * Cancellation, authenticator and I/O failures are only logged. Because the handler is null, the
 * callback is delivered on the main thread.
 */
package com.zaldatia.c2dm;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.os.Bundle;

import com.zaldatia.log.Logger;

import java.io.IOException;

public class GoogleAccountAdderLauncher extends Activity
{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		AccountManager accountManager = AccountManager.get(this);
		// The activity is passed in so that AccountManager can launch the account setup screen
		// from it.
		accountManager.addAccount("com.google", null, null, null, this, new AccountManagerCallback<Bundle>()
		{
			public void run(AccountManagerFuture<Bundle> accountManagerHandle)
			{
				try
				{
					String type = accountManagerHandle.getResult().getString(AccountManager.KEY_ACCOUNT_TYPE);
					// The account type is compared ignoring case; other account types leave
					// registration alone.
					if(type.equalsIgnoreCase("com.google")){
						C2DMessaging.register(GoogleAccountAdderLauncher.this);
					}
				}
				catch (OperationCanceledException e)
				{
					Logger.e(e.getMessage(), e);
				}
				catch (AuthenticatorException e)
				{
					Logger.e(e.getMessage(), e);
				}
				catch (IOException e)
				{
					Logger.e(e.getMessage(), e);
				}				
			}
		},
		null);
		finish();
	}

	
}
