/*
 * Sets a Market that sells credit_5 and listens to what the app's billing classes report through
 * an observer registered with ResponseHandler. A purchase-state broadcast that answers no request
 * of the app must be ignored. Buying the package must then report the request's RESULT_OK followed
 * by PURCHASED, with the order id from the backend's /package_confirmation answer as the payload.
 */
package com.zaldatia.ui.topup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.MarketBillingService;
import com.zaldatia.billing.BillingService;
import com.zaldatia.billing.Consts;
import com.zaldatia.billing.PurchaseObserver;
import com.zaldatia.billing.ResponseHandler;
import com.zaldatia.ui.AddCreditScreen;

import backend.Backend;
import host.Device;
import host.DeviceRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(DeviceRunner.class)
public class PurchaseTest {
	@Test
	public void aPurchaseTheMarketMakesReachesTheBillingClassesWithTheOrdersPayload() throws Exception {
		// this test's own Market sells the package
		MarketBillingService.setTestPurchase("credit_5");
		final Device device = Device.start().signUp("447700900313").awaitScreen("ZaldatiaMain");
		device.tap("topUpDashboard").tap("btnVerifyNow").tap("btnVerifyPin").awaitScreen("AddCreditScreen");
		// With a test purchase set, billing is supported, so the billing-not-supported dialog
		// never exists on this screen.
		assertNull(shadowOf(device.screen()).getDialogById(AddCreditScreen.DIALOG_BILLING_NOT_SUPPORTED_ID));

		// what the app's billing classes report, heard in the screen's place
		final List<String> heard = new ArrayList<String>();
		// Its Handler is on the main looper, so its callbacks run when the test's settle and await
		// let that looper work.
		ResponseHandler.register(new PurchaseObserver(device.screen(), new Handler(Looper.getMainLooper())) {
			@Override
			public void onBillingSupported(boolean supported) {
			}

			@Override
			public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity,
					long purchaseTime, String developerPayload) {
				// Each state change is stored as state, quantity, item and payload in one string,
				// so the final list comparison checks all four at once.
				heard.add(purchaseState + " " + quantity + " " + itemId + " " + developerPayload);
			}

			@Override
			public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
				heard.add(request.mProductId + " " + responseCode);
			}

			@Override
			public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
					Consts.ResponseCode responseCode) {
			}
		});

		// an order state that answers no request of the app is not believed
		device.app.sendBroadcast(new Intent(Consts.ACTION_PURCHASE_STATE_CHANGED).setPackage(device.app.getPackageName())
				.putExtra(Consts.INAPP_SIGNED_DATA, "{\"nonce\":7,\"orders\":[{\"notificationId\":\"1\",\"productId\":\"credit_10\","
						+ "\"purchaseState\":0,\"purchaseTime\":1}]}"));
		// Lets the broadcast be delivered and handled before the check that nothing was heard.
		device.settle();
		assertTrue(heard.isEmpty());

		long mark = Backend.logMark();
		device.tap("buyPackage");
		device.await("the purchase", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Two entries are expected: the purchase request's response, then the purchase
				// state change.
				return heard.size() >= 2;
			}
		});
		// Takes the order id from the pld field of /package_confirmation's logged answer; the
		// purchase must report that same id as its developer payload.
		Matcher order = Pattern.compile("\"pld\":\"([^\"]+)\"").matcher(Backend.logSince(mark));
		assertTrue(order.find());
		// The order is checked too: RESULT_OK for the request comes before the PURCHASED state,
		// for example ["credit_5 RESULT_OK", "PURCHASED 1 credit_5 order-…"].
		assertEquals(Arrays.asList("credit_5 RESULT_OK", "PURCHASED 1 credit_5 " + order.group(1)), heard);
	}
}
