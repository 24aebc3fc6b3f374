package com.zaldatia.calls;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The Dialer shows the rate of each number typed, from the backend's rate table. */
@RunWith(host.DeviceRunner.class)
public class DialerTest {

	@Test
	public void typingTwoNumbersShowsEachOnesRate() throws Exception {
		CallSteps steps = new CallSteps("447700900101");
		steps.device.type("toNumberField", "+33612345678");
		steps.device.awaitText("_rate", "13p/min");
		steps.device.awaitText("_sms_rate", " 9p");
		steps.device.type("toNumberField", "+12025550188");
		steps.device.awaitText("_rate", "2p/min");
	}
}
