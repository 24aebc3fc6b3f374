/*
 * Drives the app's first screens on a simulated device and checks them by view id names. Each test
 * starts its own Device. text() reads a TextView's string. assertDot() compares the resource an
 * ImageView's drawable was created from, read through Robolectric's shadow, so a navigation dot's
 * on or off state is checked by drawable id rather than by pixels.
 */
package com.zaldatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.TextView;

import com.zaldatia.ui.SignupLoginScreen;
import com.zaldatia.ui.Splash;
import com.zaldatia.ui.TourScreen;

import host.Device;
import host.DeviceRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The splash from the launcher, the tour's pages and dots, and the way on to sign-up. */
@RunWith(DeviceRunner.class)
public class IntroTest {

	@Test
	public void splashLeadsThroughTheTourToSignUp() throws Exception {
		Device device = Device.start();
		assertTrue(device.screen() instanceof Splash);
		assertEquals("Cheap calls and free messages with Zaldatia", text(device, "splashMainText"));
		assertEquals("Start Zaldatia", text(device, "btnStartZaldatia"));

		device.tap("btnStartTour");
		assertTrue(device.screen() instanceof TourScreen);
		// Two Next taps from the first page reach the third page, so the third dot is on and the
		// first is off.
		device.tap("btnTourNext").tap("btnTourNext");
		assertEquals("Invite friends", text(device, "lblTourHeading"));
		assertDot(device, "nav_img_3", R.drawable.tour_navigation_status_on);
		assertDot(device, "nav_img_1", R.drawable.tour_navigation_status_off);
		// Previous steps back one page, and the second dot becomes the lit one.
		device.tap("btnTourPrevious");
		assertEquals("Free calls and messages", text(device, "lblTourHeading"));
		assertDot(device, "nav_img_2", R.drawable.tour_navigation_status_on);

		device.tap("btnStartZaldatia");
		assertTrue(device.screen() instanceof SignupLoginScreen);
	}

	@Test
	public void tourStopsAtItsLastPageAndSplashStartsSignUpDirectly() throws Exception {
		Device device = Device.start();
		device.tap("btnStartTour");
		// Five Next presses are sent straight to the screen's handler with a null view, more than
		// there are pages ahead; the heading then shows the last page and Next is disabled.
		for (int i = 0; i < 5; i++) {
			((TourScreen) device.screen()).onNextButtonClicked(null);
		}
		device.settle();
		assertEquals("No data? No problem", text(device, "lblTourHeading"));
		assertTrue(!device.view("btnTourNext").isEnabled());

		// A fresh Device shows that Start on the splash goes to sign-up without passing through
		// the tour.
		device = Device.start();
		device.tap("btnStartZaldatia");
		assertTrue(device.screen() instanceof SignupLoginScreen);
	}

	private static String text(Device device, String id) {
		return ((TextView) device.view(id)).getText().toString();
	}

	private static void assertDot(Device device, String id, int drawable) {
		assertEquals(drawable, shadowOf(((ImageView) device.view(id)).getDrawable()).getCreatedFromResId());
	}
}
