package com.zaldatia.c2dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zaldatia.utils.country.CountryXMLHandler;
import com.zaldatia.utils.country.CurrentLocation;

import backend.Backend;
import host.C2dm;
import host.Device;
import host.DeviceRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import javax.xml.parsers.SAXParserFactory;

/**
 * A push telling of a newer country list makes the app fetch it; one of no newer list does not.
 * A country's name that the parser hands over in pieces is read whole.
 */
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

	/** The list's handler keeps a name that the parser delivers in pieces (around an entity) whole. */
	@Test
	public void aNameInPiecesIsReadWhole() throws Exception {
		String list = new String(Files.readAllBytes(Paths.get("src/main/res/raw/countrylist")), StandardCharsets.UTF_8)
				.replace("<Name>United Kingdom</Name>", "<Name>Bosnia &amp; Herzegovina</Name>");
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		CountryXMLHandler handler = new CountryXMLHandler();
		factory.newSAXParser().parse(new ByteArrayInputStream(list.getBytes(StandardCharsets.UTF_8)), handler);
		assertEquals("Bosnia & Herzegovina", handler.getParsedXMLDocument().getSelectedCountryWithMCC("234").getCountryName());
	}
}
