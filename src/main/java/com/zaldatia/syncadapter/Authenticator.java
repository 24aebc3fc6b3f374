package com.zaldatia.syncadapter;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zaldatia.utils.PhoenixPreference;

/**
 * The app's account, which the phone's contacts are synced under (ZaldatiaMain.addSyncAccount):
 * it is the signed-in user's number with the user's password. Before the user has signed in to
 * the app, adding one shows AuthenticatorActivity, which sends the user to the app. The account
 * has no auth tokens, features or properties: the app sends its credentials itself.
 */
public class Authenticator extends AbstractAccountAuthenticator {

	private final Context context;

	public Authenticator(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
			String[] requiredFeatures, Bundle options) {
		Bundle result = new Bundle();
		if (!PhoenixPreference.isLoggedIn(context)) {
			Intent intent = new Intent(context, AuthenticatorActivity.class);
			intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
			result.putParcelable(AccountManager.KEY_INTENT, intent);
			return result;
		}
		Account account = new Account(PhoenixPreference.getUserName(context), accountType);
		AccountManager.get(context).addAccountExplicitly(account, PhoenixPreference.getPassword(context), null);
		result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
		result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
		return result;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
		Bundle result = new Bundle();
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, features.length == 0);
		return result;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		throw new UnsupportedOperationException("the account has no properties");
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
		throw new UnsupportedOperationException("the account's credentials are the app's sign-in");
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options) {
		throw new UnsupportedOperationException("the account's credentials are the app's sign-in");
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options) {
		throw new UnsupportedOperationException("the account has no auth tokens");
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		throw new UnsupportedOperationException("the account has no auth tokens");
	}
}
