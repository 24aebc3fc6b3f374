package com.zaldatia.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import host.Device;
import host.DeviceRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(DeviceRunner.class)
public class RateAppTest {
	@Test
	public void theAppAsksForARatingOnceTheAccountHasBeenUsed() throws Exception {
		Device device = Device.start().signUp("447700900204").awaitScreen("ZaldatiaMain");
		device.tap("settingsDashboard").back().back();
		// the user comes back to the app for the third time: the backend now says to ask
		device.open(device.app.getPackageManager().getLaunchIntentForPackage(device.app.getPackageName())).awaitScreen("ZaldatiaMain");
		assertNull(device.dialog());
		device.tap("settingsDashboard").back();
		AlertDialog rate = (AlertDialog) device.dialog();
		assertEquals("Do you like Zaldatia?", shadowOf(rate).getTitle());

		// "later" puts it off for a month
		rate.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		device.tap("settingsDashboard").back();
		assertNull(device.dialog());
	}
}
