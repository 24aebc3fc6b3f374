/*
 * Serves two logging roles. As a pjsua2 LogWriter, its single lazily created instance receives
 * stack log entries in write() and sends each to Log.d under the tag StackTrace. As a set of
 * static helpers, it writes app messages under its own tag, filtered by a numeric level. Each
 * helper writes only when logLevel reaches its threshold: error 1, warn 2, info 3, debug 4,
 * verbose 5. show() and the long-message splitter ignore the level.
 */
package com.zaldatia.log;

import android.util.Log;

import java.util.Calendar;
import java.util.Date;

import org.pjsip.pjsua2.LogEntry;
import org.pjsip.pjsua2.LogWriter;

/**
 * Log writer for the pjsua2 stack; the static helpers log only up to the
 * current log level (1 = error ... 5 = verbose).
 */
public class StackLogger extends LogWriter {

    private static final String LOG_TAG = "ZaldatiaLogger";

    /**
     * The default of 3 lets i, w and e through and drops d and v; setLogLevel(5) enables all
     * helpers, and setLogLevel(0) silences every level-gated one.
     */
    private static int logLevel = 3;

    private static StackLogger oneInstance = null;

    private StackLogger() {
    }

    /**
     * The outer null test skips locking after the first call; the inner test inside the lock stops
     * two threads that both saw null from each creating an instance.
     */
    public static StackLogger getInstance() {

        if (oneInstance == null) {
            synchronized (StackLogger.class) {
                if (oneInstance == null) {
                    oneInstance = new StackLogger();
                }
            }
        }
        return oneInstance;
    }

    @Override
    public void write(LogEntry entry) {
        // Not gated by logLevel: every entry the stack hands over is written at debug level.
        Log.d("StackTrace", entry.getMsg());
    }

    public static void show(String msg) {
        // Always writes at info level, bypassing logLevel.
        Log.i(LOG_TAG, msg);
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static int getLogLevel() {
        return logLevel;
    }

    public static void v(final String s) {
        if (logLevel >= 5)
            Log.v(LOG_TAG, s);
    }

    public static void v(final String s, final Throwable t) {
        if (logLevel >= 5)
            Log.v(LOG_TAG, s, t);
    }

    public static void d(final String s) {
        if (logLevel >= 4)
            Log.d(LOG_TAG, s);
    }

    public static void d(final String s, final Throwable t) {
        if (logLevel >= 4)
            Log.d(LOG_TAG, s, t);
    }

    public static void i(final String s) {
        if (logLevel >= 3)
            Log.i(LOG_TAG, s);
    }

    public static void i(final String s, final Throwable t) {
        if (logLevel >= 3)
            Log.i(LOG_TAG, s, t);
    }

    public static void w(final String s) {
        if (logLevel >= 2)
            Log.w(LOG_TAG, s);
    }

    public static void w(final String s, final Throwable t) {
        if (logLevel >= 2)
            Log.w(LOG_TAG, s, t);
    }

    public static void e(final String s) {
        if (logLevel >= 1)
            Log.e(LOG_TAG, s);
    }

    public static void e(final String s, final Throwable t) {
        if (logLevel >= 1)
            Log.e(LOG_TAG, s, t);
    }


    // logs a long message in parts of 190 characters
    public static void d(String tag, String msg) {
        int messLenght = msg.length();
        // Example: a 500-character message gives 500/190 + 1 = 3 parts, covering 0-189, 190-379
        // and 380-499.
        int partsCount = (messLenght / 190) + 1;

        Log.d(tag, "" + formatedDate());

        for (int i = 0; i < partsCount; i++) {
            int start = i * 190;

            // Exits when a part would start past the last character, which happens for an empty
            // message or when the length is an exact multiple of 190.
            if (start > messLenght - 1)
                return;

            int end = start + 190;

            if (end <= start)
                return;
            else if (end > messLenght)
                end = messLenght;

            // Unlike the single-message helpers, parts are written regardless of logLevel.
            Log.d(tag, "Part " + i + ": " + msg.substring(start, end));
        }
    }

    public static String formatedDate() {
        long millis = System.currentTimeMillis();
        Date date = null;
        final StringBuilder dateReversedStr;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        date = calendar.getTime();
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
