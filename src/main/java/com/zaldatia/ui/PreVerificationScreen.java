/*
 * Shows the benefits of verifying and three choices: go to the verification steps, go to the main
 * screen with a dialog, or go to the main screen on its invite tab; each choice finishes this
 * screen.
 */
package com.zaldatia.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zaldatia.R;
import com.zaldatia.utils.PhoenixPreference;

public class PreVerificationScreen extends Activity {
	
	private TextView benefitsTextView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pre_verification_screen);
		benefitsTextView = (TextView) findViewById(R.id.benefits_text_view);
		String appName = getString(R.string.app_name);
		// The app name fills two places in the string, around the stored tell-a-friend reward.
		benefitsTextView.setText(
				getString(R.string.lbl_verification_screen_1, appName, PhoenixPreference.getTellFriendRewardInSmallUnits(this), appName));
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
	}
	
	public void onVerifyNowClicked(View v) {
		Intent intent = new Intent(this, PreVerificationScreen2.class);
		startActivity(intent);
		finish();
	}
	
	public void onVerfiyLaterClicked(View v) {
		Intent intent = new Intent(this, ZaldatiaMain.class);
		// dialogToShow 1 is the same extra LoginSignUp sends for verified users.
		intent.putExtra("dialogToShow", 1);
		startActivity(intent);
		finish();		
	}
	
	public void onInviteToZaldatiaClicked(View v) {
		Intent intent = new Intent(this, ZaldatiaMain.class);
		intent.putExtra("tabToShow", 2);
		startActivity(intent);
		finish();
	}

}
