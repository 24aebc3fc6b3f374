/*
 * Checks the main screen a new sign-up lands on: a tab host of five tabs opened on the dashboard,
 * the first-run dialog over it, and the text the options menu's about item shows.
 */
package com.zaldatia.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.widget.TabHost;

import com.zaldatia.R;
import com.zaldatia.ui.Dashboard;

import host.Device;
import host.DeviceRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(DeviceRunner.class)
public class MainScreenTest {
	@Test
	public void theMainScreenOpensOnTheDashboardAmongFiveTabsWithItsMenu() throws Exception {
		Device device = Device.start().signUp("447700900201").awaitScreen("ZaldatiaMain");
		TabActivity main = (TabActivity) device.screen();
		TabHost tabs = main.getTabHost();
		assertEquals(5, tabs.getTabWidget().getTabCount());
		assertEquals("dashboard", tabs.getCurrentTabTag());
		// Each tab's content runs as a child activity of the TabActivity's local activity manager,
		// so the dashboard is looked for there rather than as the device's screen.
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof Dashboard);
		// The screen's whole description is the failure message, so a mismatch prints what was
		// shown; the titles must appear together and in this order.
		assertTrue(device.describe(), device.describe().contains("tabViewTitle: Dashboard\n  tabViewTitle: Contacts\n"
				+ "  tabViewTitle: Dialer\n  tabViewTitle: Messages\n  tabViewTitle: Earn credit"));
		// the tour's start asks the first-run question
		assertEquals(device.app.getString(R.string.call_normally_dialog_title), shadowOf((AlertDialog) device.dialog()).getTitle());

		device.menu("about");
		assertEquals("Zaldatia version 1.0 (build 1)\nServer: localhost:8086", shadowOf((AlertDialog) device.dialog()).getMessage());
	}
}
