package com.zaldatia.ui;

import android.app.Activity;
import android.os.Bundle;

/**
 * A screen with no content of its own that SipCallScreen opens over itself. It closes at once, so
 * the call screen comes back to the front with the window focus.
 */
public class TransparentActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
