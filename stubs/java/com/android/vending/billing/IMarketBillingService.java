/*
 * Stand-in for the binder interface of the Market's in-app billing service (v2),
 * com.android.vending.billing.IMarketBillingService, which apps compiled from its AIDL. Only the
 * local side is kept: everything here runs in one process, so asInterface hands back the service
 * object itself (see MarketBillingService, the stand-in service behind it).
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface {

	public Bundle sendBillingRequest(Bundle bundle) throws RemoteException;

	public static abstract class Stub extends Binder implements IMarketBillingService {

		private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The service behind the binder, or null when the binder is none or not this service's.
		 */
		public static IMarketBillingService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IMarketBillingService) {
				return (IMarketBillingService) local;
			}
			return null;
		}

		public IBinder asBinder() {
			return this;
		}
	}
}
