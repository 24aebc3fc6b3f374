/*
 * Shows a splash screen for a fixed delay, then opens EnterCodeScreen with the phone number and,
 * when set, the resend flag from the launching intent. A Timer runs this hand-off on its own
 * thread, and pressing Back or destroying the activity cancels it so the next screen does not
 * open.
 */
package com.zaldatia.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.zaldatia.R;

import java.util.Timer;
import java.util.TimerTask;

public class DigitSplash extends Activity {

	private Bundle bundle;
	private String number = null;
	long delay = 3000; // delay for 3 sec.
	private boolean root = false;
	private Timer timer;
	public static final int DIALOG_CONNECTING = 1;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		setContentView(R.layout.sending_digit_splash);

		Intent startIntent = getIntent();
		bundle = startIntent.getExtras();
		
		timer = new Timer();
		
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					// Without extras the task does nothing and the splash stays open.
					if (bundle != null) {
						number = bundle.getString("user_phone_number");
						root = bundle.getBoolean("is_resend_root");
						
						Intent i = new Intent(DigitSplash.this, EnterCodeScreen.class).putExtra("user_phone_number", number);
						// The flag is added only when true, so otherwise the next screen finds it
						// absent rather than false.
						if (root){
							i.putExtra("is_resend_root", root);
						}
				        startActivity(i);
				        finish();        
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, delay);	        
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Only Back stops the pending move to the code screen, and a cancelled Timer
		// cannot be scheduled again.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			timer.cancel();
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Cancelling here keeps a pending task from starting a screen after this activity is gone.
		timer.cancel();
		super.onDestroy();
	}
}
