/*
 * Describes the verification rewards and leads either to PIN entry or to the main screen. The
 * reward text first comes from stored preferences and is then replaced whenever a reward-values
 * broadcast arrives.
 */
package com.zaldatia.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zaldatia.R;
import com.zaldatia.utils.PhoenixPreference;

public class PreVerificationScreen2 extends Activity {
	
	private TextView bullet1Text;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pre_verfication_screen_2);
		bullet1Text = (TextView)findViewById(R.id.bullet1Text);
		bullet1Text.setText(
				getString(R.string.verification_screen_bullet1_text, PhoenixPreference.getFreeMinutesCount(this), PhoenixPreference.getFreeSmsCount(this)));
		// Registered here and unregistered in onDestroy, so each instance holds exactly one
		// registration for its whole life.
		registerReceiver(
				rewardValuesReceiver, new IntentFilter("com.zaldatia.ui.reward.values.EVENT"));
		
		// Users with the NONREGD status get no "do it later" button, so their only way forward is
		// to verify.
		if(PhoenixPreference.isNonRegd(this)) {
			Button doItLaterButton = (Button)findViewById(R.id.doItLater);
			doItLaterButton.setVisibility(View.GONE);
		}
	}
	
	private BroadcastReceiver rewardValuesReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context paramContext, Intent paramIntent) {
			// The text is rebuilt from the broadcast's free-minutes and free-SMS string extras; a
			// missing key puts null into the formatted text.
			Bundle extras = paramIntent.getExtras();
			bullet1Text.setText(
					getString(R.string.verification_screen_bullet1_text, extras.getString("free_minutes_key"), extras.getString("free_sms_key")));
		}
		
	};
	
	@Override
	protected void onResume() {
		
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(rewardValuesReceiver);
	}
	
	public void onDoItLaterClicked(View v) {
		Intent intent = new Intent(this, ZaldatiaMain.class);
		// The same dialogToShow 1 extra that the other screens send when the user opens the main
		// screen.
		intent.putExtra("dialogToShow", 1);
		startActivity(intent);
		finish();
	}
	
	public void onVerifyNowClicked(View v) {
		Intent intent = new Intent(this, PinVerificationScreen.class);
		startActivity(intent);
		finish();
	}
	

}
