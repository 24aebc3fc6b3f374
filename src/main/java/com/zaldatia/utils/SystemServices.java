/*
 * Thin static getters that fetch Android system services from a Context and cast them to their
 * manager types, so callers such as VerificationOnOutgoingCall avoid repeating the service-name
 * constant and the cast.
 */
package com.zaldatia.utils;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.inputmethod.InputMethodManager;

public class SystemServices {

    public static WifiManager getWifiManager(Context context) {
        // Each getter returns whatever getSystemService gives for its constant, so a service the
        // device does not offer comes back as null.
        return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }
    
    public static AudioManager getAudioManager(Context context) {
        // The only getter that accepts a null context, returning null instead of calling
        // getSystemService; every other getter requires a non-null context.
        return context != null ? (AudioManager)context.getSystemService(Context.AUDIO_SERVICE) : null;
    }

    public static TelephonyManager getTelephonyManager(Context context) {
        // VerificationOnOutgoingCall reads the subscriber ID and network operator from this
        // manager.
        return (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
    
    public static ConnectivityManager getConnectivityManager(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
    
    public static PowerManager getPowerManager(Context context) {
        return (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }    
 
    public static InputMethodManager getInputMethodManager(Context context) {
        return (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }
    
    public static LocationManager getLocationManager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
    
    public static KeyguardManager getKeyguardManager(Context context) {
        return (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
    }
    
    public static LayoutInflater getLayoutInflater(Context context) {
        return (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    public static Vibrator getVibrator(Context context) {
        return (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }
    
}
