/*
 * Opens CallSettings from the settings dashboard and toggles its check-box preferences. The first
 * test checks that turning off national calls survives reopening the screen and shows in
 * PhoenixPreference. The second sets the hardware check's result and Wi-Fi calling directly, then
 * clears both routes and checks that local calls remain allowed while Wi-Fi calling is off.
 */
package com.zaldatia.ui.main;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;

import com.zaldatia.R;
import com.zaldatia.utils.PhoenixPreference;
import com.zaldatia.utils.devicespecs.HardwareSpecsUtil;

import host.Device;
import host.DeviceRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(DeviceRunner.class)
public class CallSettingsTest {
	@Test
	public void aCallSettingChangedIsKept() throws Exception {
		Device device = Device.start().signUp("447700900205").awaitScreen("ZaldatiaMain");
		device.tap("settingsDashboard").tap("btn_call_settings").awaitScreen("CallSettings");
		// National calls start checked on a new account.
		assertTrue(nationalCalls(device).isChecked());
		device.tapItem("National calls");
		assertFalse(nationalCalls(device).isChecked());

		// Reopening the screen shows that the unchecked state was kept rather than only drawn.
		device.back().tap("btn_call_settings").awaitScreen("CallSettings");
		assertFalse(nationalCalls(device).isChecked());
		assertFalse(PhoenixPreference.isNationalCallAllowed(device.app));
	}

	@Test
	public void clearingEveryRouteOnAPhoneThatCannotCallOverTheInternetKeepsLocalCalls() throws Exception {
		Device device = Device.start().signUp("447700900208").awaitScreen("ZaldatiaMain");
		// the hardware check refused calls over the internet; Wi-Fi calls on, as the main screen's "Use Wi-Fi" turns them
		PhoenixPreference.setShouldSipBeEnabledBasedOnHardwareSepcs(device.app, HardwareSpecsUtil.ShouldEnableSip.STATE_DISABLED);
		PhoenixPreference.setWifiCalling(device.app, true);
		device.tap("settingsDashboard").tap("btn_call_settings").awaitScreen("CallSettings");
		// After the local route and then the Wi-Fi route are unchecked, local calls end up allowed
		// again while Wi-Fi calling stays off.
		device.tapItem("Zaldatia local calls").tapItem("Zaldatia over Wi-Fi");
		assertTrue(PhoenixPreference.isLocalCallAllowed(device.app));
		assertFalse(PhoenixPreference.getWifiCalling(device.app));
	}

	/**
	 * Finds the check box by its preference key string.
	 */
	private static CheckBoxPreference nationalCalls(Device device) {
		return (CheckBoxPreference) ((PreferenceActivity) device.screen()).findPreference(device.app.getString(R.string.national_calls_pref));
	}
}
