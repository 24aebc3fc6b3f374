/*
 * Shared helpers for calling and app plumbing: cleaning phone numbers and pulling them out of tel,
 * sms and contact intents, building a comma-separated user-agent string, reading the app's
 * version, finding other installed apps that answer given intent actions, checking default-handler
 * status, and deciding whether a free call can go over Wi-Fi or mobile data. isFreeCallPossible
 * combines user preferences with NetworkUtils checks, and getUserAgent also relies on NetworkUtils
 * and CallUtil. A static chat id map is shared through a getter and setter.
 */
package com.zaldatia.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import resource.whitelabel.vender.AppVenderResource;

public class PhoenixUtil {

	/**
	 * Process-wide map that starts empty; the getter hands out the stored reference itself, so
	 * changes made through it are seen by every caller until setChatIdMap swaps in another map.
	 */
	private static Map<Integer, Integer> chatIdMap = new HashMap<Integer, Integer>();

	public final static String[] COLUMN_NAMES = new String[] {
			ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
			ContactsContract.CommonDataKinds.Phone.NUMBER };
	
	/**
	 * For example "(555) 123-4567" becomes "5551234567"; null or empty input returns "" and
	 * digits, '+' and other letters are kept.
	 */
	public static String excludeDashesFromNumber(String userEnteredNumber) {

		// strips brackets, dashes, '*', '/', '#', '.', spaces and 'N'
		if (!TextUtils.isEmpty(userEnteredNumber)) {
			StringBuffer number = new StringBuffer();
			for (int i = 0; i < userEnteredNumber.length(); i++) {
				if ((userEnteredNumber.charAt(i) != '(')
						&& (userEnteredNumber.charAt(i) != ')')
						&& (userEnteredNumber.charAt(i) != '-')
						&& (userEnteredNumber.charAt(i) != '*')
						&& (userEnteredNumber.charAt(i) != '/')
						&& (userEnteredNumber.charAt(i) != '#')
						&& (userEnteredNumber.charAt(i) != '.')
						&& (userEnteredNumber.charAt(i) != ' ')
						&& (userEnteredNumber.charAt(i) != 'N')) {
					number.append(userEnteredNumber.charAt(i));
				}
			}
			return number.toString();
		}
		return "";
	}

	public static boolean isNumberInInternationFormat(final String phoneNumber) {
		// True for numbers starting "+", "00" or "011", e.g. "+123", "00123", "011123"; null gives
		// false.
		return (phoneNumber != null && (phoneNumber.startsWith("+")
				|| phoneNumber.startsWith("00") || phoneNumber.startsWith("011")));
	}

	public static void setChatIdMap(Map<Integer, Integer> chatIdMap) {
		PhoenixUtil.chatIdMap = chatIdMap;
	}
	
	public static Map<Integer, Integer> getChatIdMap() {
		return PhoenixUtil.chatIdMap ;
	}
	
	public static String catchPattern(String userResponse, String startPattern, String endPattern) {
		// Returned unchanged if anything in the extraction throws.
		String value = "Error at server";
		try {

			// Takes the text between the first start pattern and the next end pattern after it,
			// e.g. "a<x>b</x>" with "<x>" and "</x>" gives "b".
			int startIndex = userResponse.indexOf(startPattern);
			int endIndex = userResponse.indexOf(endPattern, startIndex);
			value = userResponse
					.substring(startIndex + startPattern.length(), endIndex);
		} catch (Exception exception) {
		}
		return value;
	}
	
	public static String getUserAgent(Context context) {
		String imei = CallUtil.getDeviceId();
		String strUserAgent;
		String imeiEncrypted = "";
		String networkOperator = CallUtil.getNetworkOperator();
		// Splits the operator code after its first three characters, so "12345" gives mcc "123"
		// and mnc "45".
		String mcc = networkOperator.substring(0, 3);
		String mnc = networkOperator.substring(3);

		String network = (NetworkUtils.isWifiConnected()) ? "WIFI"
				: "MDN";

		NetworkUtils.isEdgeConnected();

		try {
			// If encoding fails the field stays "" and the user agent is still built.
			imeiEncrypted = Base64.encodeBytes(imei.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		}

		StringBuffer userAgent = new StringBuffer();
		// Fields in order: app name, "v" plus version name, a fixed tag, model, "Android-" plus
		// SDK, encoded device id, mcc, mnc, WIFI or MDN, app source and device name.
		userAgent.append(context.getString(AppVenderResource.string.app_name)).append(",")
				.append("v").append(getAppVersion(context)).append(",")
				.append("PJv1.10").append(",")
				.append(Build.MODEL).append(",")
				.append("Android-").append(Build.VERSION.SDK)
				.append(",").append(imeiEncrypted).append(",")
				.append(mcc).append(",").append(mnc)
				.append(",").append(network).append(",")
				.append(context.getString(AppVenderResource.string.app_source)).append(",")
				.append(Build.DEVICE);

		strUserAgent = userAgent.toString();
		return strUserAgent;
	}

	public static String getAppVersion(Context context) {
		String appVersion = "";
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// Version name from the package manager, or "" if the lookup fails.
			appVersion = packageInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return appVersion;
	}

	public static String getAppBuildStamp(Context context) {
		int appVersion = 0;
		try {
			// Version code as text, or "0" if the lookup fails.
			appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Integer.toString(appVersion);
	}

	/*@param context
	 * @param receiverIntentFilterString action of the broadcast receivers to look up
	 * @param intentActivityString action of the activities to look up
	 * @return List of names of competitor applications*/
	public static CompetitorList getCompetitorReceiversAndActivityNames(
			Context context, String receiverIntentFilterString,
			String intentActivityString, boolean fetchCompetitorPackageFullName) {
		PackageManager packageManager = context.getPackageManager();
		Intent intent = new Intent();
		intent.setAction(receiverIntentFilterString);
		List<ResolveInfo> intentFilterReceiverList = packageManager
				.queryBroadcastReceivers(intent,
						PackageManager.GET_RECEIVERS);

		Intent activityIntent = new Intent();
		activityIntent.setAction(intentActivityString);
		List<ResolveInfo> activityIntentFilterList = packageManager
				.queryIntentActivities(activityIntent, 0);
		// Matching activities are appended to the receiver list, so a single loop covers both
		// kinds of match.
		intentFilterReceiverList.addAll(activityIntentFilterList);

		CompetitorList competitorNameList = new CompetitorList();
		for (ResolveInfo resolveInfo : intentFilterReceiverList) {
			/* if fetchCompetitorPackageFullName is true then every package name is added;
			if it is false then the labels of non-system apps other than Zaldatia are added */
			if (fetchCompetitorPackageFullName != true) {
				// Name mode skips system apps and the "com.zaldatia" package. "com.zaldatia.ui" is
				// shown under the old-version label.
				if (!resolveInfo.activityInfo.packageName
						.equals("com.zaldatia")
						&& ((resolveInfo.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM)) {
					
					if (!resolveInfo.activityInfo.packageName.equals("com.zaldatia.ui")){
						
						// Uses the label the user sees for the app rather than its package name.
						competitorNameList.add(resolveInfo.activityInfo.applicationInfo.loadLabel(
								packageManager).toString());
					} else {
						// This package gets the formatted old-version string, filled in with the
						// app name.
						competitorNameList.add(context.getString(AppVenderResource.string.old_zaldatia,
								context.getString(AppVenderResource.string.app_name)));
					}
				}
			} else {
				competitorNameList.add(resolveInfo.activityInfo.packageName);
			}
		}
		return competitorNameList;
	}

	/* 
	 * @param context
	 * @param intent can be any intent that has triggered phoenix
	 * @return Phone number if valid or NULL */
	public static String getPhoneNumberFromIntentData(Context context,
			Intent intent, boolean trackEvents) {

		String phoneNumber = null;
		// Only the tel, content, sms and smsto schemes yield a number; any other scheme or a
		// missing URI returns null.
		Uri uri = intent.getData();
		AnalyticsUtils analyticsUtils = AnalyticsUtils.getInstance(context.getApplicationContext());
		if (uri != null) {
			if (uri.getScheme().equalsIgnoreCase("tel")) {
				phoneNumber = excludeDashesFromNumber(uri.getSchemeSpecificPart());
				if (trackEvents) {
					analyticsUtils.trackEvent(
							"DialSource", "NativeDialer",
							"Successful", 0);
				}
			} else if (uri.getScheme().equalsIgnoreCase("content")) {
				Cursor c = null;
				// The last path segment is used as a row id under ContactsContract.Data, and only
				// the first returned row's number is read.
				String id = uri.getLastPathSegment();
				try {
					Uri contentUri = Uri.withAppendedPath(
							ContactsContract.Data.CONTENT_URI, Uri.encode(id));
					c = context.getContentResolver().query(
							contentUri,
							new String[] {
									Phone.NUMBER }, null, null, null);
					if (c != null) {
						if (c.moveToFirst()) {
							phoneNumber = excludeDashesFromNumber(c.getString(c.getColumnIndex(Phone.NUMBER)));
							if (trackEvents) {
								analyticsUtils.trackEvent(
										"DialSource", "NativeContacts",
										"Successful", 0);
							}
						}
					}
				} finally {
					if (c != null) {
						// Closing in finally frees the cursor even if reading the number throws.
						c.close();
					}
				}

			} else if (uri.getScheme().equalsIgnoreCase("smsto") 
					|| uri.getScheme().equalsIgnoreCase("sms")) {
				phoneNumber = excludeDashesFromNumber(uri.getSchemeSpecificPart()); 
			}
		}
		return phoneNumber;
	}
	
	public static boolean isZaldatiaDefaultAppForIntent(final Context context, final Intent intent) {
		// Rebuilds a filter from the intent's action and categories so it can be matched against
		// preferred-activity settings.
		IntentFilter filter = new IntentFilter(intent.getAction());
		if (intent.getCategories() != null) {
			for (String category:intent.getCategories()){
				filter.addCategory(category);
			}
		}
		List<IntentFilter> filters = new ArrayList<IntentFilter>();
		filters.add(filter);
		List<ComponentName> activities = new ArrayList<ComponentName>();
		PackageManager pm = context.getPackageManager();
		// Restricted to this app's package, so any returned component means the user picked this
		// app as the default for that filter.
		pm.getPreferredActivities(filters, activities, context.getPackageName());
		for (ComponentName name:activities){
			if (name.getPackageName().equalsIgnoreCase(context.getPackageName())){
				return true;
			}
		}
		return false;
	}

	// Determines if a free call is possible over wifi or, when mobile data calling is enabled, over mobile data.
	public static boolean isFreeCallPossible(Context context, boolean edgeAsDefaultNetwork) {
		// E.g. Wi-Fi calling on with Wi-Fi connected gives true at once; otherwise mobile data
		// calling must be on, and the edge flag picks the looser data plan check (true) or the
		// UMTS-or-faster check (false).
		return ((PhoenixPreference.getWifiCalling(context) && NetworkUtils.isWifiConnected())
		|| (PhoenixPreference.getMobileDataCalling(context)
		&& ((edgeAsDefaultNetwork && NetworkUtils.isDataPlanAvailable())
		|| (!edgeAsDefaultNetwork && NetworkUtils.isHighSpeedMobileNetworkAvailable()))));
	}
	
	/**
	 * A method to decode url into Bundle
	 */
	public static Bundle decodeUrl(String query) {
		Bundle bundle = new Bundle();
		if (query != null) {
			// For example "a=1&b=x%20y&c" gives a="1" and b="x y"; "c" and pairs such as "k=1=2"
			// are skipped because they do not split into exactly two parts.
			String array[] = query.split("&");
			for (String parameter : array) {
				String v[] = parameter.split("=");
				if (v.length == 2) {
					bundle.putString(URLDecoder.decode(v[0]),
					URLDecoder.decode(v[1]));
				}
			}
		}
		return bundle;
	}
	
	public static boolean getBooleanFromString(final String value) {
		// "1", "y" and "true" in any case give true; anything else, including null, gives false.
		return ("1".equalsIgnoreCase(value) || "Y".equalsIgnoreCase(value) || "TRUE"
				.equalsIgnoreCase(value)) ? true : false;
	}
	
	public static String getLanguageCode(final Context context) {
		return context.getString(AppVenderResource.string.language);
	}

	public static boolean isPhoenixInstalled(final Context context, final String phoenixPackage) {
		final PackageManager pm = context.getPackageManager();
		// Scans every installed application for an exact package-name match.
		final List<ApplicationInfo> installedPackages = pm.getInstalledApplications(0);
		for (ApplicationInfo packageInfo : installedPackages) {
			if (packageInfo.packageName.equals(phoenixPackage)) {
				return true;
			}
		}
		return false;
	}
}
