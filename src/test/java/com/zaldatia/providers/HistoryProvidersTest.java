/*
 * Exercises the call log and message providers through ServiceFactory's services, plus resolver
 * queries that repeat the screens' own selections. The first test inserts five calls, then checks
 * the unseen missed-call count, the grouping per number, marking calls seen and a delete by
 * number. The second test saves two messages, finds threads by number, builds a two-message
 * service thread, then deletes one thread. Each count is checked against the rows the test itself
 * inserts.
 */
package com.zaldatia.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zaldatia.service.ServiceFactory;
import com.zaldatia.service.interfaces.ILogContentService;
import com.zaldatia.service.interfaces.IMessageContentService;
import com.zaldatia.ui.MessageHistoryScreen;

import host.DeviceRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The rules the call and message history screens rest on, through the app's own services. */
@RunWith(DeviceRunner.class)
public class HistoryProvidersTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = app.getContentResolver();

	@Test
	public void callHistoryIsOneRowPerNumberAndCountsOnlyUnseenMissedCalls() {
		ILogContentService log = ServiceFactory.getInstance().getLogContentService();
		log.insertCallLog(app, "00447700900001", "free", CallLog.MISSED_TYPE, 1000, 0, false);
		log.insertCallLog(app, "00447700900001", "free", CallLog.OUTGOING_TYPE, 2000, 30, true);
		log.insertCallLog(app, "00447700900002", "free", CallLog.MISSED_TYPE, 3000, 0, false);
		log.insertCallLog(app, "00447700900003", "free", CallLog.MISSED_TYPE, 4000, 0, true);
		log.insertCallLog(app, app.getString(com.zaldatia.R.string.echo_call_num), "free", CallLog.OUTGOING_TYPE, 5000, 9, true);
		// The missed calls at 1000 and 3000 were stored unseen, with the last argument false,
		// while the one at 4000 was stored seen, so two are counted.
		assertEquals(2, log.getMissedCallCount(app));

		// CallHistory's list: one row per number with its number of calls; the echo test is not there
		Cursor list = resolver.query(CallLog.PhoenixCallLog.CONTENT_URI, CallLog.PhoenixCallLog.projection,
				"1=1) GROUP BY (number", null, "date desc");
		// The selection relies on the provider wrapping it in parentheses: "1=1" closes the WHERE
		// and GROUP BY number collapses the rows. That gives 00447700900001 with two calls plus
		// 00447700900002 and 00447700900003 with one each, three in all.
		assertEquals(3, list.getCount());
		while (list.moveToNext()) {
			boolean twice = list.getString(list.getColumnIndex("number")).equals("00447700900001");
			assertEquals(twice ? 2 : 1, list.getInt(list.getColumnIndex("numcalls")));
		}
		list.close();

		// leaving CallHistory marks every call seen, which clears the dashboard's badge
		ContentValues seen = new ContentValues();
		seen.put("seen", true);
		resolver.update(CallLog.PhoenixCallLog.CONTENT_URI, seen, "seen=0", null);
		// Once every row is seen, no missed call is counted any more.
		assertEquals(0, log.getMissedCallCount(app));

		log.deleteCallHistory(app, "00447700900001");
		Cursor left = resolver.query(CallLog.PhoenixCallLog.CONTENT_URI, CallLog.PhoenixCallLog.detailsProjection, null, null, null);
		// With both calls to 00447700900001 deleted, two rows are left, the echo call being absent
		// here as in the grouped list.
		assertEquals(2, left.getCount());
		left.close();
	}

	@Test
	public void aThreadIsFoundByItsLatestMessageAndOnlyServiceThreadsAreListedAndCounted() {
		IMessageContentService messages = ServiceFactory.getInstance().getMessageContentService();
		// The first message goes to two numbers at once, given as one comma-separated string.
		ServiceFactory.getInstance().getMessageService().saveMessage(app, "hello", "111,222", true, true);
		ServiceFactory.getInstance().getMessageService().saveMessage(app, "again", "111", true, true);
		int thread = messages.getMessageIdByNumber(app, "111");
		assertTrue(thread > 0);
		// 111 and 222 end up in different threads even though the first message went to both.
		assertNotEquals(thread, messages.getMessageIdByNumber(app, "222"));
		Cursor info = messages.getMessageInfo(app, "111");
		assertEquals(1, info.getCount());
		info.moveToFirst();
		// The info row for 111's thread has an unread_count of 2 after the two saves.
		assertEquals(2, info.getInt(info.getColumnIndex("unread_count")));
		info.close();

		// two service messages (type 2) in one thread, as C2dmService stores them
		long now = System.currentTimeMillis();
		// insertMessageInfo returns the new row's URI, and its last path segment is the thread id.
		int news = Integer.parseInt(messages.insertMessageInfo(app, "", "Zaldatia", 1, false, now, 2).getLastPathSegment());
		messages.insertMessageHistory(app, news, "Old news", "", 2, false, "", now);
		ContentValues update = new ContentValues();
		update.put("last_update", now + 1);
		update.put("unread_count", 2);
		// last_update is moved to now + 1 before the second message, which is dated now + 1 as
		// well, so it is the one matching last_update.
		messages.updateMessageInfo(app, update, news);
		messages.insertMessageHistory(app, news, "Latest news", "", 2, false, "", now + 1);
		// The 2 is the service thread's unread_count alone: the two unread messages in 111's
		// thread are not counted.
		assertEquals(2, messages.getUnreadMessageCount(app));

		// MessageHistoryScreen's list: one row per service thread, showing its latest message
		Cursor list = resolver.query(MessageInfo.PhoenixMessageInfo.CONTENT_URI, MessageHistoryScreen.common_projection,
				"last_update=date_created AND mi._id=message_id AND mi.type_messageinfo=?", new String[] {"2"}, "last_update desc");
		// The selection keeps only history rows whose date_created equals the thread's
		// last_update. Of the messages at now and now + 1, only "Latest news" matches, so one row
		// comes back.
		assertEquals(1, list.getCount());
		list.moveToFirst();
		assertEquals(news, list.getInt(list.getColumnIndex("_id")));
		assertEquals("Latest news", list.getString(list.getColumnIndex("message_heading")));
		list.close();

		messages.deleteMessageThread(app, thread);
		// Once the thread is deleted, a lookup by 111 returns -1 and the thread's history rows are
		// gone.
		assertEquals(-1, messages.getMessageIdByNumber(app, "111"));
		Cursor left = resolver.query(MessageHistory.PhoenixMessageHistory.CONTENT_URI, null, "message_id=?",
				new String[] {String.valueOf(thread)}, null);
		assertEquals(0, left.getCount());
		left.close();
	}
}
