package com.zaldatia.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the Market's billing broadcasts (Consts.ACTION_RESPONSE_CODE, ACTION_NOTIFY,
 * ACTION_PURCHASE_STATE_CHANGED) and forwards each, with its action and extras, to BillingService.
 */
public class BillingReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		intent.setClass(context, BillingService.class);
		context.startService(intent);
	}
}
