package com.zaldatia.c2dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.zaldatia.utils.PhoenixPreference;

import host.C2dm;
import host.Device;
import host.DeviceRunner;
import host.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.RemoteParty;

/** A push announces a call on Wi-Fi; the SIP service starts and takes the call on the call screen. */
@RunWith(DeviceRunner.class)
public class IncomingCallPushTest {
	@Test
	public void aCallByPushRingsOnTheCallScreen() throws Exception {
		Device device = Device.start().signUp("447700900207");
		PhoenixPreference.setWifiCalling(device.app, true);
		Network.joinWifi(device);
		C2dm.send(device, C2dm.RECEIVE, "messageType", "100", "callerid", "31612345678");
		assertNotNull(device.service("SipService"));
		// the SIP side's INVITE reaches the account the service registered
		assertTrue(RemoteParty.invite("sip:31612345678@localhost", 10000) >= 0);
		device.awaitScreen("SipCallScreen");
		assertEquals("31612345678", ((TextView) device.view("status_text")).getText().toString());
		assertTrue(device.describe().contains(": Incoming call"));
	}
}
