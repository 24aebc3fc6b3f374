/*
 * Settings screen for call routing. It loads the call preference checkboxes, fills their titles
 * and summaries with the app name, and listens to the default SharedPreferences for changes.
 * Ticking wifi, mobile data or the international key is gated by a cached hardware-check state.
 * While that state is STATE_INVALID, the box is cleared, its key is kept in pressedSharedPref and
 * HardwareSpecsUtil is started with this activity. closeDialog later re-reads the state and either
 * ticks that box again or clears the routes. A second rule keeps at least one of local, wifi and
 * mobile data on, and every change starts ZaldatiaNotificationsService.
 */
package com.zaldatia.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.LinearLayout;

import com.zaldatia.listeners.IDialogManagerListener;
import com.zaldatia.log.Logger;
import com.zaldatia.notifications.ZaldatiaNotificationsService;
import com.zaldatia.utils.PhoenixPreference;
import com.zaldatia.utils.Resource;
import com.zaldatia.utils.ToastNotificationUtil;
import com.zaldatia.utils.devicespecs.HardwareSpecsUtil;

import resource.whitelabel.vender.AppVenderResource;

/**
 * Receives preference change callbacks from the registration in onCreate until the unregistration
 * in onDestroy, and gets the hardware-check dialog callbacks through IDialogManagerListener.
 */
public class CallSettings extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener, IDialogManagerListener {

	public static final String THIS_FILE = "CallSettings";

	/**
	 * Managed-dialog id for the spinner shown while the hardware check runs. It differs from
	 * CALL_SETTINGS_ERROR (0), so onCreateDialog can tell the two apart.
	 */
	private static final int PROGRESS_DIALOG_HARDWARE_CHECK = 100001;

	private PreferenceCategory echoCallCat;


	private String callQualityFeedbackKey;
	private CheckBoxPreference callQualityFeedbackPref;
	private LinearLayout callSettingsHeaderLayout;
	private PreferenceScreen callsPreferenceScreen;
	private CheckBoxPreference echoCallPref;

	private CheckBoxPreference zaldatiaLocalPref;

	private CheckBoxPreference zaldatiaWifiPref;

	private CheckBoxPreference mobileDataPref;

	private CheckBoxPreference internationalPref;

	private CheckBoxPreference roamingLocalCallPref;

	private CheckBoxPreference national_callsPref;

	private String national_CallsKey;

	private String localPrefKey;

	private String wifiPrefKey;

	private String mobileDataKey;

	private String internationalPrefKey;

	private String roamingLocalCallKey;

	/**
	 * Set only when onCreateDialog builds the call-settings error dialog. It is read only to keep
	 * the mobile data popup closed while that error dialog is on screen.
	 */
	private AlertDialog alertDialog;

	/**
	 * Managed-dialog id for the error shown when local, wifi and mobile data would all be off.
	 */
	final int CALL_SETTINGS_ERROR = 0;

	/**
	 * The checkbox ticked again by the last at-least-one-route error; it is assigned just before
	 * use in onSharedPreferenceChanged.
	 */
	private CheckBoxPreference onErrorAssigned;

	/**
	 * Cached hardware-check result, read in onCreate and refreshed only in closeDialog.
	 * STATE_INVALID means no result yet, and any state other than STATE_ENABLED keeps wifi and
	 * mobile data off.
	 */
	HardwareSpecsUtil.ShouldEnableSip shouldSipBeEnabledBasedOnHardwareSepcs = HardwareSpecsUtil.ShouldEnableSip.STATE_INVALID;
	HardwareSpecsUtil hardwareSpecsUtil;
	/**
	 * Remembers the box ticked while the check had no result, so closeDialog can tick it again on
	 * success. onResume clears it once the check's time has passed.
	 */
	SharedPref pressedSharedPref;
	boolean notshowfeedback=false;

	/**
	 * Pairs a preference store with a key; only mKey is ever read, in closeDialog.
	 */
	private class SharedPref {
		private SharedPreferences mSharedPreferences;
		private String mKey;

		public SharedPref(SharedPreferences sharedPreferences, String key) {
			this.mSharedPreferences = sharedPreferences;
			this.mKey = key;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(AppVenderResource.layout.call_settings);
		addPreferencesFromResource(AppVenderResource.xml.call_preferences);
		callSettingsHeaderLayout = (LinearLayout) findViewById(AppVenderResource.id.callSettingsHeaderLayout);

		echoCallCat = (PreferenceCategory) findPreference(getString(AppVenderResource.string.echo_test_call_key_pref_cat));
		

		// The app name is substituted into most of the titles and summaries below.
		String zaldatiaString = getString(AppVenderResource.string.app_name);

		echoCallCat.setTitle(getString(
				AppVenderResource.string.lbl_echo_call,
				zaldatiaString));

		
		localPrefKey = getString(AppVenderResource.string.local_calling_key_pref);
		zaldatiaLocalPref = (CheckBoxPreference) findPreference(localPrefKey);

		wifiPrefKey = getString(AppVenderResource.string.wifi_calling_key_pref);
		zaldatiaWifiPref = (CheckBoxPreference) findPreference(wifiPrefKey);

		national_CallsKey = getString(AppVenderResource.string.national_calls_pref);
		national_callsPref = (CheckBoxPreference) findPreference(national_CallsKey);

		callQualityFeedbackKey = getString(AppVenderResource.string.callqualityfeedback_key_pref);
		callQualityFeedbackPref = (CheckBoxPreference) findPreference(callQualityFeedbackKey);

		roamingLocalCallKey = getString(AppVenderResource.string.roaming_local_calls_pref);
		roamingLocalCallPref = (CheckBoxPreference) findPreference(roamingLocalCallKey);

		mobileDataKey = getString(AppVenderResource.string._3g_calling_key_pref);
		mobileDataPref = (CheckBoxPreference) findPreference(mobileDataKey);

		// This key is only compared in onSharedPreferenceChanged; no checkbox is looked up for it
		// here.
		internationalPrefKey = getString(AppVenderResource.string.international_calling_key_pref);
		// international calling shares the mobile data checkbox
		internationalPref = mobileDataPref;

		
		callsPreferenceScreen = (PreferenceScreen) findPreference(getString(AppVenderResource.string.call_screen_pref_key));

		echoCallPref = (CheckBoxPreference) findPreference(getString(AppVenderResource.string.echo_test_call_key_pref));

		echoCallPref.setSummary(getString(
				AppVenderResource.string.echo_call_desc,
				getString(AppVenderResource.string.lbl_echo_call,
						zaldatiaString)));

		Resource.setComponentBackground(CallSettings.this,
				callSettingsHeaderLayout, 2);

		zaldatiaLocalPref.setTitle(getString(
				AppVenderResource.string.preference_zaldatia_local_title,
				zaldatiaString));
		zaldatiaLocalPref.setSummary(getString(
				AppVenderResource.string.preference_zaldatia_local_on,
				zaldatiaString));

		zaldatiaWifiPref.setTitle(getString(
				AppVenderResource.string.preference_zaldatia_wifi_title,
				zaldatiaString));
		zaldatiaWifiPref.setSummary(getString(
				AppVenderResource.string.preference_zaldatia_wifi_on,
				zaldatiaString));

		callQualityFeedbackPref.setSummaryOn(getString(
				AppVenderResource.string.preference_callquality_on,
				zaldatiaString));
		callQualityFeedbackPref.setSummaryOff(getString(
				AppVenderResource.string.preference_callquality_on,
				zaldatiaString));

		national_callsPref.setSummaryOn(getString(
				AppVenderResource.string.preference_national_calls_on,
				zaldatiaString));
		national_callsPref.setSummaryOff(getString(
				AppVenderResource.string.preference_national_calls_on,
				zaldatiaString));

		roamingLocalCallPref
				.setTitle(getString(
						AppVenderResource.string.preference_zaldatia_local_title,
						zaldatiaString));
		roamingLocalCallPref.setSummaryOff(getString(
				AppVenderResource.string.preference_roaming_local_calls_desc,
				zaldatiaString));
		roamingLocalCallPref.setSummaryOn(getString(
				AppVenderResource.string.preference_roaming_local_calls_desc,
				zaldatiaString));

		// Registered before the wifi popup below, so the popup's "use wifi" tick also passes
		// through onSharedPreferenceChanged and its hardware gate.
		PreferenceManager.getDefaultSharedPreferences(this)
				.registerOnSharedPreferenceChangeListener(this);

		// May be STATE_INVALID on first use, in which case the first wifi or mobile data tick
		// starts a hardware check.
		shouldSipBeEnabledBasedOnHardwareSepcs = PhoenixPreference
				.shouldSipBeEnabledBasedOnHardwareSepcs(this);

		

		// show the wifi popup only once
		if(!PhoenixPreference.isSettingsWifiPopupShown(this))
		{	PhoenixPreference.setSettingsWifiPopupShown(this,true);
			// The shown flag is stored before the dialog opens, so a later onCreate never shows it
			// again, whichever button is pressed.
			showWifiAlert();
		}

	}

	@Override
	protected void onDestroy() {

		// Unregistered first, so no change callback reaches this activity while it is torn down.
		PreferenceManager.getDefaultSharedPreferences(this)
				.unregisterOnSharedPreferenceChangeListener(this);
		try {
			Log.i(THIS_FILE, "onDestroy");
			// Any exception here is only logged, and super.onDestroy still runs.
			removeDialog(PROGRESS_DIALOG_HARDWARE_CHECK);
		} catch (Exception e) {
			Logger.e(e.getMessage(), e);

		}
		super.onDestroy();
	}

	private void showWifiAlert() {

		// The positive "no thanks" button does nothing. The negative "use wifi" button ticks wifi,
		// which persists the value and so re-enters onSharedPreferenceChanged, where the hardware
		// gate may clear it again.
		new AlertDialog.Builder(this)
				.setTitle(
						getString(
								AppVenderResource.string.wifi_settings_popup_title,
								getString(AppVenderResource.string.app_name)))
				.setIcon(AppVenderResource.drawable.info_icon)
				.setMessage(
						getString(
								AppVenderResource.string.wifi_settings_popup_message,
								getString(AppVenderResource.string.app_name)))
				.setPositiveButton(
						getString(AppVenderResource.string.no_thanks_lbl),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						})
				.setNegativeButton(
						getString(AppVenderResource.string.use_wifi_lbl),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								zaldatiaWifiPref.setChecked(true);
							}
						}).show();

	}

	private void showMobileDataAlert() {

		// Not cancelable, so one of the two buttons must be pressed. "No thanks" unticks mobile
		// data, which fires the change listener again; the other button sets true, which is
		// already its value.
		new AlertDialog.Builder(this)
				.setTitle(
						getString(
								AppVenderResource.string.mobileData_settings_popup_title,
								getString(AppVenderResource.string.app_name)))
				.setIcon(AppVenderResource.drawable.info_icon)
				.setCancelable(false)
				.setMessage(
						getString(
								AppVenderResource.string.mobileData_settings_popup_message,
								getString(AppVenderResource.string.app_name)))
				.setPositiveButton(
						getString(AppVenderResource.string.no_thanks_lbl),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								mobileDataPref.setChecked(false);
							}
						})
				.setNegativeButton(
						getString(AppVenderResource.string.use_mobileData_lbl),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								mobileDataPref.setChecked(true);
							}
						}).show();

	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		//only for wifi, mobile data or international prefs set
		if (key.equalsIgnoreCase(wifiPrefKey)
				|| key.equalsIgnoreCase(mobileDataKey)
				|| key.equalsIgnoreCase(internationalPrefKey)) {
			// Only a switch to checked opens the popup. It is skipped while the error dialog from
			// onCreateDialog is showing, for example right after the at-least-one-route rule
			// fired.
			if (key.equalsIgnoreCase(mobileDataKey) && mobileDataPref.isChecked()) {
				if (alertDialog != null) {
					if (!alertDialog.isShowing())
						showMobileDataAlert();
				} else
					showMobileDataAlert();
			}

			
			// With no stored result yet, the key is remembered and the check is started. The box
			// is still cleared just below, because STATE_INVALID is not STATE_ENABLED, and
			// closeDialog ticks it again if the check later passes.
			if (shouldSipBeEnabledBasedOnHardwareSepcs == HardwareSpecsUtil.ShouldEnableSip.STATE_INVALID) {
				pressedSharedPref = new SharedPref(sharedPreferences, key);
				hardwareSpecsUtil = HardwareSpecsUtil.initSingletonInstance(this);
			}
			// Each setChecked(false) that changes a value persists it and calls this method again
			// with that key. Those nested calls find the same state and leave these boxes off.
			if (shouldSipBeEnabledBasedOnHardwareSepcs != HardwareSpecsUtil.ShouldEnableSip.STATE_ENABLED) {
				zaldatiaWifiPref.setChecked(false);
				mobileDataPref.setChecked(false);
				internationalPref.setChecked(false);
				if (shouldSipBeEnabledBasedOnHardwareSepcs == HardwareSpecsUtil.ShouldEnableSip.STATE_DISABLED) {
					ToastNotificationUtil.showMessageTost(this,
							getString(AppVenderResource.string.hardware_not_compatible));
				}
			}

		}

		// for local, wifi or mobile data.
		if (key.equalsIgnoreCase(localPrefKey)
				|| key.equalsIgnoreCase(wifiPrefKey)
				|| key.equalsIgnoreCase(mobileDataKey)) {
			// At least one of local, wifi or mobile data must stay on, so the box just cleared is
			// ticked again, or local when the hardware check does not allow SIP routes.
			// onErrorAssigned is never null here because the key matched one of the three.
			if ((!zaldatiaLocalPref.isChecked()) && (!zaldatiaWifiPref.isChecked())
					&& (!mobileDataPref.isChecked())) {
				// Example: local and mobile data are off, and the user clears wifi while the state
				// is STATE_ENABLED. The dialog shows and wifi is ticked again. With any other
				// state, local is ticked instead. That tick re-enters this method, where the rule
				// no longer fires.
				showDialog(CALL_SETTINGS_ERROR);
				if (key.equalsIgnoreCase(localPrefKey)
						|| shouldSipBeEnabledBasedOnHardwareSepcs != HardwareSpecsUtil.ShouldEnableSip.STATE_ENABLED) {
					onErrorAssigned = zaldatiaLocalPref;
				} else if (key.equalsIgnoreCase(wifiPrefKey)) {
					onErrorAssigned = zaldatiaWifiPref;
				} else if (key.equalsIgnoreCase(mobileDataKey)) {
					onErrorAssigned = mobileDataPref;
				}
				onErrorAssigned.setChecked(true);
			}
		}

		// Runs for every key, including the nested calls caused by the setChecked calls above.
		Intent i = new Intent(this, ZaldatiaNotificationsService.class);
		startService(i);

	}

	@Override
	protected Dialog onCreateDialog(int id) {

		// Activity caches the dialog returned here per id until removeDialog, so each case
		// normally runs once. The error AlertDialog is already shown by show(), and that same
		// instance is kept in alertDialog.
		Dialog dialog = null;
		switch (id) {
		case CALL_SETTINGS_ERROR:
			dialog = new AlertDialog.Builder(this)
					.setCancelable(false)
					.setTitle(
							getString(AppVenderResource.string.lbl_call_settings_error))
					.setIcon(AppVenderResource.drawable.info_icon)
					.setMessage(
							getString(AppVenderResource.string.lbl_call_settings_error_desc))
					.setPositiveButton(
							getString(
									AppVenderResource.string.btn_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).show();

			alertDialog = (AlertDialog) dialog;

			break;
		case PROGRESS_DIALOG_HARDWARE_CHECK:
			// An indeterminate, non-cancelable spinner with no title. It stays until closeDialog
			// dismisses it or onDestroy removes it.
			dialog = ProgressDialog
					.show(CallSettings.this,
							"",
							getString(AppVenderResource.string.checking_hardware_message),
							true, false);

			break;
		default:
			break;
		}
		return dialog;
	}

	@Override
	public void showProgressDialog() {

		try {
			Log.i(THIS_FILE, "showProgressDialog");
			// After the first time, showDialog reuses the cached spinner instead of calling
			// onCreateDialog again.
			showDialog(PROGRESS_DIALOG_HARDWARE_CHECK);
		} catch (Exception e) {
			Logger.e(e.getMessage(), e);
		}

	}

	@Override
	public void closeDialog() {

		// The state is read fresh from PhoenixPreference rather than passed in by the caller.
		shouldSipBeEnabledBasedOnHardwareSepcs = PhoenixPreference
				.shouldSipBeEnabledBasedOnHardwareSepcs(this);
		
		if (shouldSipBeEnabledBasedOnHardwareSepcs == HardwareSpecsUtil.ShouldEnableSip.STATE_ENABLED) {
			// pressedSharedPref is null when no box was waiting. Otherwise that box is ticked,
			// which persists true and re-enters onSharedPreferenceChanged, now past the hardware
			// gate; for mobile data this also opens its popup.
			if (pressedSharedPref != null) {
				((CheckBoxPreference) findPreference(pressedSharedPref.mKey)).setChecked(true);
			}

			
		} else {
			zaldatiaWifiPref.setChecked(false);
			mobileDataPref.setChecked(false);
			internationalPref.setChecked(false);
			if (shouldSipBeEnabledBasedOnHardwareSepcs == HardwareSpecsUtil.ShouldEnableSip.STATE_DISABLED) {
				ToastNotificationUtil.showMessageTost(this,
						getString(AppVenderResource.string.hardware_not_compatible));
			}
		}
		try {
			Log.i(THIS_FILE, "closeDialog");
			// dismissDialog throws IllegalArgumentException if the spinner was never shown through
			// showDialog, so a failure here is only logged.
			dismissDialog(PROGRESS_DIALOG_HARDWARE_CHECK);
		} catch (Exception e) {
			Logger.e(e.getMessage(), e);
		}

	}

	@Override

	protected void onResume() {
		// hardwareSpecsUtil is non-null only after a check was started from the change handler.
		// Once hasTimePassed is true, closeDialog settles the boxes from the stored state, and the
		// pending key is dropped so a later closeDialog cannot tick it again.
		if(hardwareSpecsUtil!=null
				&& hardwareSpecsUtil.hasTimePassed()) {
			closeDialog();
			pressedSharedPref=null;
		}
		super.onResume();
	}
}
