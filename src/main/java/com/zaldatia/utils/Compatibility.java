package com.zaldatia.utils;

import android.media.AudioManager;
import android.os.Build;

public class Compatibility
{

    /**
     * Cached API level, where 0 means not resolved yet. A failed lookup leaves it at 0 and is
     * retried on the next call.
     */
    private static int currentApi = 0;

    public static int getApiLevel()
    {
        if (currentApi > 0)
        {
            return currentApi;
        }
        // SDK 3 is special, 3 stands for 1.5
        if (Build.VERSION.SDK.equalsIgnoreCase("3"))
        {
            currentApi = 3;
            return currentApi;
        }
        try
        {
            // SDK_INT is read by reflection. Any failure leaves 0, so isCompatible returns false
            // for every level above 0.
            currentApi = android.os.Build.VERSION.class.getDeclaredField("SDK_INT").getInt(null);
        }
        catch (Exception e)
        {
        }
        return currentApi;
    }

    /**
     * Tests if the current Android device is compatible with (at or above)
     * another Android API level.
     * 
     * @param apiLevel
     *            the API level to test against
     * @return true if the current API level is at least apiLevel, false
     *         otherwise
     */
    public static boolean isCompatible(int apiLevel)
    {
        return getApiLevel() >= apiLevel;
    }

    public static int getInCallStream()
    {
        return AudioManager.STREAM_VOICE_CALL;
    }

}
