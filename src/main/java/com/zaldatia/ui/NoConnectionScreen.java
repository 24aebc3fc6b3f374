package com.zaldatia.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zaldatia.R;
import com.zaldatia.utils.NetworkUtils;

/**
 * Dialog shown by SipService when no Wi-Fi or mobile data connection can carry SIP calls. Without
 * a mobile network either, it says that no call can be made at all. The screen closes with the
 * dialog.
 */
public class NoConnectionScreen extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int message = NetworkUtils.isOperatorAvailable() ? R.string.no_connection_message
				: R.string.no_connection_no_operator_message;
		showNoConnectionAlert(getString(message, getString(R.string.app_name)));
	}

	private void showNoConnectionAlert(String msg) {
		AlertDialog dialog = new AlertDialog.Builder(this)
		.setPositiveButton(android.R.string.ok, null)
		.setTitle(getString(R.string.no_connection_lbl))
		.setMessage(msg).create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		dialog.show();
	}
}
