/*
 * Checks on the plain Robolectric runner, without the device harness, that the splash layout
 * inflates through R ids and that a string resource reads back.
 */
package com.zaldatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcePipelineTest {

	@Test
	public void splashLayoutInflatesByItsRJavaIdAndAStringReadsBack() {
		Context context = RuntimeEnvironment.getApplication();
		View splash = LayoutInflater.from(context).inflate(R.layout.splash, null);
		assertNotNull(splash.findViewById(R.id.btnStartZaldatia));
		assertNotNull((TextView) splash.findViewById(R.id.splashMainText));
		// The app name is passed as the format argument of lbl_start_zaldatia, which gives "Start
		// Zaldatia".
		assertEquals("Start Zaldatia", context.getString(R.string.lbl_start_zaldatia, context.getString(R.string.app_name)));
	}
}
