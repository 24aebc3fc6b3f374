package com.zaldatia.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;

import com.zaldatia.log.Logger;

/**
 * Receives the answers of in-app billing on its activity's Handler. Register it with
 * ResponseHandler.register while its activity shows; ResponseHandler posts each answer to the
 * Handler given here and starts the Market's buy page from the activity.
 */
public abstract class PurchaseObserver {
	private final Activity mActivity;
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
	}

	/**
	 * The Market's answer to BillingService.checkBillingSupported.
	 */
	public abstract void onBillingSupported(boolean supported);

	/**
	 * An order of itemId changed state; quantity is the number of orders of that item in that
	 * state in the same answer.
	 */
	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity,
			long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode);

	void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
		try {
			mActivity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			Logger.e("Cannot start the buy page", e);
		}
	}

	void post(Runnable callback) {
		mHandler.post(callback);
	}
}
