/*
 * Tests the country-list refresh that runs when the app starts, read from the backend's request
 * log. A start posts to /live_update with the version it holds. A newer list (1.1) is saved to
 * countrylist.xml and adds the selected country's access number as a contact. A list lacking the
 * selected country is rejected. startCountryListAgain nulls every static field of CurrentLocation
 * and CountryListParser that is typed as its own class, so the next getInstance rebuilds as a new
 * process would.
 */
package com.zaldatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.zaldatia.sip.VSipManager;
import com.zaldatia.utils.PhoenixPreference;
import com.zaldatia.utils.country.CountryListParser;
import com.zaldatia.utils.country.CurrentLocation;

import backend.Backend;
import host.Device;
import host.DeviceRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/** What the app's start does in the background. */
@RunWith(DeviceRunner.class)
public class StartTest {

	@Test
	public void startFetchesTheNewerCountryListAndAStartWithTheSavedListIsCurrent() throws Exception {
		// The first start's mark is read from the backend.log.start system property instead of
		// Backend.logMark().
		long mark = Long.getLong("backend.log.start");
		final Device device = Device.start();
		assertNotNull(VSipManager.getInstance().ep);
		// The first start asks with version=1.0 and gets a status 200 reply with an XML body.
		awaitLogged(device, mark, "version=1.0", "-> 200 <?xml");

		// a user whose home country is the UK starts the app: the newer list is kept, with the
		// country's access number as a contact
		PhoenixPreference.setVOPSelectedCountryPreference("234", device.app);
		mark = Backend.logMark();
		startCountryListAgain(device);
		awaitLogged(device, mark, "version=1.0", "-> 200 <?xml");
		final File saved = device.app.getFileStreamPath("countrylist.xml");
		device.await("the saved list", () -> saved.exists());
		assertTrue(new String(Files.readAllBytes(saved.toPath())).contains("<Version>1.1</Version>"));
		Cursor contact = device.app.getContentResolver().query(Phone.CONTENT_URI, null, Phone.NUMBER + "=?", new String[] {"+442079460123"}, null);
		assertTrue(contact.moveToFirst());
		assertEquals("Zaldatia connecting via", contact.getString(contact.getColumnIndex(Phone.DISPLAY_NAME)));

		mark = Backend.logMark();
		startCountryListAgain(device);
		// With 1.1 saved, the request carries version=1.1 and the reply body is 201 instead of a
		// list.
		awaitLogged(device, mark, "version=1.1", "-> 200 201");
	}

	@Test
	public void aListThatLacksCountryDataIsRejectedAndTheCurrentOneKept() throws Exception {
		Device device = Device.start();
		PhoenixPreference.setVOPSelectedCountryPreference("234", device.app);
		startCountryListAgain(device);
		CurrentLocation location = CurrentLocation.getInstance(device.app);
		device.await("the saved list", () -> device.app.getFileStreamPath("countrylist.xml").exists());
		long before = System.currentTimeMillis();

		// The 9.0 list's only country has code 99; the selected country stays 44 and the version
		// stays 1.1, so the list is not taken.
		location.onTaskResult("<VPConfig><Version>9.0</Version><Country><Name>Nowhere</Name><CC>99</CC></Country></VPConfig>", null);

		assertEquals("44", location.getSelectedCountry().getCountryCC());
		assertEquals("1.1", location.getVersion());
		long due = PhoenixPreference.getCountryListExpiryTimeStamp(device.app) - before;
		// After the rejection, the next check falls due at least the small margin ahead but sooner
		// than the full margin.
		assertTrue(due >= CurrentLocation.LIST_EXPIRY_TIME_MARGIN_SMALL && due < CurrentLocation.LIST_EXPIRY_TIME_MARGIN);

		// A failed fetch, with a null result and an IOException, likewise leaves the expiry short
		// of the full margin.
		location.onTaskResult(null, new java.io.IOException("no network"));
		assertFalse(PhoenixPreference.getCountryListExpiryTimeStamp(device.app) - before >= CurrentLocation.LIST_EXPIRY_TIME_MARGIN);
	}

	/** The country list as a new process reads it: from the saved file, else the bundled one. */
	private static void startCountryListAgain(Device device) throws Exception {
		for (Class<?> type : new Class<?>[] {CurrentLocation.class, CountryListParser.class}) {
			for (Field field : type.getDeclaredFields()) {
				if (field.getType() == type) {
					field.setAccessible(true);
					field.set(null, null);
				}
			}
		}
		CurrentLocation.getInstance(device.app);
	}

	private static void awaitLogged(Device device, final long mark, final String... parts) throws Exception {
		device.await("the backend's log to show " + String.join(" ", parts), () -> {
			for (String line : Backend.logSince(mark).split("\n")) {
				// Only POST /live_update lines count, and each such line must also hold every
				// part.
				boolean all = line.contains("POST /live_update");
				for (String part : parts) {
					all &= line.contains(part);
				}
				if (all) {
					return true;
				}
			}
			return false;
		});
	}
}
