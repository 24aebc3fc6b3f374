package com.zaldatia.calls;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldatia.ui.codec.CodecSettingsActivity;

import host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;

/** A codec dragged to another place in the codec settings keeps it when they are opened again. */
@RunWith(host.DeviceRunner.class)
public class CodecSettingsTest {

	@Test
	public void aCodecMovedKeepsItsNewPlace() throws Exception {
		Device device = Device.start();
		// the main screen's menu item "Codec settings"
		Intent codecSettings = new Intent(device.app, CodecSettingsActivity.class);
		device.open(codecSettings);
		ListView list = (ListView) device.screen().findViewById(android.R.id.list);
		String first = name(list, 0);

		drag(device, list, 0, 2);
		assertEquals(first, name(list, 2));
		device.back();
		device.open(codecSettings);
		list = (ListView) device.screen().findViewById(android.R.id.list);
		assertEquals(first, name(list, 2));
	}

	private static String name(ListView list, int position) {
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		return ((TextView) row.findViewById(com.zaldatia.R.id.itemText)).getText().toString();
	}

	/** A long press on one row, a move to another and the finger lifted there, as a user drags. */
	private static void drag(Device device, ListView list, int from, int to) throws Exception {
		View source = list.getChildAt(from);
		View target = list.getChildAt(to);
		float x = source.getWidth() / 4f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, source.getTop() + source.getHeight() / 2f, 0));
		device.await("the row picked up", () -> source.getVisibility() == View.INVISIBLE);
		float y = target.getTop() + target.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		device.settle();
	}
}
