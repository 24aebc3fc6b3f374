package com.zaldatia.c2dm;

import static org.junit.Assert.assertFalse;

import com.zaldatia.utils.country.CurrentLocation;

import backend.Backend;
import host.C2dm;
import host.Device;
import host.DeviceRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.concurrent.Callable;

/** A push telling of a newer country list makes the app fetch it; one of no newer list does not. */
@RunWith(DeviceRunner.class)
public class CountryListPushTest {
	@Test
	public void aNewerListIsFetched() throws Exception {
		Device device = Device.start().signUp("447700900205");
		final String held = CurrentLocation.getInstance(device.app).getVersion();
		final long mark = Backend.logMark();
		C2dm.send(device, C2dm.RECEIVE, "messageType", "401", "filever", held, "fileformat", "4");
		assertFalse(Backend.logSince(mark).contains("/live_update"));
		C2dm.send(device, C2dm.RECEIVE, "messageType", "401", "filever", "99.0", "fileformat", "4");
		device.await("the list fetched", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				String log = Backend.logSince(mark);
				return log.contains("POST /live_update") && log.contains("version=" + held);
			}
		});
	}
}
