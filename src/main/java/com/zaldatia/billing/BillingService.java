package com.zaldatia.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.zaldatia.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

/**
 * In-app billing through the Market's billing service (protocol version 2). A screen creates one,
 * gives it its Context with setContext and calls checkBillingSupported and requestPurchase; the
 * service is bound on the first request, and requests made before it is connected wait for it.
 * The Market answers later by broadcasts, which BillingReceiver hands to this class started as a
 * Service: a request's response code, a notification that an order changed (its purchase
 * information is then asked for) and the orders' new states, which are confirmed once received.
 * Order states are taken only from an answer that carries a nonce this class sent.
 */
public class BillingService extends Service implements ServiceConnection {

	private static final SecureRandom RANDOM = new SecureRandom();

	/** Requests sent and waiting for their response code, by request id (shared by all instances). */
	private static final HashMap<Long, BillingRequest> sSentRequests = new HashMap<Long, BillingRequest>();

	/** Nonces sent with requests whose order states have not arrived yet. */
	private static final HashSet<Long> sKnownNonces = new HashSet<Long>();

	private IMarketBillingService mService;
	private boolean mBound;
	private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();

	/**
	 * A request to the Market. startId is the start this instance runs it for, -1 when a screen
	 * made it; the started service stops once the request has run.
	 */
	abstract class BillingRequest {
		private final int mStartId;
		protected long mRequestId = Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
		private boolean mAccepted;

		BillingRequest(int startId) {
			mStartId = startId;
		}

		/**
		 * Runs the request now or, before the service is connected, once it is. Returns false when
		 * the service cannot be bound or the Market refused the request at once.
		 */
		public boolean runRequest() {
			if (runIfConnected()) {
				return mAccepted;
			}
			if (bindToMarketBilling()) {
				mPendingRequests.add(this);
				return true;
			}
			stop();
			return false;
		}

		boolean runIfConnected() {
			if (mService == null) {
				return false;
			}
			try {
				mAccepted = run();
			} catch (RemoteException e) {
				Logger.e("Billing request failed", e);
				unbind();
				return false;
			}
			stop();
			return true;
		}

		void stop() {
			if (mStartId >= 0) {
				stopSelf(mStartId);
			}
		}

		protected Bundle makeRequestBundle(String method) {
			Bundle request = new Bundle();
			request.putString(Consts.BILLING_REQUEST_METHOD, method);
			request.putInt(Consts.BILLING_REQUEST_API_VERSION, Consts.BILLING_API_VERSION);
			request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, getPackageName());
			return request;
		}

		/**
		 * Sends the request and keeps it under the request id the Market gave, to receive its
		 * response code later.
		 */
		protected Bundle send(Bundle request) throws RemoteException {
			Bundle response = mService.sendBillingRequest(request);
			mRequestId = response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID,
					Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
			if (mRequestId != Consts.BILLING_RESPONSE_INVALID_REQUEST_ID) {
				sSentRequests.put(mRequestId, this);
			}
			return response;
		}

		/**
		 * Reports the Market's immediate answer when it refused the request; returns whether it
		 * accepted it.
		 */
		protected boolean accepted(Bundle response) {
			Consts.ResponseCode responseCode = Consts.ResponseCode.valueOf(
					response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE));
			if (responseCode != Consts.ResponseCode.RESULT_OK) {
				responseCodeReceived(responseCode);
				return false;
			}
			return true;
		}

		/**
		 * Sends the request; returns whether the Market accepted it.
		 */
		protected abstract boolean run() throws RemoteException;

		protected abstract void responseCodeReceived(Consts.ResponseCode responseCode);
	}

	class CheckBillingSupported extends BillingRequest {
		CheckBillingSupported() {
			super(-1);
		}

		@Override
		protected boolean run() throws RemoteException {
			Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED");
			request.putString(Consts.BILLING_REQUEST_ITEM_TYPE, Consts.ITEM_TYPE_INAPP);
			Bundle response = send(request);
			responseCodeReceived(Consts.ResponseCode.valueOf(response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE)));
			return true;
		}

		@Override
		protected void responseCodeReceived(Consts.ResponseCode responseCode) {
			ResponseHandler.checkBillingSupportedResponse(responseCode == Consts.ResponseCode.RESULT_OK);
		}
	}

	/**
	 * Asks the Market to sell mProductId; a renewable product is sold as a subscription. The
	 * Market's buy page is started from the registered observer's activity.
	 */
	public class RequestPurchase extends BillingRequest {
		public final String mProductId;
		private final String mDeveloperPayload;
		private final boolean mRenewable;

		public RequestPurchase(String productId, String developerPayload, boolean renewable) {
			super(-1);
			mProductId = productId;
			mDeveloperPayload = developerPayload;
			mRenewable = renewable;
		}

		@Override
		protected boolean run() throws RemoteException {
			Bundle request = makeRequestBundle("REQUEST_PURCHASE");
			request.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
			request.putString(Consts.BILLING_REQUEST_ITEM_TYPE,
					mRenewable ? Consts.ITEM_TYPE_SUBSCRIPTION : Consts.ITEM_TYPE_INAPP);
			if (mDeveloperPayload != null) {
				request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
			}
			Bundle response = send(request);
			if (!accepted(response)) {
				return false;
			}
			PendingIntent buyPage = response.getParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT);
			if (buyPage == null) {
				responseCodeReceived(Consts.ResponseCode.RESULT_ERROR);
				return false;
			}
			ResponseHandler.buyPageIntentResponse(buyPage, new Intent());
			return true;
		}

		@Override
		protected void responseCodeReceived(Consts.ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	/**
	 * Asks the Market for the states of all orders of this app; they arrive as purchase state
	 * changes.
	 */
	public class RestoreTransactions extends BillingRequest {
		long mNonce;

		public RestoreTransactions() {
			super(-1);
		}

		@Override
		protected boolean run() throws RemoteException {
			mNonce = addNonce();
			Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");
			request.putLong(Consts.BILLING_REQUEST_NONCE, mNonce);
			return accepted(send(request));
		}

		@Override
		protected void responseCodeReceived(Consts.ResponseCode responseCode) {
			if (responseCode != Consts.ResponseCode.RESULT_OK) {
				removeNonce(mNonce);
			}
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	class GetPurchaseInformation extends BillingRequest {
		long mNonce;
		final String[] mNotifyIds;

		GetPurchaseInformation(int startId, String[] notifyIds) {
			super(startId);
			mNotifyIds = notifyIds;
		}

		@Override
		protected boolean run() throws RemoteException {
			mNonce = addNonce();
			Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
			request.putLong(Consts.BILLING_REQUEST_NONCE, mNonce);
			request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
			return accepted(send(request));
		}

		@Override
		protected void responseCodeReceived(Consts.ResponseCode responseCode) {
			if (responseCode != Consts.ResponseCode.RESULT_OK) {
				removeNonce(mNonce);
				Logger.w("Purchase information not given: " + responseCode);
			}
		}
	}

	class ConfirmNotifications extends BillingRequest {
		final String[] mNotifyIds;

		ConfirmNotifications(int startId, String[] notifyIds) {
			super(startId);
			mNotifyIds = notifyIds;
		}

		@Override
		protected boolean run() throws RemoteException {
			Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
			request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
			return accepted(send(request));
		}

		@Override
		protected void responseCodeReceived(Consts.ResponseCode responseCode) {
			if (responseCode != Consts.ResponseCode.RESULT_OK) {
				Logger.w("Notifications not confirmed: " + responseCode);
			}
		}
	}

	/**
	 * Lets a screen use this instance with the screen's Context, without starting it as a Service.
	 */
	public void setContext(Context context) {
		attachBaseContext(context);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Handles a broadcast of the Market forwarded by BillingReceiver.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent == null ? null : intent.getAction();
		if (Consts.ACTION_NOTIFY.equals(action)) {
			String notifyId = intent.getStringExtra(Consts.NOTIFICATION_ID);
			new GetPurchaseInformation(startId, new String[] { notifyId }).runRequest();
		} else if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
			purchaseStateChanged(startId, intent.getStringExtra(Consts.INAPP_SIGNED_DATA));
		} else {
			if (Consts.ACTION_RESPONSE_CODE.equals(action)) {
				long requestId = intent.getLongExtra(Consts.INAPP_REQUEST_ID, Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
				int responseCode = intent.getIntExtra(Consts.INAPP_RESPONSE_CODE,
						Consts.ResponseCode.RESULT_ERROR.ordinal());
				BillingRequest request = sSentRequests.remove(requestId);
				if (request != null) {
					request.responseCodeReceived(Consts.ResponseCode.valueOf(responseCode));
				}
			}
			stopSelf(startId);
		}
		return START_NOT_STICKY;
	}

	/**
	 * Checks whether the Market supports in-app billing; the answer goes to the registered
	 * observer's onBillingSupported. Returns false when the billing service cannot be bound.
	 */
	public boolean checkBillingSupported() {
		return new CheckBillingSupported().runRequest();
	}

	/**
	 * Asks the Market to sell productId; its answers go to the registered observer. Returns false
	 * when the service cannot be bound or the Market refused at once (billing unsupported).
	 */
	public boolean requestPurchase(String productId, String developerPayload, boolean renewable) {
		return new RequestPurchase(productId, developerPayload, renewable).runRequest();
	}

	/**
	 * Reports the orders of a purchase state change to the observer and confirms their
	 * notifications. The change is ignored unless it answers a nonce this class sent.
	 */
	private void purchaseStateChanged(int startId, String signedData) {
		ArrayList<String> notifyIds = new ArrayList<String>();
		try {
			JSONObject json = new JSONObject(signedData);
			if (!removeNonce(json.optLong("nonce"))) {
				Logger.w("Purchase state change with an unknown nonce ignored");
				stopSelf(startId);
				return;
			}
			JSONArray orders = json.optJSONArray("orders");
			for (int i = 0; orders != null && i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				Consts.PurchaseState purchaseState = Consts.PurchaseState.valueOf(order.getInt("purchaseState"));
				String productId = order.getString("productId");
				int quantity = 0;
				for (int j = 0; j < orders.length(); j++) {
					JSONObject other = orders.getJSONObject(j);
					if (productId.equals(other.optString("productId"))
							&& order.getInt("purchaseState") == other.optInt("purchaseState", -1)) {
						quantity++;
					}
				}
				if (order.has("notificationId")) {
					notifyIds.add(order.getString("notificationId"));
				}
				ResponseHandler.purchaseResponse(purchaseState, productId, quantity, order.getLong("purchaseTime"),
						order.optString("developerPayload", null));
			}
		} catch (JSONException e) {
			Logger.e("Purchase state change not readable", e);
		}
		if (notifyIds.isEmpty()) {
			stopSelf(startId);
		} else {
			new ConfirmNotifications(startId, notifyIds.toArray(new String[notifyIds.size()])).runRequest();
		}
	}

	/**
	 * Binds to the service that answers the Market's billing action; false when none is installed.
	 */
	private boolean bindToMarketBilling() {
		if (!mBound) {
			Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION);
			ResolveInfo billing = getPackageManager().resolveService(intent, 0);
			if (billing == null) {
				return false;
			}
			intent.setClassName(billing.serviceInfo.packageName, billing.serviceInfo.name);
			mBound = bindService(intent, this, Context.BIND_AUTO_CREATE);
		}
		return mBound;
	}

	public void onServiceConnected(ComponentName name, IBinder service) {
		mService = IMarketBillingService.Stub.asInterface(service);
		BillingRequest request;
		while ((request = mPendingRequests.poll()) != null) {
			if (!request.runIfConnected()) {
				request.responseCodeReceived(Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE);
				request.stop();
			}
		}
		if (mService == null) {
			// Not the billing service: bind again for the next request.
			unbind();
		}
	}

	public void onServiceDisconnected(ComponentName name) {
		mService = null;
	}

	/**
	 * Unbinds from the Market's billing service, if bound.
	 */
	public void unbind() {
		if (mBound) {
			mBound = false;
			mService = null;
			unbindService(this);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unbind();
	}

	private static long addNonce() {
		long nonce = RANDOM.nextLong();
		sKnownNonces.add(nonce);
		return nonce;
	}

	private static boolean removeNonce(long nonce) {
		return sKnownNonces.remove(nonce);
	}
}
