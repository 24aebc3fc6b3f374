package com.zaldatia.utils;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

/**
 * Usage tracking of the app: page views and events are queued with the time they happened and
 * written to the app's log when dispatchAnalyticsData is called (when a data connection is up).
 * Nothing is sent over the network.
 */
public class AnalyticsUtils {
	private static final String THIS_FILE = "AnalyticsUtils";
	private static AnalyticsUtils analyticsUtils = null;

	private final String appPackage;
	private final ArrayList<String> pending = new ArrayList<String>();

	private AnalyticsUtils(Context context) {
		appPackage = context.getPackageName();
	}

	/** One instance per process, tied to the application context. */
	public static synchronized AnalyticsUtils getInstance(Context context) {
		if (analyticsUtils == null) {
			analyticsUtils = new AnalyticsUtils(context.getApplicationContext());
		}
		return analyticsUtils;
	}

	public synchronized void trackEvent(String category, String action, String label, int value) {
		pending.add(System.currentTimeMillis() + " event " + category + "/" + action + "/" + label + "/" + value);
	}

	public synchronized void trackPageView(String path) {
		pending.add(System.currentTimeMillis() + " page " + path);
	}

	/** Writes every queued entry to the log and empties the queue. */
	public synchronized void dispatchAnalyticsData() {
		for (String entry : pending) {
			Log.i(THIS_FILE, appPackage + " " + entry);
		}
		pending.clear();
	}
}
