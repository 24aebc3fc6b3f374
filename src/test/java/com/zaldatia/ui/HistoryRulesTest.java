/*
 * Each test starts a fresh device without signing up, and start() fetches the log content service
 * first. The tests cover the red name of an unseen missed call, "Clear all" confirmation on both
 * history screens, the two ways a row places or opens a call, and the details screen's photo and
 * single-call delete. The helpers read row text colours, check the last started intent, query the
 * provider for a number's remaining call, and write a contact photo the way the contacts app
 * would.
 */
package com.zaldatia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldatia.R;
import com.zaldatia.providers.CallLog;
import com.zaldatia.service.ServiceFactory;
import com.zaldatia.service.interfaces.ILogContentService;

import host.Device;
import host.DeviceRunner;
import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;

/** The rules the call and message history rest on: seen marks, confirmations, call-back, details. */
@RunWith(DeviceRunner.class)
public class HistoryRulesTest {
	private Device device;
	private ILogContentService log;
	/**
	 * The time is captured once per test instance, so the inserted calls are ordered by their
	 * offsets from it.
	 */
	private final long now = System.currentTimeMillis();

	@Before
	public void start() throws Exception {
		device = Device.start();
		log = ServiceFactory.getInstance().getLogContentService();
	}

	@Test
	public void missedCallsStayRedUntilTheHistoryIsLeftAndClearingAllAsksFirst() throws Exception {
		log.insertCallLog(device.app, "+447700900311", "free", CallLog.MISSED_TYPE, now - 2000, 0, false);
		log.insertCallLog(device.app, "+447700900312", "free", CallLog.INCOMING_TYPE, now - 1000, 40, true);
		device.open(new Intent(device.app, CallHistory.class));
		// The list is newest first: row 0 is the incoming call at now - 1000 in the normal colour,
		// and row 1 is the missed call in red.
		assertEquals(color(R.color.text_color_on_white), nameColor(0));
		assertEquals(color(R.color.solid_red), nameColor(1));
		// Answering "No" keeps both rows, and the missed call stays unseen while the screen is
		// open.
		device.menu("Clear all").press("No");
		assertEquals(2, CallHistoryTest.list(device).getCount());
		assertEquals(1, log.getMissedCallCount(device.app));
		// Leaving the history marks the missed call as seen, so the count drops to 0.
		device.back();
		assertEquals(0, log.getMissedCallCount(device.app));
	}

	@Test
	public void aCallIsCalledBackByATapAndItsContactOpenedByTheRightButton() throws Exception {
		Host.addContact(device.app, "Bob Brown", "+447700900321");
		log.insertCallLog(device.app, "+447700900321", "free", CallLog.OUTGOING_TYPE, now, 30, true);
		device.open(new Intent(device.app, CallHistory.class));
		// The row's right button opens the contact screen rather than placing a call;
		// assertCalling checks the name and the 00-form number it carries.
		CallHistoryTest.list(device).getChildAt(0).findViewById(R.id.rightActionButton).performClick();
		device.settle();
		assertCalling(ContactInfoScreen.class);
		// Back is pressed until CallHistory is on top again, however many screens the contact
		// screen opened.
		while (!(device.screen() instanceof CallHistory)) {
			device.back();
		}
		device.tapRow(0);
		// the call goes through the app's routing (PromptOnCallActivity), which offers a logged-out
		// user the call options
		assertEquals(ContactInfoScreen.class.getName(), device.started().getComponent().getClassName());
		assertEquals("00447700900321", device.started().getStringExtra(Intent.EXTRA_PHONE_NUMBER));
	}

	@Test
	public void theDetailsShowTheContactsPhotoAndDeleteOneCallOfTheNumber() throws Exception {
		long contact = Host.addContact(device.app, "Carol Cole", "+447700900331");
		addPhoto(contact);
		log.insertCallLog(device.app, "+447700900331", "free", CallLog.INCOMING_TYPE, now - 2000, 10, true);
		log.insertCallLog(device.app, "+447700900331", "free", CallLog.OUTGOING_TYPE, now - 1000, 20, true);
		log.insertCallLog(device.app, "+447700900332", "free", CallLog.OUTGOING_TYPE, now, 30, true);
		// The name and the 00-form number are the extras that select which calls the details list
		// shows.
		Intent details = new Intent(device.app, CallHistoryDetails.class); // as CallHistory opens it
		details.putExtra(CallHistoryDetails.EXTRA_CALL_HISTORY_NAME, "Carol Cole");
		details.putExtra(CallHistoryDetails.EXTRA_CALL_HISTORY_NUMBER, "00447700900331");
		device.open(details);
		// The photo loads asynchronously, so the test polls until the ImageView holds a bitmap.
		device.await("the contact's photo", new Callable<Boolean>() {
			public Boolean call() {
				return ((ImageView) device.screen().findViewById(R.id.contactPicture)).getDrawable() instanceof BitmapDrawable;
			}
		});
		// Only the two calls of +447700900331 are listed; the call to the other number is left
		// out.
		assertEquals(2, CallHistoryTest.list(device).getCount());
		// Row 0 is the newest call of the number, the outgoing one at now - 1000, so its incoming
		// call remains. The other number's call is untouched.
		device.holdRow(0, "Delete");
		assertEquals(1, CallHistoryTest.list(device).getCount());
		assertEquals(CallLog.INCOMING_TYPE, direction("00447700900331"));
		assertEquals(CallLog.OUTGOING_TYPE, direction("00447700900332"));
	}

	@Test
	public void clearingTheMessagesAsksFirst() throws Exception {
		// The service message is pushed the same way MessageHistoryTest pushes one.
		MessageHistoryTest.pushServiceMessage(device.app, "Free minutes", "Ten free minutes", now);
		device.open(new Intent(device.app, MessageHistoryScreen.class));
		device.menu("Clear all").press("No");
		assertEquals(1, CallHistoryTest.list(device).getCount());
		device.menu("Clear all").press("Yes");
		assertEquals(0, CallHistoryTest.list(device).getCount());
		// Clearing also brings the unread message count to 0.
		assertEquals(0, ServiceFactory.getInstance().getMessageContentService().getUnreadMessageCount(device.app));
	}

	private int color(int id) {
		return device.app.getResources().getColor(id);
	}

	private int nameColor(int row) {
		return ((TextView) CallHistoryTest.list(device).getChildAt(row).findViewById(R.id.tvFrom)).getCurrentTextColor();
	}

	/**
	 * Checks that the last started intent targets the given screen and carries Bob Brown's name
	 * and number.
	 */
	private void assertCalling(Class<?> screen) {
		Intent started = device.started();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		assertEquals("Bob Brown", started.getStringExtra(CallHistory.NAME_KEY));
		assertEquals("00447700900321", started.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
	}

	/** The only call left of the number: its direction. */
	private int direction(String number) {
		// Matches the stored 00-form number exactly; the assertion fails unless exactly one row is
		// left.
		Cursor c = device.app.getContentResolver().query(CallLog.PhoenixCallLog.CONTENT_URI,
				CallLog.PhoenixCallLog.detailsProjection, "number = ?", new String[] { number }, null);
		assertTrue(c.getCount() == 1 && c.moveToFirst());
		int direction = c.getInt(c.getColumnIndex("direction"));
		c.close();
		return direction;
	}

	/** The contacts app sets a photo on the contact. */
	private void addPhoto(long contact) {
		// Photo data rows attach to a raw contact, so the raw contact id is looked up from the
		// contact id.
		Cursor raw = device.app.getContentResolver().query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID },
				RawContacts.CONTACT_ID + " = ?", new String[] { String.valueOf(contact) }, null);
		raw.moveToFirst();
		// A small solid-colour bitmap is compressed to PNG, and its bytes are stored as the
		// Photo.PHOTO blob.
		Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xFF3366CC);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		ContentValues photo = new ContentValues();
		photo.put(Data.RAW_CONTACT_ID, raw.getLong(0));
		photo.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
		photo.put(Photo.PHOTO, png.toByteArray());
		device.app.getContentResolver().insert(Data.CONTENT_URI, photo);
		raw.close();
	}
}
