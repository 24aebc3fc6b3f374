package com.zaldatia.calls;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zaldatia.service.SipService;
import com.zaldatia.sip.VSipManager;
import com.zaldatia.utils.PhoenixPreference;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The dashboard's on/off switch: off unregisters from the SIP server and stops SipService; on starts it. */
@RunWith(host.DeviceRunner.class)
public class ServiceOnOffTest {

	@Test
	public void turningTheServiceOffUnregistersAndStopsSipService() throws Exception {
		final CallSteps steps = new CallSteps("447700900108");
		steps.callOverWifi();
		// a push announced a call: SipService registers to take it, as the push service starts it
		steps.device.app.startService(new Intent(steps.device.app, SipService.class)
				.setAction(SipService.ACTION_START_SERVICE_FOR_INCOMMING_CALL));
		steps.device.await("the registration", () -> VSipManager.getInstance().isSipRegistered());

		steps.device.choose("Dashboard");
		steps.device.tap("zaldatiaOnOffButton").press("Yes");
		assertFalse(PhoenixPreference.isZaldatiaServiceOn(steps.device.app));
		assertFalse(VSipManager.getInstance().isSipRegistered());
		steps.device.await("the unregistration", () -> CallSteps.stackLogged("Account deleted: sip:447700900108@localhost:6000"));
		assertNull(steps.device.service("SipService"));

		steps.device.tap("zaldatiaOnOffButton");
		assertTrue(PhoenixPreference.isZaldatiaServiceOn(steps.device.app));
		assertNotNull(steps.device.service("SipService"));
	}
}
