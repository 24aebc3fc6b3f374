/*
 * Stand-in for the Market's in-app billing service (v2), the store the app's billing classes bind
 * to with the action com.android.vending.billing.MarketBillingService.BIND. It answers unpaid:
 * every request is answered RESULT_BILLING_UNAVAILABLE (billing unsupported), so no purchase is
 * made. Only a test's own call to setTestPurchase(itemId) opens it: billing is then supported, a
 * purchase of that item is made, and one of any other item is not (its buy page answers
 * RESULT_USER_CANCELED). Nothing else sets a purchase.
 *
 * It speaks the Market's protocol: sendBillingRequest answers at once with RESPONSE_CODE and, for
 * a request answered later, REQUEST_ID; REQUEST_PURCHASE adds PURCHASE_INTENT, the buy page. The
 * later answers are broadcasts to the asking package: RESPONSE_CODE (request_id, response_code),
 * IN_APP_NOTIFY (notification_id) and PURCHASE_STATE_CHANGED (inapp_signed_data, the JSON with
 * the request's nonce and the orders; inapp_signature, empty: the stand-in has no Market key).
 * The buy page is this service started through the PURCHASE_INTENT: it ends the purchase at once.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

public class MarketBillingService extends Service {

	private static final String ACTION_BUY_PAGE = "com.android.vending.billing.BUY_PAGE";
	private static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
	private static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
	private static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";

	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_DEVELOPER_ERROR = 5;
	private static final int PURCHASED = 0;

	private static String sTestPurchaseItemId;
	private static long sNextId = 1;
	private static final ArrayList<JSONObject> sOrders = new ArrayList<JSONObject>();
	private static final HashMap<String, JSONObject> sUnconfirmed = new HashMap<String, JSONObject>();

	/**
	 * For tests only: opens the store with a fresh order book, in which a purchase of itemId is
	 * made; null closes it again (billing unsupported).
	 */
	public static synchronized void setTestPurchase(String itemId) {
		sTestPurchaseItemId = itemId;
		sOrders.clear();
		sUnconfirmed.clear();
	}

	private final IMarketBillingService.Stub mBinder = new IMarketBillingService.Stub() {
		public Bundle sendBillingRequest(Bundle request) {
			return answer(request);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_BUY_PAGE.equals(intent.getAction())) {
			endPurchase(intent.getStringExtra("PACKAGE_NAME"), intent.getLongExtra("REQUEST_ID", -1),
					intent.getStringExtra("ITEM_ID"), intent.getStringExtra("DEVELOPER_PAYLOAD"));
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	private Bundle answer(Bundle request) {
		String method = request.getString("BILLING_REQUEST");
		String packageName = request.getString("PACKAGE_NAME");
		Bundle response = new Bundle();
		synchronized (MarketBillingService.class) {
			if (sTestPurchaseItemId == null) {
				response.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
				return response;
			}
			if ("CHECK_BILLING_SUPPORTED".equals(method)) {
				response.putInt("RESPONSE_CODE", RESULT_OK);
				return response;
			}
			long requestId = sNextId++;
			if ("REQUEST_PURCHASE".equals(method)) {
				Intent buyPage = new Intent(ACTION_BUY_PAGE).setClass(this, MarketBillingService.class);
				buyPage.putExtra("PACKAGE_NAME", packageName);
				buyPage.putExtra("REQUEST_ID", requestId);
				buyPage.putExtra("ITEM_ID", request.getString("ITEM_ID"));
				buyPage.putExtra("DEVELOPER_PAYLOAD", request.getString("DEVELOPER_PAYLOAD"));
				response.putParcelable("PURCHASE_INTENT", PendingIntent.getService(this, (int) requestId, buyPage,
						PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));
			} else if ("GET_PURCHASE_INFORMATION".equals(method)) {
				ArrayList<JSONObject> orders = new ArrayList<JSONObject>();
				String[] notifyIds = request.getStringArray("NOTIFY_IDS");
				for (int i = 0; notifyIds != null && i < notifyIds.length; i++) {
					if (sUnconfirmed.containsKey(notifyIds[i])) {
						orders.add(sUnconfirmed.get(notifyIds[i]));
					}
				}
				sendResponseCode(packageName, requestId, RESULT_OK);
				sendPurchaseStateChanged(packageName, request.getLong("NONCE"), orders);
			} else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
				String[] notifyIds = request.getStringArray("NOTIFY_IDS");
				for (int i = 0; notifyIds != null && i < notifyIds.length; i++) {
					sUnconfirmed.remove(notifyIds[i]);
				}
				sendResponseCode(packageName, requestId, RESULT_OK);
			} else if ("RESTORE_TRANSACTIONS".equals(method)) {
				ArrayList<JSONObject> orders = new ArrayList<JSONObject>();
				for (JSONObject order : sOrders) {
					if (order.optString("packageName").equals(packageName)) {
						orders.add(order);
					}
				}
				sendResponseCode(packageName, requestId, RESULT_OK);
				sendPurchaseStateChanged(packageName, request.getLong("NONCE"), orders);
			} else {
				response.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
				return response;
			}
			response.putInt("RESPONSE_CODE", RESULT_OK);
			response.putLong("REQUEST_ID", requestId);
			return response;
		}
	}

	/**
	 * The buy page's outcome: the purchase is made only for the item a test set.
	 */
	private void endPurchase(String packageName, long requestId, String itemId, String developerPayload) {
		synchronized (MarketBillingService.class) {
			boolean purchased = itemId != null && itemId.equals(sTestPurchaseItemId);
			sendResponseCode(packageName, requestId, purchased ? RESULT_OK : RESULT_USER_CANCELED);
			if (!purchased) {
				return;
			}
			String notificationId = String.valueOf(sNextId++);
			JSONObject order = new JSONObject();
			try {
				order.put("notificationId", notificationId);
				order.put("orderId", "order-" + notificationId);
				order.put("packageName", packageName);
				order.put("productId", itemId);
				order.put("purchaseTime", System.currentTimeMillis());
				order.put("purchaseState", PURCHASED);
				if (developerPayload != null) {
					order.put("developerPayload", developerPayload);
				}
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			sOrders.add(order);
			sUnconfirmed.put(notificationId, order);
			Intent notify = new Intent(ACTION_NOTIFY).setPackage(packageName);
			notify.putExtra("notification_id", notificationId);
			sendBroadcast(notify);
		}
	}

	private void sendResponseCode(String packageName, long requestId, int responseCode) {
		Intent intent = new Intent(ACTION_RESPONSE_CODE).setPackage(packageName);
		intent.putExtra("request_id", requestId);
		intent.putExtra("response_code", responseCode);
		sendBroadcast(intent);
	}

	private void sendPurchaseStateChanged(String packageName, long nonce, ArrayList<JSONObject> orders) {
		JSONObject signedData = new JSONObject();
		try {
			signedData.put("nonce", nonce);
			signedData.put("orders", new JSONArray(orders));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		Intent intent = new Intent(ACTION_PURCHASE_STATE_CHANGED).setPackage(packageName);
		intent.putExtra("inapp_signed_data", signedData.toString());
		intent.putExtra("inapp_signature", "");
		sendBroadcast(intent);
	}
}
