/*
 * Answers connectivity questions for the rest of the app: Wi-Fi signal strength, whether Wi-Fi,
 * mobile data or a fast mobile link is connected, roaming, operator presence and airplane mode.
 * Most checks get ConnectivityManager or TelephonyManager from the SystemServicesUtil singleton,
 * and only the Wi-Fi signal and airplane mode methods use a passed Context. getSpeedSubtype folds
 * slow 2G subtypes into EDGE so that the fast-network checks can compare a subtype against UMTS
 * with a single >= test. isDataPlanAvailable builds on isWifiConnected and isOperatorAvailable.
 */
package com.zaldatia.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public abstract class NetworkUtils {
	
	/**
	 * Sorts the current connection's RSSI into 5 buckets, so the result runs from 0 for the
	 * weakest signal to 4 for the strongest.
	 */
	public static int getWifiSignalLevel(Context context){
    	WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    	WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int rssi = wifiInfo.getRssi();
        return WifiManager.calculateSignalLevel(rssi, 5);
    }
    
    public static int getWifiRssiValue(Context context){
    	//Report Wifi Signal Strength
    	WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    	WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // Raw RSSI in dBm, the unbucketed value that getWifiSignalLevel sorts into levels.
        return wifiInfo.getRssi();
    }
	
	/**
	 * The network's subtype as the speed checks compare it: the 2G subtypes that are numbered
	 * above NETWORK_TYPE_UMTS (CDMA, 1xRTT, iDEN, GSM) count as EDGE.
	 */
	public static int getSpeedSubtype(NetworkInfo networkInfo) {
		switch (networkInfo.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
		case TelephonyManager.NETWORK_TYPE_GSM:
			return TelephonyManager.NETWORK_TYPE_EDGE;
		default:
			return networkInfo.getSubtype();
		}
	}
	
	/**
	 * True only when the mobile network is connected and its speed subtype is at or above
	 * NETWORK_TYPE_UMTS.
	 */
	public static boolean isHighSpeedMobileNetworkAvailable(){
		boolean isHighSpeedMobileNetworkAvailable = false;
		ConnectivityManager connectivityManager = SystemServicesUtil.getInstance().getConnectivityManager();
		if (connectivityManager != null){
			NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			// Because the subtype is folded first, a connected CDMA or GSM link counts as EDGE and
			// fails the UMTS test.
			if (networkInfo != null && getSpeedSubtype(networkInfo) >= TelephonyManager.NETWORK_TYPE_UMTS) {
				isHighSpeedMobileNetworkAvailable = networkInfo.isConnected();
			}			
		}
		return isHighSpeedMobileNetworkAvailable;
	}
	
	public static boolean isEdgeConnected(){
		boolean isEdgeConnected = false;
		ConnectivityManager connectivityManager = SystemServicesUtil.getInstance().getConnectivityManager();
		if (connectivityManager != null){
			NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			// Compares the raw subtype rather than getSpeedSubtype, so a GSM, CDMA, 1xRTT or iDEN
			// subtype gives false here even though those count as EDGE elsewhere.
			if (networkInfo != null && networkInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_EDGE){
				isEdgeConnected = networkInfo.isConnected();
			}
		}
		return isEdgeConnected;
	}
	
	public static NetworkInfo getActiveNetworkInfo(){
		ConnectivityManager connectivityManager = SystemServicesUtil.getInstance().getConnectivityManager();
		// Null when there is no manager or no active network, and isNetworkRoaming treats that
		// null as not roaming.
		return ((connectivityManager != null) ? connectivityManager.getActiveNetworkInfo() : null) ;
	}
	
	public static boolean isNetworkRoaming(){
		NetworkInfo active = getActiveNetworkInfo();
		return active != null &&
			active.isRoaming();
	}
	
	public static boolean isDataPlanAvailable() {
		// data plan is available if wifi is connected or the active network is connected
		if (!isWifiConnected()) {
			// Without Wi-Fi, an operator must be present and the active network, of whatever type,
			// must be CONNECTED; a missing manager, network or state yields false.
			ConnectivityManager connectivityManager = SystemServicesUtil.getInstance().getConnectivityManager();
			if (isOperatorAvailable() && connectivityManager != null) {
				NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
				if (networkInfo != null) {
					NetworkInfo.State mobileData = connectivityManager.getActiveNetworkInfo().getState();
					if (mobileData != null){
						return (mobileData == NetworkInfo.State.CONNECTED) ;
					}
				}
			}
			return false;
		}
		return true ;
	}
	
	public static boolean isMobileDataConnected() {	
		// true if the active network is connected with a subtype of UMTS or faster
		ConnectivityManager connectivityManager = SystemServicesUtil.getInstance().getConnectivityManager();
		// Unlike isDataPlanAvailable there is no Wi-Fi shortcut, and an operator must also be
		// present.
		if (isOperatorAvailable() && connectivityManager != null) {
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if(networkInfo != null) {
				NetworkInfo.State mobileData = connectivityManager.getActiveNetworkInfo().getState();
				if (mobileData != null && mobileData == NetworkInfo.State.CONNECTED
						&& getSpeedSubtype(networkInfo) >= TelephonyManager.NETWORK_TYPE_UMTS){
					return true ;
				}
			}
		}
		return false ;
	}
	
	public static boolean isWifiConnected() {
		boolean isAvailable = false;
		ConnectivityManager connectivityManager = SystemServicesUtil.getInstance().getConnectivityManager();
		NetworkInfo ni = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Only the CONNECTED state counts, so a Wi-Fi network that is still connecting gives
		// false.
		if(ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
			isAvailable = true;
		}
		return isAvailable;
	}
	
	public static boolean isOperatorAvailable(){
		TelephonyManager telephonyManager = SystemServicesUtil.getInstance().getTelephonyManager();
		boolean isOperatorAvailable = false ;
		// GSM phones need a SIM operator code of at least 5 characters (3-digit MCC plus at least
		// 2-digit MNC, e.g. "12345"), and CDMA phones need a known network type; any other phone
		// type leaves the result false.
		if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM){
			if(telephonyManager.getSimOperator() != null && telephonyManager.getSimOperator().length() >= 5) {
				isOperatorAvailable = true ;
			} else {
				isOperatorAvailable = false ;
			}
		} else if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA){
			if (telephonyManager.getNetworkType() != TelephonyManager.NETWORK_TYPE_UNKNOWN){
				isOperatorAvailable = true ;
			} else{
				isOperatorAvailable = false ;
			}
		}
		return isOperatorAvailable;
	}
	
	/**
	 * Returns true if the phone is in airplane mode, false otherwise.
	 */
	public static boolean isAirplaneModeOn(Context context) {
		// A missing setting reads as 0, which counts as off.
		return Settings.System.getInt(context.getContentResolver(),
				Settings.System.AIRPLANE_MODE_ON, 0) != 0;
	}
}
