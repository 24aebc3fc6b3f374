/*
 * Static logging helpers over android.util.Log under a single tag, each writing only when showLogs
 * is true. A splitter writes long messages in 190-character parts, preceded by a timestamp from
 * formatedDate.
 */
package com.zaldatia.log;

import android.util.Log;

import java.util.Calendar;
import java.util.Date;

/**
 * Custom logger whose output is switched on by the showLogs flag.
 */
public class Logger {

	private static final String LOG_TAG = "com.zaldatia";

	/**
	 * Gate read by the level helpers; while it is false, their calls produce no output.
	 */
	private static boolean showLogs = false;

	public static void i(final String message) {
		if (showLogs) {
			Log.i(LOG_TAG, message);
		}
	}

	public static void d(final String message) {
		if (showLogs) {
			Log.d(LOG_TAG, message);
		}
	}

	public static void d(final String message, final Throwable t) {
		if (showLogs) {
			Log.d(LOG_TAG, message, t);
		}
	}

	public static void e(final String message) {
		if (showLogs) {
			Log.e(LOG_TAG, message);
		}
	}

	public static void e(final String message, final Throwable t) {
		if (showLogs) {
			Log.e(LOG_TAG, message, t);
		}
	}

	public static void v(final String message) {
		if (showLogs) {
			Log.v(LOG_TAG, message);
		}
	}

	public static void v(final String message, final Throwable t) {
		if (showLogs) {
			Log.v(LOG_TAG, message, t);
		}
	}

	public static void w(final String message) {
		if (showLogs) {
			Log.w(LOG_TAG, message);
		}
	}

	public static void w(final Throwable t) {
		if (showLogs) {
			Log.w(LOG_TAG, t);
		}
	}

	public static void w(final String message, final Throwable t) {
		if (showLogs) {
			Log.w(LOG_TAG, message, t);
		}
	}

	// logs a long message in parts of 190 characters
	public static void d(String tag, String msg) {
		int messLenght = msg.length();
		// Example: 400 characters gives 400/190 + 1 = 3 parts (0-189, 190-379, 380-399). A length
		// of 380 also gives 3, but the third start of 380 exceeds 379, so the loop returns early.
		int partsCount = (messLenght / 190) + 1;

		Log.d(tag, "" + formatedDate());

		for (int i = 0; i < partsCount; i++) {
			final int start = i * 190;

			// For an empty message this triggers at i = 0, so only the timestamp line is logged.
			if (start > messLenght - 1)
				return;

			int end = start + 190;

			// Clips the final part to the message end, so substring never reads past it.
			if (end <= start)
				return;
			else if (end > messLenght)
				end = messLenght;

			if (showLogs) {
				Log.d(tag, "Part " + i + ": " + msg.substring(start, end));
			}
		}
	}

	public static String formatedDate() {
		long millis = System.currentTimeMillis();
		Date date = null;
		final StringBuilder dateReversedStr;
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		date = calendar.getTime();
		// Concatenates the date and time fields with no separators, prefixing a zero to fields
		// below 10 so the digits line up.
		dateReversedStr = new StringBuilder().append(
				(date.getMonth() < 1900 ? date.getYear() + 1900 : date
						.getYear())).append(date.getMonth() < 10 ? "0" : "")
				.append(date.getMonth()).append(date.getDate() < 10 ? "0" : "")
				.append(date.getDate()).append(date.getHours() < 10 ? "0" : "")
				.append(date.getHours()).append(date.getMinutes() < 10 ? "0" : "")
				.append(date.getMinutes())
				.append(date.getSeconds() < 10 ? "0" : "")
				.append(date.getSeconds());
		return dateReversedStr.toString();
	}

}
