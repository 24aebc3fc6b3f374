/*
 * After sign-up, the main screen has sent a C2DM REGISTER intent carrying the app's sender id. A
 * registration reply holding an id must reach the server as an insert and mark the app registered.
 * An unregistered reply must post a remove and clear that mark. Both server calls are matched by
 * regex against the backend log from one mark.
 */
package com.zaldatia.c2dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaldatia.R;

import backend.Backend;
import host.C2dm;
import host.Device;
import host.DeviceRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.concurrent.Callable;

/** The push service's registration id reaches the app's server and the app keeps it, until unregistered. */
@RunWith(DeviceRunner.class)
public class PushRegistrationTest {
	@Test
	public void theRegistrationIdIsStoredAtTheServerAndKept() throws Exception {
		final Device device = Device.start().signUp("447700900201");
		// the main screen asked the push service for an id
		assertEquals("com.google.android.c2dm.intent.REGISTER", device.startedOutside().getAction());
		assertEquals(device.app.getString(R.string.c2dm_sender_id), device.startedOutside().getStringExtra("sender"));
		final long mark = Backend.logMark();
		C2dm.send(device, C2dm.REGISTRATION, "registration_id", "APA91-push-id-201");
		device.await("the id kept", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return C2DMessaging.isC2dmRegistered(device.app);
			}
		});
		assertTrue(Backend.logSince(mark).matches(
				"(?s).*POST /c2dm_registration_update \\{username=447700900201, dtk=APA91-push-id-201, md5hash=\\w{32}, operation=insert.*\"status\":200.*"));

		C2dm.send(device, C2dm.REGISTRATION, "unregistered", device.app.getPackageName());
		device.await("the id removed at the server", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// [^}]* keeps the match inside one request's parameters, so operation=remove
				// belongs to a c2dm_registration_update POST.
				return Backend.logSince(mark).matches("(?s).*POST /c2dm_registration_update \\{[^}]*operation=remove.*\"status\":200.*");
			}
		});
		// Checked only once the remove has been seen at the server.
		assertFalse(C2DMessaging.isC2dmRegistered(device.app));
	}
}
