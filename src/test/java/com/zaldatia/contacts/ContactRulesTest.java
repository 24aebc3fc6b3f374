/*
 * Calls VMUtilsImp.isSuccessResponse directly with four backend replies to pin down how the
 * contact upload answer is read.
 */
package com.zaldatia.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.zaldatia.template.VMUtilsImp;

import host.DeviceRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.TreeSet;

/** The rule the contact upload rests on: only an OK answer names the app's users, and nothing else counts as one. */
@RunWith(DeviceRunner.class)
public class ContactRulesTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void onlyAnOkAnswerNamesTheUsers() {
		// The keys of the returned map are the numbers in the response, and the TreeSet sorts them
		// so the order of the reply does not matter.
		assertEquals("[31612345603, 447700900202]", new TreeSet<String>(VMUtilsImp.isSuccessResponse(app,
				"<contacts><code>200</code><response>447700900202,31612345603</response></contacts>").keySet()).toString());
		assertEquals(0, VMUtilsImp.isSuccessResponse(app, "<contacts><code>200</code><response></response></contacts>").size());
		// A 200 with an empty list gives an empty map, while a non-200 code or text that is not
		// this XML gives null.
		assertNull(VMUtilsImp.isSuccessResponse(app, "<contacts><code>401</code><response>447700900202</response></contacts>"));
		assertNull(VMUtilsImp.isSuccessResponse(app, "no such endpoint"));
	}
}
