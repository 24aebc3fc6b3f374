package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.android.vending.billing.MarketBillingService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The phone's Market app, as far as the app's in-app billing reaches it: its billing service (the
 * stand-in com.android.vending.billing.MarketBillingService, which answers unpaid unless a test set
 * a purchase) installed in the package com.android.vending, answering the billing action the app
 * binds with, as the system finds and binds it. The Market's buy page, which the app opens from the
 * PendingIntent the service gave, is a start of that same service ({@link #takes}).
 */
public final class Market {
	static final String PACKAGE = "com.android.vending";
	static final String BILLING_ACTION = "com.android.vending.billing.MarketBillingService.BIND";

	private static ServiceController<MarketBillingService> service;

	private Market() {
	}

	public static void install(Application app) {
		ComponentName component = new ComponentName(PACKAGE, MarketBillingService.class.getName());
		ShadowPackageManager packages = shadowOf(app.getPackageManager());
		packages.addServiceIfNotPresent(component);
		packages.addIntentFilterForService(component, new IntentFilter(BILLING_ACTION));
		service = Robolectric.buildService(MarketBillingService.class).create();
		Intent bind = new Intent(BILLING_ACTION).setComponent(component);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, service.get().onBind(bind));
	}

	/**
	 * Whether a start the app made is the Market's: the buy page runs on the Market's service, and
	 * the app's bind, which Robolectric lists among the starts, is no start.
	 */
	static boolean takes(Intent intent) {
		if (service == null || intent.getComponent() == null
				|| !intent.getComponent().getClassName().equals(MarketBillingService.class.getName())) {
			return false;
		}
		if (!BILLING_ACTION.equals(intent.getAction())) {
			service.withIntent(intent).startCommand(0, 1);
		}
		return true;
	}
}
