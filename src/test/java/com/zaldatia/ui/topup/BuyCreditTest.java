/*
 * Goes through payment setup to the top-up screen and checks the balance and the packages the
 * backend offers. The Market here cannot bill, so it checks the billing-not-supported dialog and
 * the help page its button opens. Buying a package then gets an order from /package_confirmation,
 * the Market refuses it, and the screen closes back to the main screen.
 */
package com.zaldatia.ui.topup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.zaldatia.R;
import com.zaldatia.ui.AddCreditScreen;

import backend.Backend;
import host.Device;
import host.DeviceRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.concurrent.Callable;

@RunWith(DeviceRunner.class)
public class BuyCreditTest {
	@Test
	public void theTopUpScreenListsThePackagesOnSaleButTheMarketAnswersUnpaid() throws Exception {
		final Device device = Device.start().signUp("447700900312").awaitScreen("ZaldatiaMain");
		device.tap("topUpDashboard").tap("btnVerifyNow").tap("btnVerifyPin").awaitScreen("AddCreditScreen");
		device.await("the balance", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The backend gives each new account a balance of 1.00; the symbol comes from the
				// account's country.
				return ((TextView) device.view("YourBalanceValue")).getText().toString().equals("\u00a31.00");
			}
		});
		String screen = device.describe();
		assertTrue(screen, screen.contains("productTitle: Credit 5\n  productDescription: \u00a35.00 of credit for calls and SMS\n  buyPackage: Buy now \u00a35.0\n"));
		assertTrue(screen, screen.contains("productTitle: Credit 10\n"));
		assertTrue(screen, screen.contains("productTitle: 100 minutes a month\n"));

		// the Market sells nothing here: the screen says so, and its help link opens the help page
		AlertDialog unsupported = (AlertDialog) shadowOf(device.screen()).getDialogById(AddCreditScreen.DIALOG_BILLING_NOT_SUPPORTED_ID);
		assertEquals(device.app.getString(R.string.billing_not_supported_title), shadowOf(unsupported).getTitle());
		unsupported.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs the tasks queued on the main looper so the activity the help button starts has been
		// recorded before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://localhost:8086/help/en/us", shadowOf(device.app).getNextStartedActivity().getDataString());

		// a package chosen: the backend confirms it with an order, the Market refuses it, the screen says so and closes
		long mark = Backend.logMark();
		device.tap("buyPackage").awaitScreen("ZaldatiaMain");
		// Both the credit_5 request and the JSON answer, whose pld holds an order id starting with
		// order-, must sit on the same log line.
		assertTrue(Backend.logSince(mark).matches(
				"(?s).*/package_confirmation \\{[^\n]*pkg=credit_5[^\n]*-> 200 \\{\"statuscode\":200,\"pld\":\"order-[^\n]*\"isRenewable\":false\\}.*"));
		// The unsupported dialog is still showing after the screen has gone back to the main
		// screen.
		assertTrue(unsupported.isShowing());
	}
}
