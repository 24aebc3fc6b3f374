/*
 * Covers top-up for an account with no stored e-mail. The first tap leads through the payment info
 * screen to account setup, prefilled with the phone's Google account address. A bad address is
 * refused without a request, a good one is saved with /update_user_info, and once it is stored,
 * top up goes straight to the top-up screen.
 */
package com.zaldatia.ui.topup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.zaldatia.R;

import backend.Backend;
import host.Device;
import host.DeviceRunner;
import host.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(DeviceRunner.class)
public class PaymentSetupTest {
	@Test
	public void withNoEmailTopUpSetsUpThePaymentAccountFirstThenGoesStraightToTopUp() throws Exception {
		Device device = Device.start().signUp("447700900311").awaitScreen("ZaldatiaMain");
		device.tap("topUpDashboard").awaitScreen("PaymentInfoScreen");
		device.tap("btnVerifyNow").awaitScreen("PaymentAccountSetupScreen");
		// the e-mail of the phone's Google account
		assertEquals(HostApplication.GOOGLE_ACCOUNT, ((TextView) device.view("txtEmailAddress")).getText().toString());

		long mark = Backend.logMark();
		// This address is refused by the screen before any request, with the same message MyInfo
		// shows.
		device.type("txtEmailAddress", "phone.owner@example").tap("btnVerifyPin");
		AlertDialog error = (AlertDialog) device.dialog();
		assertEquals(device.app.getString(R.string.pleae_enter_valid_email), shadowOf(error).getMessage());
		assertFalse(Backend.logSince(mark).contains("/update_user_info"));
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		device.type("txtEmailAddress", "owner@example.org").tap("btnVerifyPin").awaitScreen("AddCreditScreen");
		// The form map keeps the order of the posted fields, so email must come before phone on
		// the logged line for this pattern to match.
		assertTrue(Backend.logSince(mark).matches(
				"(?s).*/update_user_info \\{[^\n]*email=owner@example.org[^\n]*phone=447700900311[^\n]*-> 200 200\\|SAVED.*"));

		// the e-mail is stored: Top up opens the top-up screen at once
		device.back().awaitScreen("ZaldatiaMain");
		// With the e-mail now stored, the top-up tap lands on AddCreditScreen with no payment info
		// or setup screen in between.
		device.tap("topUpDashboard").awaitScreen("AddCreditScreen");
	}
}
