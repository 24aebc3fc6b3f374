package com.zaldatia.earn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import backend.Backend;

import host.Device;
import host.DeviceRunner;
import host.SignIn;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * A share on Twitter (its sign-in page, then the post) and on Facebook (its app's sign-in,
 * kept for the next share, then its dialog) is reported to the backend, which credits the reward
 * it offered: the Dashboard's balance grows by it.
 */
@RunWith(DeviceRunner.class)
public class ShareTest {
	@Test
	public void sharesAreReportedAndCredited() throws Exception {
		Device device = Device.start().signUp("447700900870").awaitScreen("ZaldatiaMain");
		device.awaitText("lblUserBalanceDashboard", "\u00a31.00");
		device.choose("Earn credit");
		device.awaitText("twitter_fb_reward_textview", "Share on Twitter or Facebook and earn 10 p.");

		long mark = Backend.logMark();
		SignIn.twitter(device.tap("btnSendAdTwitter").awaitScreen("TwitterAuthScreen")).press("Post");
		device.awaitToast("Thank you for sharing on Twitter: 10p added to your credit");
		SignIn.facebook(device.tap("btnSendAdFacebook")).press("Send");
		device.awaitToast("Thank you for sharing on Facebook: 10p added to your credit");
		String log = Backend.logSince(mark);
		assertTrue(log, log.contains("post on Twitter by 447700900870: I call and chat with Zaldatia")
				&& log.contains("post on Facebook by 447700900870: I call and chat with Zaldatia"));
		// the Facebook session is kept: the next share goes straight to the dialog
		device.tap("btnSendAdFacebook").press("Cancel");
		assertEquals("App request cancelled", device.toast());

		device.choose("Dashboard");
		device.awaitText("lblUserBalanceDashboard", "\u00a31.20");
	}
}
