/*
 * Holds one process-wide instance bound to the application object and hands out Android system
 * services through it. init must be called once before use: it rejects a second call and a null
 * application, and until it runs getInstance logs an error and returns null. Each getter looks the
 * service up again on every call instead of caching it.
 */
package com.zaldatia.utils;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import com.zaldatia.Zaldatia;

/**
 * 
 * The class {@link SystemServicesUtil} encapsulates calls to system
 * services through the application context.
 * 
 */
public class SystemServicesUtil {
    /**
     * Set only by init and never cleared, so every init call after the first throws.
     */
    private static SystemServicesUtil mSystemServicesUtil;
    private Zaldatia mApplicationContext;
    private static final String THIS_FILE = "SystemServicesUtil";

    public static class SystemServicesUtilException extends Exception {
        public SystemServicesUtilException(String pMessage) {
            super(pMessage);
        }
    }

    /**
     * Private so the only way to create an instance is through init.
     */
    private SystemServicesUtil (Zaldatia pApplicationContext) {
        mApplicationContext = pApplicationContext;
    }

    public static void init(Zaldatia pZaldatiaApplicationContext) throws SystemServicesUtilException {
        // The duplicate check comes first, so a second call with null still reports the duplicate.
        if (mSystemServicesUtil != null) {
            throw new SystemServicesUtilException("SystemServicesUtil instance was already init");
        }
        if (pZaldatiaApplicationContext == null) {
            throw new SystemServicesUtilException("SystemServicesUtil need a not-null Zaldatia (i.e. application) context");
        }
        mSystemServicesUtil = new SystemServicesUtil(pZaldatiaApplicationContext);
    }
    
    public static SystemServicesUtil getInstance() {
        if (mSystemServicesUtil == null) {
            // Callers such as Ringer use the result without checking it, so a call before init
            // leads to a NullPointerException there.
            Log.e(THIS_FILE, "mSystemServicesUtil is null");
        }
        return mSystemServicesUtil;
    }

    public WifiManager getWifiManager() {
        // Looked up through the application object, so the manager is not tied to any activity's
        // lifetime.
        return (WifiManager)mApplicationContext.getSystemService(Context.WIFI_SERVICE);
    }

    public AudioManager getAudioManager() {
        return (AudioManager)mApplicationContext.getSystemService(Context.AUDIO_SERVICE);
    }

    public TelephonyManager getTelephonyManager() {
        return (TelephonyManager)mApplicationContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public NotificationManager getNotificationManager() {
        return (NotificationManager)mApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager)mApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public PowerManager getPowerManager() {
        return (PowerManager)mApplicationContext.getSystemService(Context.POWER_SERVICE);
    }

    public InputMethodManager getInputMethodManager() {
        return (InputMethodManager)mApplicationContext.getSystemService(Context.INPUT_METHOD_SERVICE);
    }
    
    public KeyguardManager getKeyguardManager() {
        return (KeyguardManager)mApplicationContext.getSystemService(Context.KEYGUARD_SERVICE);
    }

    public Vibrator getVibrator() {
        return (Vibrator)mApplicationContext.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public boolean cancelAllNotifications() {
        // Returns true only when a notification manager was found and the app's notifications were
        // cancelled; false means nothing was done.
        boolean notificationsCancelled = false;
        NotificationManager notificationManager = getNotificationManager();
        if (notificationManager != null) {
            notificationManager.cancelAll();
            notificationsCancelled = true;
        } else {
            Log.i(THIS_FILE, "notificationManager ");
        }
        return notificationsCancelled;
    }    
}
