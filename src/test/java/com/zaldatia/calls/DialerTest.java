package com.zaldatia.calls;

import static org.junit.Assert.assertEquals;

import android.app.TabActivity;

import com.zaldatia.ui.TextMessageScreen;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The Dialer shows the rate of each number typed, from the backend's rate table; its SMS button
 * hands the number to the text message tab.
 */
@RunWith(host.DeviceRunner.class)
public class DialerTest {

	@Test
	public void typingTwoNumbersShowsEachOnesRateAndSmsHandsTheLastOn() throws Exception {
		CallSteps steps = new CallSteps("447700900101");
		steps.device.type("toNumberField", "+33612345678");
		steps.device.awaitText("_rate", "13p/min");
		steps.device.awaitText("_sms_rate", " 9p");
		steps.device.type("toNumberField", "+12025550188");
		steps.device.awaitText("_rate", "2p/min");
		steps.device.tap("smsChatBtn");
		assertEquals("textmessage", ((TabActivity) steps.device.screen()).getTabHost().getCurrentTabTag());
		assertEquals("+12025550188", TextMessageScreen.destinationNumber);
	}
}
