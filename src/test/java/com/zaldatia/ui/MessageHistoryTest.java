/*
 * Pushes two service messages into the thread named after the app, then checks the Messages list
 * and what happens to the row when it is opened and then deleted. The list shows a single red row
 * with a count of two; opening it shows both texts and clears the unread count. pushServiceMessage
 * is shared with HistoryRulesTest: it updates or creates the thread row and then appends the
 * message to it.
 */
package com.zaldatia.ui;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import com.zaldatia.R;
import com.zaldatia.service.ServiceFactory;
import com.zaldatia.service.interfaces.IMessageContentService;

import host.Device;
import host.DeviceRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(DeviceRunner.class)
public class MessageHistoryTest {
	@Test
	public void twoServiceMessagesShowInTheMessagesTabAndOpenedAreReadThenDeleted() throws Exception {
		Device device = Device.start().signUp("447700900202");
		long now = System.currentTimeMillis();
		pushServiceMessage(device.app, "Cheaper calls", "Calls to India now cost less", now - 1000);
		pushServiceMessage(device.app, "Free minutes", "Ten free minutes this weekend", now);

		device.open(new Intent(device.app, MessageHistoryScreen.class)); // ZaldatiaMain's Messages tab
		// Both messages share one thread, so there is one row, named after the app.
		assertEquals("Today|Zaldatia|" + R.drawable.splash_bullet_icon + "|", CallHistoryTest.rows(device));
		TextView from = (TextView) CallHistoryTest.list(device).getChildAt(0).findViewById(R.id.tvFrom);
		assertEquals(device.app.getResources().getColor(R.color.solid_red), from.getCurrentTextColor());
		// The count shows how many messages the thread holds.
		assertEquals("(2)", CallHistoryTest.text(CallHistoryTest.list(device).getChildAt(0).findViewById(R.id.tvNumCalls)));

		device.tapRow(0).awaitScreen("ServiceUpdateScreen");
		String thread = device.describe();
		assertEquals(true, thread.contains("Ten free minutes this weekend") && thread.contains("Calls to India now cost less"));
		device.back().awaitScreen("MessageHistoryScreen");
		// After the thread is read, the unread count is 0 and the name returns to the normal
		// colour.
		assertEquals(0, ServiceFactory.getInstance().getMessageContentService().getUnreadMessageCount(device.app));
		from = (TextView) CallHistoryTest.list(device).getChildAt(0).findViewById(R.id.tvFrom);
		assertEquals(device.app.getResources().getColor(R.color.text_color_on_white), from.getCurrentTextColor());

		device.holdRow(0, "Delete");
		assertEquals(0, CallHistoryTest.list(device).getCount());
	}

	/** A service message arrives by push: stored as C2dmService's service-message (marketing) branch stores it. */
	static void pushServiceMessage(Context app, String heading, String text, long now) {
		IMessageContentService messages = ServiceFactory.getInstance().getMessageContentService();
		// The thread is looked up by the app's name, so repeated pushes land in the same thread.
		Cursor cur = messages.getMessageInfo(app, app.getString(R.string.app_name));
		int thread;
		// For an existing thread, unread_count goes up by one, last_update moves to now, and seen
		// is cleared, which makes the row red again.
		if (cur.moveToFirst()) {
			ContentValues values = new ContentValues();
			values.put("last_update", now);
			values.put("unread_count", cur.getInt(cur.getColumnIndex("unread_count")) + 1);
			values.put("seen", false);
			thread = cur.getInt(cur.getColumnIndex("_id"));
			messages.updateMessageInfo(app, values, thread);
		} else {
			// Otherwise a new thread is inserted, and its id is parsed from the last path segment
			// of the returned URI.
			thread = Integer.parseInt(messages.insertMessageInfo(app, "", app.getString(R.string.app_name), 1, false, now, 2).getLastPathSegment());
		}
		// The cursor is closed on both branches.
		cur.close();
		// The message row is stored under the thread id, whichever branch produced it.
		messages.insertMessageHistory(app, thread, heading, text, 2, false, "<a href=\"http://localhost/offers\">Offers</a>", now);
	}
}
