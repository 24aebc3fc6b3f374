/*
 * Signs up, waits for the dashboard balance to load, and checks the balance, its colour, the free
 * minutes and the phone number. It then inserts a missed call through the log content service and
 * checks that the missed-call badge appears with a count of 1.
 */
package com.zaldatia.ui.main;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.zaldatia.R;
import com.zaldatia.providers.CallLog;
import com.zaldatia.service.ServiceFactory;

import host.Device;
import host.DeviceRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.concurrent.Callable;

@RunWith(DeviceRunner.class)
public class DashboardTest {
	@Test
	public void theDashboardShowsTheAccountsBalanceAndTheMissedCalls() throws Exception {
		final Device device = Device.start().signUp("447700900202").awaitScreen("ZaldatiaMain");
		// The balance is fetched after sign-up, so the test polls until the label is filled.
		device.await("the balance", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text(device, "lblUserBalanceDashboard").length() > 0;
			}
		});
		// a new account's pound of credit and the five free minutes of the sign-up; below 5 is red
		assertEquals("\u00a31.00", text(device, "lblUserBalanceDashboard"));
		assertEquals("5 free minutes", text(device, "userStatus"));
		assertEquals(device.app.getResources().getColor(R.color.text_color_red),
				((TextView) device.view("lblUserBalanceDashboard")).getCurrentTextColor());
		assertEquals("447700900202", text(device, "lblUserPhoneNumber"));
		// The missed-call badge is hidden while there are no missed calls.
		assertEquals(View.INVISIBLE, device.view("miss_call_count").getVisibility());

		// a call is missed: the call layer writes it to the app's call history
		ServiceFactory.getInstance().getLogContentService().insertCallLog(device.app, "07700900999", "free",
				CallLog.MISSED_TYPE, System.currentTimeMillis(), 0, false);
		// Settling lets the dashboard refresh its missed-call count.
		device.settle();
		assertEquals(View.VISIBLE, device.view("miss_call_count").getVisibility());
		assertEquals("1", text(device, "miss_call_count"));
	}

	static String text(Device device, String id) {
		return ((TextView) device.view(id)).getText().toString();
	}
}
