package com.zaldatia.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zaldatia.R;
import com.zaldatia.data.beans.UserInfo;
import com.zaldatia.log.Logger;
import com.zaldatia.task.AppRatingInfoGetterTask;
import com.zaldatia.ui.ContactBook;
import com.zaldatia.utils.devicespecs.HardwareSpecsUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * Preference accessors over the app's default SharedPreferences, plus an instance used for network
 * suitability checks. Writes use commit(), which saves synchronously on the calling thread, and
 * the returned success flag is ignored.
 */
public class PhoenixPreference
{
    /**
     * Read by hasBeenQuit, which treats a missing value as false.
     */
    public static final String HAS_BEEN_QUIT = "has_been_quit";
    
    public static final String LOCK_WIFI = "lock_wifi";
    /** Time after which contacts should be synchronized again (one week). */
    public static final long SYNCH_EXPIRY_TIME = 604800000L;
    public static final String USE_PARTIAL_WAKE_LOCK = "use_partial_wake_lock";
    
    public static boolean edgeEnabled = false;
    
    private ConnectivityManager connectivityManager;
    
    private SharedPreferences prefs;
    
    public static boolean isZaldatiaServiceOn(Context context)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // This reads the same key as getZaldatiaServiceState, but with a default of true instead of
        // false. The two disagree until the key has been written once.
        return settings.getBoolean(context.getString(R.string.vopiumonoff_key_pref), true);
    }
    
    /**
     * Method to set Zaldatia service state it does not update actual service state this method will
     * be helpful if we need to toggle zaldatia service state.
     * 
     * @param context
     * @param serviceState
     */
    public static void setZaldatiaServiceState(Context context, boolean serviceState)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        settings.edit().putBoolean(context.getString(R.string.vopiumonoff_key_pref), serviceState).commit();
    }
    
    /**
     * Method to get the stored Zaldatia service state, defaulting to false if not set.
     * 
     * @param context
     */
    public static boolean getZaldatiaServiceState(Context context)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // The default is false here and true in isZaldatiaServiceOn. Pick the getter whose default
        // fits the caller.
        return settings.getBoolean(context.getString(R.string.vopiumonoff_key_pref), false);
    }
    
    public static boolean isC2DMRegistered(Context context)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean("c2dm_registered", false);
    }
    
    public static boolean setC2DMRegisterationState(Context context, boolean state)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        settings.edit().putBoolean("c2dm_registered", state).commit();
        return settings.getBoolean("c2dm_registered", state);
    }
    
    public static boolean isLoggedIn(Context context)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isLoggedIn = settings.getBoolean("isLoggedIn", false);
        return isLoggedIn;
    }
    
    public static boolean isContactSynced(Context context)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean("is_contact_synced", false);
    }
    
    public static boolean isContactSyning(Context context)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean("contact_syncing", false);
    }
    
    public static boolean isContactAdded(Context context)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean("new_contact_added", false);
    }
    
    public static int getContactCount(Context context)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getInt("total_contact", 0);
    }
    
    public static int getBuildVersion(Context context)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getInt("build_version_number", 0);
    }
    
    public static void saveMap(HashMap<String, ContactBook> inputMap, Context context)
    {
        File sdCard = context.getCacheDir();
        // The child path is resolved under the app cache directory. The file is replaced on every
        // save, so the stream below starts from an empty file and holds only one serialized map.
        File dir = new File(sdCard, "/hashmap.ser");
        
        try
        {
            if (!dir.exists())
            {
                dir.createNewFile();
            }
            else
            {
                dir.delete();
                dir.createNewFile();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        try
        {
            FileOutputStream fos = new FileOutputStream(dir, true);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            // Every ContactBook value must be Serializable. Otherwise writeObject throws
            // NotSerializableException, which is caught below and only printed, leaving a partial
            // file.
            oos.writeObject(inputMap);
            oos.flush();
            oos.close();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
    
    @SuppressWarnings("unchecked")
    public static HashMap<String, ContactBook> loadMap(Context context)
    {
        // Returns null when the file is missing, cannot be read, or was written by an incompatible
        // ContactBook class. Callers must handle null.
        HashMap<String, ContactBook> outputMap = null;
        try
        {
            File sdCard = context.getCacheDir();
            File dir = new File(sdCard, "/hashmap.ser");
            FileInputStream fis = new FileInputStream(dir);
            ObjectInputStream ois = new ObjectInputStream(fis);
            // The cast is unchecked. A file holding a different object type is only detected
            // later, when entries are used.
            outputMap = (HashMap<String, ContactBook>) ois.readObject();
            ois.close();
            
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        return outputMap;
    }
    
    public static String readFile(String filePath)
    {
        String strDate = "";
        try
        {
            // The path is always relative to /sdcard/. Returns an empty string when the file does
            // not exist or reading fails.
            File myFile = new File("/sdcard/" + filePath);
            
            if (myFile.exists())
            {
                FileInputStream fIn = new FileInputStream(myFile);
                BufferedReader myReader = new BufferedReader(new InputStreamReader(fIn));
                String aDataRow = "";
                StringBuilder aBuffer = new StringBuilder();
                while ((aDataRow = myReader.readLine()) != null)
                {
                    // Line separators are dropped. For example, a file holding "a\nb" is returned
                    // as "ab".
                    aBuffer.append(aDataRow);
                }
                strDate = aBuffer.toString();
                
            }
        }
        catch (IOException e)
        {
            Logger.d("File reading exception" + e.getMessage());
        }
        
        return strDate;
    }
    
    /**
     * Method writeToFile write contents in the fileContents into a file on sdcard
     * 
     * @param filePath
     * @param fileContents
     */
    public static void writeToFile(String filePath, String fileContents)
    {
        File file = new File("/sdcard/" + filePath);
        FileOutputStream fos;
        FileWriter fWriter;
        
        try
        {
            if (!file.exists())
            {
                file.createNewFile();
            }
            // append is false, so existing contents are replaced rather than extended. Errors are
            // printed and not rethrown, so callers cannot tell whether the write happened.
            fos = new FileOutputStream(file, false);
            
            try
            {
                fWriter = new FileWriter(fos.getFD());
                fWriter.write(fileContents);
                fWriter.flush();
                fWriter.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                fos.getFD().sync();
                fos.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
    }
    
    /**
     * Method isCreiteriaMet to check if user has called on zaldatia for appropriate they may want to
     * rate the app
     * 
     * @param calDur
     * @return true if appropriate call is made, false if not
     */
    public static boolean isCreiteriaMet(long calDur)
    {
        boolean criteria = false;
        Log.v("time", calDur + "");
        if (!(calDur >= 30 && calDur <= 300))
        {
            if (calDur > 0)
            {
                criteria = true;
            }
        }
        
        return criteria;
    }
    
    public static void setLoggedIn(Context context, boolean isLoggedIn)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        settings.edit().putBoolean("isLoggedIn", isLoggedIn).commit();
    }
    
    public static boolean isVerifiedUser(Context context)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isVerified = settings.getBoolean("isVerified", false);
        return isVerified;
    }
    
    public static void setVerifiedUser(Context context, boolean isVerified)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        settings.edit().putBoolean("isVerified", isVerified).commit();
    }
    
    /**
     * Method to set international call interceptor state
     * 
     * @param context
     * @param state
     */
    public static void setAskOnDial(Context context, boolean state)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        settings.edit().putBoolean(context.getString(R.string.internation_calls_intercepted), state).commit();
    }
    
    /**
     * Method to get international call interceptor state
     * 
     * @param context
     */
    public static boolean isAskOnDial(Context context)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean(context.getString(R.string.international_calling_key_pref), true);
    }
    
    /**
     * Method to restore twitter authentication token key from preference
     * 
     * @param context
     */
    public static String restoreTwitterAuthToken(Context context)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String twitterAuthToken = settings.getString("tiwitter_auth_token", null);
        
        return twitterAuthToken;
    }
    
    /**
     * Method to save twitter authentication token key in preference
     * 
     * @param context
     * @param twitterAuthToken
     */
    public static void saveTwitterAuthToken(Context context, String twitterAuthToken)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        settings.edit().putString("tiwitter_auth_token", twitterAuthToken).commit();
    }
    
    /**
     * Method to ge user info
     * 
     * @param context
     * @return
     */
    public static UserInfo getUserInfo(Context context)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        UserInfo userInfo = new UserInfo();
        // Missing credentials come back as empty strings, not null.
        userInfo.setUsername(settings.getString("userName", ""));
        userInfo.setPassword(settings.getString("password", ""));
        
        return userInfo;
    }
    
    /**
     * Method to get formatted reward amount in small units for tell friend offer
     * 
     * @param context
     * @return
     */
    public static String getTellFriendRewardInSmallUnits(Context context)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // The amount comes first, then a space, then the small-units symbol. For example, with no
        // stored values, this gives "373" followed by a space and the default symbol.
        return settings.getString("tell_friend_reward_in_small_units", "373") + " " + settings.getString("small_units_symbol_key", "\ufffdre");
    }
    
    /**
     * Method to get formatted reward amount in small units for invite friend offer
     * 
     * @param context
     * @return
     */
    public static String getInviteFriendRewardInSmallUnits(Context context)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Unlike the tell-friend variant, the symbol comes first with no space. It reads the same
        // reward key, so both offers show the same amount.
        return settings.getString("small_units_symbol_key", "\ufffdre") + settings.getString("tell_friend_reward_in_small_units", "373");
    }
    
    /**
     * Method to get formatted reward amount in small units for earn credit offer
     * 
     * @param context
     * @return
     */
    public static String getEarnCreditRewardInSmallUnits(Context context)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getString("earn_credit_reward_in_small_units_key", "75") + " " + settings.getString("small_units_symbol_key", "\ufffdre");
    }
    
    /**
     * Method to get small units symbol
     * 
     * @param context
     * @return
     */
    public static String getSmallUnitsSymbol(Context context)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getString("small_units_symbol_key", "10");
    }
    
    /**
     * Method to know whether to show call feedback while hanging out or not.
     * 
     * @param context
     * @return
     */
    public static boolean isCallQualityFeedbackOptionShowAgain(Context context)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean(context.getString(R.string.callqualityfeedback_key_pref), true);
    }
    
    /**
     * Method to set whether to show call quality feedback again or not.
     * 
     * @param context
     * @param state
     */
    public static void setCallQualityFeedbackOptionShowAgain(Context context, boolean state)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        settings.edit().putBoolean(context.getString(R.string.callqualityfeedback_key_pref), state).commit();
    }
    
    /**
     * Method to know whether user wants service update messages or not
     * 
     * @param context
     * @return
     */
    public static boolean isServiceUpdateMessagesEnabled(Context context)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean(context.getString(R.string.service_updates_key_pref), true);
    }
    
    /**
     * Method to set service update messages state
     * 
     * @param context
     * @param state
     */
    public static void setServiceUpdateMessagesEnabled(Context context, boolean state)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        settings.edit().putBoolean(context.getString(R.string.service_updates_key_pref), state).commit();
    }
    
    /**
     * Method shouldShowStatusBarIcon returns the boolean flag to check whether status bar icon
     * should be shown or not
     * 
     * @param context
     * @return true to show status bar icon, else false
     */
    public static boolean shouldShowStatusBarIcon(Context context)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean(context.getString(R.string.showstatusbar_key_pref), true);
    }
    
    public static boolean isNonRegd(Context context)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        
        boolean isVerified = isVerifiedUser(context);
        boolean isNonRegd = settings.getBoolean("isNonRegd", false);
        
        // A verified user is never reported as non-registered, whatever the stored isNonRegd flag
        // says.
        return !isVerified && isNonRegd;
    }
    
    public static void setIsNonRegd(Context context, boolean isNonRegd)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        settings.edit().putBoolean("isNonRegd", isNonRegd).commit();
    }
    
    public static String getFreeSmsCount(Context context)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // The count is stored and returned as a string. It defaults to "5" when nothing is saved.
        String smsCount = settings.getString("free_sms_key", "5");
        return smsCount;
    }
    
    public static String getFreeMinutesCount(Context context)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String minuteCount = settings.getString("free_minutes_key", "5");
        return minuteCount;
    }
    
    public static String getTellFriendRewardValue(Context context)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // With no currency symbol stored, the result is just the amount, e.g. "0.50". A stored
        // symbol is prefixed with no space.
        return settings.getString("big_currency_symbol_key", "") + settings.getString(
                "tell_friend_reward_key", "0.50");
    }
    
    /**
     * Method to get formatted reward amount of facebook like
     * 
     * @param context
     * @return
     */
    public static String getFacebookRewardValue(Context context)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getString("big_currency_symbol_key", "") + settings.getString("facebook_reward_key", "0.10");
    }
    
    /**
     * Method to get formatted reward amount of twitter follow
     * 
     * @param context
     * @return
     */
    public static String getTwitterRewardValue(Context context)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getString("big_currency_symbol_key", "") + settings.getString("twitter_reward_key", "0.10");
    }
    
    public static String getUserNameCC(Context context)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getString("user_name_country_code", "");
    }
    
    public static String getUserNameWithoutCC(Context context)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getString("user_name_without_country_code", "");
    }
    
    /**
     * Method to set whether to use wifi for calling or not
     * 
     * @param shouldUseWifi
     */
    public static void setWifiCalling(Context ctx, boolean shouldUseWifi)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        settings.edit().putBoolean(ctx.getString(R.string.wifi_calling_key_pref), shouldUseWifi).commit();
    }
    
    /**
     * Method to check whether to use wifi for calling or not
     * 
     * @param ctx
     * @return
     */
    public static boolean getWifiCalling(Context ctx)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        return settings.getBoolean(ctx.getString(R.string.wifi_calling_key_pref), false);
    }
    
    /**
     * Method to set whether to use mobile data for calling or not
     * 
     * @param shouldUseMoblieData
     */
    public static void setMobileDataCalling(Context ctx, boolean shouldUseMoblieData)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        settings.edit().putBoolean(ctx.getString(R.string._3g_calling_key_pref), shouldUseMoblieData).commit();
    }
    
    /**
     * Method to check whether to use moblie data for calling or not
     * 
     * @param ctx
     * @return
     */
    public static boolean getMobileDataCalling(Context ctx)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        return settings.getBoolean(ctx.getString(R.string._3g_calling_key_pref), false);
    }
    
    public static boolean hasAlreadyAskedAboutUseWifiOnRoaming(Context ctx)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        return settings.getBoolean("has_already_asked_about_use_wifi_on_roaming", false);
    }
    
    public static void setHasAlreadyAskedAboutUseWifiOnRoaming(Context ctx, boolean b)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        settings.edit().putBoolean("has_already_asked_about_use_wifi_on_roaming", b).commit();
    }
    
    public static boolean isNativeDialerAvailable(Context ctx)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        return settings.getBoolean("is_native_dialer_available", true);
    }
    
    public static void setNativeDialerAvailable(Context ctx, boolean b)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        settings.edit().putBoolean("is_native_dialer_available", b).commit();
    }
    
    public static boolean isSettingsWifiPopupShown(Context ctx)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        return settings.getBoolean("is_settings_wifi_popup_shown", false);
    }
    
    public static void setSettingsWifiPopupShown(Context ctx, boolean shown)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        settings.edit().putBoolean("is_settings_wifi_popup_shown", shown).commit();
    }
    
    public static boolean isSponserPayRegisteredOnce(Context ctx)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        return settings.getBoolean("is_sponser_pay_registered_once", false);
    }
    
    public static void setSponserPayRegisteredOnce(Context ctx, boolean shown)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        settings.edit().putBoolean("is_sponser_pay_registered_once", shown).commit();
    }
    
    public static HardwareSpecsUtil.ShouldEnableSip shouldSipBeEnabledBasedOnHardwareSepcs(Context ctx)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        int maxEnumValue = HardwareSpecsUtil.ShouldEnableSip.STATE_INVALID.ordinal();
        int enumValue = settings.getInt("should_sip_be_enabled_based_on_hardware_sepcs", maxEnumValue);
        
        // The stored ordinal indexes straight into values(), so reordering or removing
        // ShouldEnableSip constants changes what saved values mean, and an ordinal past the end
        // throws ArrayIndexOutOfBoundsException. When nothing is stored, the result is
        // STATE_INVALID.
        HardwareSpecsUtil.ShouldEnableSip retType = HardwareSpecsUtil.ShouldEnableSip.values()[enumValue];
        return retType;
    }
    
    public static void setShouldSipBeEnabledBasedOnHardwareSepcs(Context ctx, HardwareSpecsUtil.ShouldEnableSip shouldSIPEnabled)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Persisted by ordinal rather than name, so the enum's declaration order is part of the
        // stored format read back by shouldSipBeEnabledBasedOnHardwareSepcs.
        settings.edit().putInt("should_sip_be_enabled_based_on_hardware_sepcs", shouldSIPEnabled.ordinal()).commit();
    }
    
    public static String getVOPSelectedRegionPreference(Context ctx)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        String regionName = settings.getString("RegionName", "");
        
        return regionName;
    }
    
    public static void setVOPSelectedRegionPreference(String value, Context ctx)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        settings.edit().putString("RegionName", value).commit();
    }
    
    public static String getVOPSelectedCountryPreference(Context ctx)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        String countryName =
                settings.getString("home_country_country_mcc_key_name", "");
        return countryName;
    }
    
    public static void setVOPSelectedCountryPreference(String value, Context ctx)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        settings.edit().putString("home_country_country_mcc_key_name", value).commit();
    }
    
    public static void saveCountryListExpiryTimeStamp(Context ctx, long expirtTimeStamp)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        settings.edit().putLong("country_list_update_time_stamp", expirtTimeStamp).commit();
    }
    
    public static long getCountryListExpiryTimeStamp(Context ctx)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Returns 0 when no timestamp has been saved. The value stored is whatever absolute time
        // the caller passed in.
        return settings.getLong("country_list_update_time_stamp", 0);
    }
    
    public static String getUserName(Context ctx)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        return settings.getString("userName", "");
    }
    
    public static String getPassword(Context ctx)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        return settings.getString("password", "");
    }
    
    /**
     * return the number of invites remaining
     * 
     * @param ctx
     * @return
     */
    public static int getInviteCount(Context ctx)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        return settings.getInt("remaining_invite_count", 0);
    }
    
    public static void saveInviteCount(Context ctx, int inviteCount)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        settings.edit().putInt("remaining_invite_count", inviteCount).commit();
    }
    
    public static String getUserType(Context ctx)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        return settings.getString("user_type", "");
    }
    
    /**
     * Method to know whether data calls are allowed while roaming or not.
     * 
     * @param context
     * @return
     */
    public static boolean isDataRoamingAllowed(Context context)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean(context.getString(R.string.roaming_data_calls_pref), false);
    }
    
    /**
     * Method to set whether data calls are allowed while roaming or not.
     * 
     * @param context
     * @param state
     */
    public static void setDataRoamingAllowed(Context context, boolean state)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        settings.edit().putBoolean(context.getString(R.string.roaming_data_calls_pref), state).commit();
    }
    
    /**
     * Method to get last dialed number
     * 
     * @param ctx
     * @return
     */
    public static String getLastDialedNumber(Context ctx)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        return settings.getString("last_dialed_number", "");
    }
    
    /**
     * Method to save last dialed number, unless it is the echo call number
     * 
     * @param ctx
     * @param strNumber
     */
    public static void saveLastDialedNumber(Context ctx, String strNumber)
    {
        // The echo test number is never saved as the last dialed number, and the comparison
        // ignores case. A null strNumber throws NullPointerException.
        if (!strNumber.equalsIgnoreCase(ctx.getString(R.string.echo_call_num)))
        {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
            settings.edit().putString("last_dialed_number", strNumber).commit();
        }
    }
    
    /**
     * Method to remove last dialed number
     * 
     * @param ctx
     */
    public static void removeLastDialedNumber(Context ctx)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        settings.edit().remove("last_dialed_number").commit();
    }
    
    public static void setMobileDataAlertShown(Context context, boolean state)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        settings.edit().putBoolean(context.getString(R.string.mobile_data_alert_pref), state).commit();
    }
    
    public static boolean isMobileDataAlertShown(Context context)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean(context.getString(R.string.mobile_data_alert_pref), false);
    }
    
    public static void setRoamingDataAlertShown(Context context, boolean state)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        settings.edit().putBoolean(context.getString(R.string.roaming_data_alert_pref), state).commit();
    }
    
    public static boolean isRoamingDataAlertShown(Context context)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean(context.getString(R.string.roaming_data_alert_pref), false);
    }
    
    public static void setUserWillRateAppCriteria(Context context, boolean state)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        settings.edit().putBoolean(context.getString(R.string.user_will_rate_app_criteria), state).commit();
    }
    
    public static void setAppRatingInfo(Context context, boolean shouldRate)
    {
        SharedPreferences.Editor settingsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // The rating keys are suffixed with the current user name, so each account that logs in on
        // the device keeps its own answer and next prompt time. If the user name is empty, the
        // bare resource key is used.
        settingsEditor.putBoolean(context.getString(R.string.user_will_rate_app) + getUserName(context), shouldRate);
        // next prompt after 30 days
        settingsEditor.putLong(context.getString(R.string.user_will_rate_app_on) + getUserName(context), System.currentTimeMillis() + 2592000000L);
        settingsEditor.commit();
    }
    
    public static AppRatingInfoGetterTask.AppRatingInfo getAppRatingInfo(Context context)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        AppRatingInfoGetterTask.AppRatingInfo appRatingInfo = new AppRatingInfoGetterTask.AppRatingInfo();
        // The criteria flag is not per-user, unlike the two rating keys below. It defaults to
        // false.
        appRatingInfo.isRatingCriteriaMet =
                settings.getBoolean(context.getString(R.string.user_will_rate_app_criteria), false);
        appRatingInfo.willUserRateApp =
                settings.getBoolean(context.getString(R.string.user_will_rate_app) + getUserName(context), true);
        appRatingInfo.nextPromptDate =
                settings.getLong(context.getString(R.string.user_will_rate_app_on) + getUserName(context), 0);
        
        return appRatingInfo;
    }
    
    /**
     * Method to get the name of users native country
     * 
     * @param context
     * @return
     */
    public static String getUserzCountryName(Context context)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // When no country is stored, the country name resource is used as the default.
        return settings.getString("countryName", context.getString(R.string.country_name));
    }
    
    /**
     * Method to check whether user has enabled local calling on ZaldaTia or not
     * 
     * @param context
     * @return
     */
    public static boolean isLocalCallAllowed(Context context)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean(context.getString(R.string.local_calling_key_pref), true);
    }
    
    /**
     * Method to check whether user has enabled national calling on ZaldaTia or not
     * 
     * @param context
     * @return
     */
    public static boolean isNationalCallAllowed(Context context)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean(context.getString(R.string.national_calls_pref), true);
    }
    
    /**
     * Method to set the time after which time contact will be synchronized with device
     * 
     * @param context
     */
    public static void setContactsSyncExpireTime(Context context)
    {
        SharedPreferences.Editor settingsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Stored as an absolute deadline: now plus 604,800,000 ms (7 × 86,400,000). For example, a
        // sync at time T expires at T + 604,800,000.
        settingsEditor.putLong("contacts_synched_pref_key_name", System.currentTimeMillis() + SYNCH_EXPIRY_TIME);
        settingsEditor.commit();
    }
    
    /**
     * Checks whether the stored contacts sync expiry time has passed.
     * 
     * @param context
     * @return true if contacts should be synchronized again, else false
     */
    public static boolean hasContactsSyncExpired(Context context)
    {
        long syncExpiryTime = 0;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key reads as 0, so a device that has never synced reports expired on the first
        // check.
        syncExpiryTime = settings.getLong("contacts_synched_pref_key_name", syncExpiryTime);
        
        boolean hasExpired = false;
        // Strictly greater, so at exactly the stored deadline the sync is not yet expired.
        if (System.currentTimeMillis() > syncExpiryTime)
        {
            hasExpired = true;
        }
        
        return hasExpired;
    }
    
    public PhoenixPreference(Context context)
    {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.connectivityManager = SystemServicesUtil.getInstance().getConnectivityManager();
        try
        {
            // edgeEnabled is static, so every construction overwrites it for all instances and
            // static callers. parseBoolean yields true only for "true" in any case. If the
            // resource lookup throws, the previous value is kept.
            edgeEnabled = Boolean.parseBoolean(context.getString(R.string.should_enable_calling_on_edge));
        }
        catch (Exception e)
        {
        }
    }
    
    /**
     * Retrieve a boolean preference value.
     * 
     * @param aPrefs
     *            The app preferences.
     * @param aKey
     *            The key for looking up the preference value.
     * @return The preference value, defaulting to false if not set.
     */
    private static Boolean gPrefBooleanValue(SharedPreferences aPrefs, String aKey)
    {
        // Missing keys read as false. The result is autoboxed, so it is never null.
        return aPrefs.getBoolean(aKey, false);
    }
    
    public Boolean getPreferenceBooleanValue(String aKey)
    {
        return gPrefBooleanValue(prefs, aKey);
    }
    
    public void setPreferenceBooleanValue(String aKey, boolean aValue)
    {
        prefs.edit().putBoolean(aKey, aValue).commit();
    }
    
    /**
     * True once the app has been set up on this device (ZaldatiaMain writes "has_already_setup").
     */
    public boolean hasAlreadySetup()
    {
        return gPrefBooleanValue(prefs, "has_already_setup");
    }
    
    /**
     * Check if current network connection is valid for use with us.
     * 
     * @return True if valid.
     */
    public boolean isValidConnectionForIncoming()
    {
        // The incoming and outgoing checks are currently identical. getActiveNetworkInfo may
        // return null when no network is active, and the helpers then report false.
        NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
        return isValidConnectionFor(ni, prefs);
    }
    
    /**
     * Check if current network connection is valid for use with us (outgoing call).
     * 
     * @return True if valid.
     */
    public boolean isValidConnectionForOutgoing()
    {
        NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
        return isValidConnectionFor(ni, prefs);
    }
    
    /**
     * Check if we are able to proceed for signaling based on network state and preferences.
     * 
     * @param ni
     *            The network info.
     * @param aPrefs
     *            The shared preferences.
     * @return True if we can signal.
     */
    public boolean isValidConnectionFor(NetworkInfo ni, SharedPreferences aPrefs)
    {
        boolean valid = false;
        
        // Wifi is tried first and mobile only when wifi fails, so the log reports wifi whenever
        // both qualify. The "other" connection check is not consulted here, so a connected network
        // that is neither wifi nor mobile gives false.
        if (isValidWifiConnectionFor(ni, aPrefs))
        {
            Logger.d("We are valid for WIFI");
            valid = true;
        }
        else if (isValidMobileConnectionFor(ni, aPrefs))
        {
            Logger.d("We are valid for MOBILE");
            valid = true;
        }
        
        return valid;
    }
    
    /**
     * Check if wifi is allowed by the preferences and the given wifi connection is connected.
     * 
     * @param ni
     *            The network info.
     * @param aPrefs
     *            The shared preferences.
     * @return True if wifi connectivity is valid.
     */
    public static boolean isValidWifiConnectionFor(NetworkInfo ni, SharedPreferences aPrefs)
    {
        boolean valid = false;
        boolean valid_for_wifi = gPrefBooleanValue(aPrefs, "use_wifi");
        
        // Requires the user to allow wifi ("use_wifi", default false) and the active network to be
        // a connected wifi network. A null NetworkInfo gives false.
        if (valid_for_wifi && ni != null)
        {
            if (ni.getType() == ConnectivityManager.TYPE_WIFI)
            {
                Logger.d("Wifi state is now " + ni.getState().name());

                if (ni.getState() == NetworkInfo.State.CONNECTED)
                {
                    valid = true;
                }
            }
        }
        
        return valid;
    }
    
    /**
     * Check if we should regain connectivity based on mobile informat provided.
     * 
     * @return True if we should regain connectivity.
     */
    public boolean isValidMobileConnectionFor(NetworkInfo ni, SharedPreferences aPrefs)
    {
        boolean valid = false;
        boolean valid_for_3g = gPrefBooleanValue(aPrefs, "use_3g");
        // edgeEnabled turns on both the EDGE and GPRS allowances whatever the user preferences
        // say. It never affects the 3G allowance.
        boolean valid_for_edge = gPrefBooleanValue(aPrefs, "use_edge") || edgeEnabled;
        boolean valid_for_gprs = gPrefBooleanValue(aPrefs, "use_gprs") || edgeEnabled;
        
        if (valid_for_3g || valid_for_edge || valid_for_gprs)
        {
            if (ni != null)
            {
                boolean mobile = (ni.getType() == ConnectivityManager.TYPE_MOBILE);
                
                if (mobile && ni.getState() == NetworkInfo.State.CONNECTED)
                {
                    int subType = NetworkUtils.getSpeedSubtype(ni);
                    
                    // The 3G test relies on the TelephonyManager constants rising in order
                    // (UNKNOWN 0, GPRS 1, EDGE 2, UMTS 3). Every speed subtype at or above UMTS,
                    // including later ones such as LTE (13), counts as 3G; the 2G subtypes
                    // numbered above UMTS count as EDGE. An UNKNOWN subtype is accepted only
                    // under the GPRS allowance.
                    if ((valid_for_3g && (subType >= TelephonyManager.NETWORK_TYPE_UMTS))
                            || (valid_for_gprs && (subType == TelephonyManager.NETWORK_TYPE_GPRS || subType == TelephonyManager.NETWORK_TYPE_UNKNOWN))
                            || (valid_for_edge && (subType == TelephonyManager.NETWORK_TYPE_EDGE)))
                    {
                        valid = true;
                    }
                }
            }
        }
        
        return valid;
    }
    
    /**
     * Check if other connection meets the criteria we have specified.
     * 
     * @param ni
     *            The network info.
     * @param aPrefs
     *            The shared preferences.
     * @return True if other connectivity is valid.
     */
    public static boolean isValidOtherConnectionFor(NetworkInfo ni, SharedPreferences aPrefs)
    {
        boolean valid = false;
        boolean valid_for_other = gPrefBooleanValue(aPrefs, "use_other");
        
        if (valid_for_other)
        {
            if (ni != null)
            {
                // Any connected type other than mobile or wifi qualifies, provided "use_other" is
                // set.
                if ((ni.getType() != ConnectivityManager.TYPE_MOBILE && ni.getType() != ConnectivityManager.TYPE_WIFI))
                {
                    if (ni.getState() == NetworkInfo.State.CONNECTED)
                    {
                        valid = true;
                    }
                }
            }
        }
        
        return valid;
    }
    
    /**
     * Check to see if user has requested that the application be quit.
     * 
     * @return True if the app has been quit.
     */
    public boolean hasBeenQuit()
    {
        return prefs.getBoolean(HAS_BEEN_QUIT, false);
    }
    
    public static void setUserAccountType(Context ctx, String accType)
    {
        // The application context is used, but the default preferences are per package, so this is
        // the same store the other accessors use.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
        settings.edit().putString("user_account_type", accType).commit();
    }
    
    public static String getUserAccountType(Context ctx)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
        return settings.getString("user_account_type", "");
    }
    
    public static void clearPref(Context ctx)
    {
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
        // Removes every key in the default preferences, including login, verification and service
        // state. Afterwards each getter returns its own default, for example isZaldatiaServiceOn
        // gives true and isLoggedIn gives false.
        settings.edit().clear().commit();
    }
}
