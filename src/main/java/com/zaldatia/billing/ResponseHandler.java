package com.zaldatia.billing;

import android.app.PendingIntent;
import android.content.Intent;

import com.zaldatia.log.Logger;

/**
 * Hands the answers of in-app billing to the one registered PurchaseObserver, each posted to the
 * observer's Handler. Answers that arrive while no observer is registered are dropped.
 */
public class ResponseHandler {
	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	/**
	 * Only the registered observer is removed; another one stays registered.
	 */
	public static synchronized void unregister(PurchaseObserver observer) {
		if (sPurchaseObserver == observer) {
			sPurchaseObserver = null;
		}
	}

	private static synchronized PurchaseObserver getObserver() {
		return sPurchaseObserver;
	}

	static void checkBillingSupportedResponse(final boolean supported) {
		final PurchaseObserver observer = getObserver();
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					observer.onBillingSupported(supported);
				}
			});
		}
	}

	/**
	 * The buy page is started from the observer's activity; without an observer it is not shown.
	 */
	static void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
		PurchaseObserver observer = getObserver();
		if (observer == null) {
			Logger.w("No purchase observer to show the buy page");
			return;
		}
		observer.startBuyPageActivity(pendingIntent, intent);
	}

	static void purchaseResponse(final Consts.PurchaseState purchaseState, final String productId,
			final int quantity, final long purchaseTime, final String developerPayload) {
		final PurchaseObserver observer = getObserver();
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					observer.onPurchaseStateChange(purchaseState, productId, quantity, purchaseTime, developerPayload);
				}
			});
		}
	}

	static void responseCodeReceived(final BillingService.RequestPurchase request,
			final Consts.ResponseCode responseCode) {
		final PurchaseObserver observer = getObserver();
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					observer.onRequestPurchaseResponse(request, responseCode);
				}
			});
		}
	}

	static void responseCodeReceived(final BillingService.RestoreTransactions request,
			final Consts.ResponseCode responseCode) {
		final PurchaseObserver observer = getObserver();
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					observer.onRestoreTransactionsResponse(request, responseCode);
				}
			});
		}
	}
}
