/*
 * Reports a message sent to an invalid recipient: it reads the message text and number from the
 * launching intent, deletes that number's message thread, broadcasts a finish event, then shows an
 * alert whose OK button closes the activity.
 */
package com.zaldatia.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.zaldatia.R;
import com.zaldatia.service.ServiceFactory;

public class InvalidUser extends Activity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The launching intent must carry extras, since getExtras() is dereferenced directly.
		String msg = getIntent().getExtras().getString("_message");
		String number = getIntent().getExtras().getString("_number");
		// The thread id found for the number is the one deleted next.
		int id = ServiceFactory.getInstance().getMessageContentService().getMessageIdByNumber(this, number);
		ServiceFactory.getInstance().getMessageContentService().deleteMessageThread(this, id);
		// Sent after the deletion and before the alert, so other screens listening for
		// FINISH_EVENT close first.
		sendBroadcast(new Intent("com.zaldatia.ui.screen.FINISH_EVENT"));
		showNoConnectionAlert(msg);
	}
	
	private void showNoConnectionAlert(String msg){
		new AlertDialog.Builder(this)
		.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				InvalidUser.this.finish();
			}
		})
		.setTitle(getString(R.string.lbl_invalid_receipient))
		.setMessage(msg).show();
	}

}
