/*
 * Seeds four of today's calls through the log content service, then checks the CallHistory list,
 * the details screen for one number, and deleting one row or all rows. The helpers list, rows and
 * text are package-visible so the other history tests share them. rows flattens each rendered row
 * into "header|name|icon resource id|", so a whole list can be compared as a single string.
 */
package com.zaldatia.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldatia.R;
import com.zaldatia.providers.CallLog;
import com.zaldatia.service.ServiceFactory;
import com.zaldatia.service.interfaces.ILogContentService;

import host.Device;
import host.DeviceRunner;
import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Calendar;

@RunWith(DeviceRunner.class)
public class CallHistoryTest {
	@Test
	public void callHistoryListsTheDaysCallsShowsANumbersCallsAndDeletesOneOrAll() throws Exception {
		Device device = Device.start().signUp("447700900201");
		Host.addContact(device.app, "Alice Ames", "+447700900301");
		// Only the hour and minute are reset, so "midnight" still carries the current seconds;
		// offsets of a few seconds keep all four calls on today and under one "Today" header.
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		long midnight = today.getTimeInMillis();
		// as SipService writes each call when it ends, and C2dmService a missed call
		ILogContentService log = ServiceFactory.getInstance().getLogContentService();
		log.insertCallLog(device.app, "+447700900301", "0.02 GBP/min", CallLog.OUTGOING_TYPE, midnight + 1000, 20, true);
		log.insertCallLog(device.app, "+447700900301", "0.02 GBP/min", CallLog.OUTGOING_TYPE, midnight + 1500, 65, true);
		log.insertCallLog(device.app, "+447700900302", "free", CallLog.INCOMING_TYPE, midnight + 2000, 12, true);
		log.insertCallLog(device.app, "+447700900303", "free", CallLog.MISSED_TYPE, midnight + 3000, 0, false);

		device.open(new Intent(device.app, CallHistory.class)); // Dashboard's call-history button
		// The list is newest first and has three rows for four calls, because both calls to
		// +447700900301 merge into one row that shows the contact's name. The unknown numbers
		// appear in 00 form, and only the first row shows its day header.
		assertEquals("Today|00447700900303|" + R.drawable.missed_call_icon + "||00447700900302|" + R.drawable.incoming_calll_icon
				+ "||Alice Ames|" + R.drawable.outgoing_call_icon + "|", rows(device));

		// Row 2 is Alice's merged row, and her details list both of her outgoing calls.
		device.tapRow(2).awaitScreen("CallHistoryDetails");
		assertEquals("Alice Ames", text(device.screen().findViewById(R.id.contactName)));
		assertEquals("Today|Alice Ames|" + R.drawable.outgoing_call_icon + "||Alice Ames|" + R.drawable.outgoing_call_icon + "|",
				rows(device));
		device.back();

		// Deleting row 0 removes the missed call, which leaves 2 rows.
		device.holdRow(0, "Delete");
		assertEquals(2, list(device).getCount());
		// Clear all only asks for confirmation, so the count stays 2 until "Yes" empties the list.
		device.menu("Clear all");
		assertEquals(2, list(device).getCount());
		device.press("Yes");
		assertEquals(0, list(device).getCount());
	}

	static ListView list(Device device) {
		return ((ListActivity) device.screen()).getListView();
	}

	/** Each row: its day header (when shown), the name, the icon of its type. */
	static String rows(Device device) throws Exception {
		// Settling first lets the adapter lay out its children; getChildCount counts only rendered
		// rows, whereas getCount counts the adapter's items.
		device.settle();
		ListView list = list(device);
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			View header = row.findViewById(R.id.header_view);
			// A hidden header gives an empty field, so rows after the first start with "|".
			out.append(header.getVisibility() == View.VISIBLE ? text(header) : "").append('|')
					.append(text(row.findViewById(R.id.tvFrom))).append('|')
					.append(shadowOf(((ImageView) row.findViewById(R.id.recordIcon)).getDrawable()).getCreatedFromResId()).append('|');
		}
		return out.toString();
	}

	static String text(View view) {
		return ((TextView) view).getText().toString();
	}
}
