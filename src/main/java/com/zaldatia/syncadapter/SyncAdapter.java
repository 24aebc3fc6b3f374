package com.zaldatia.syncadapter;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

/**
 * Syncs the phone's contacts under the app's account when the system asks (after an upload, or
 * when contacts change and the account syncs automatically): the app's raw contacts of the
 * contacts that changed are made again (ContactsManager.syncDelta).
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {

	public SyncAdapter(Context context) {
		super(context, true);
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
			SyncResult syncResult) {
		ContactsManager.syncDelta(getContext(), account, null);
	}
}
