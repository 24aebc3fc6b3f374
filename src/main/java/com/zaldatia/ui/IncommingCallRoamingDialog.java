/*
 * Rings for an incoming call that the current connectivity settings don't allow to be answered,
 * then asks the user what to do through one of four dialogs chosen by the launching intent's
 * action. onCreate starts the ringer, wakes the screen, lifts an active keyguard, schedules a
 * 20-second finish and starts a background contact-name lookup. When the lookup returns,
 * onPostExecute sets the displayed name, arms a 45-second alarm that broadcasts the destroy
 * action, and shows the dialog. An Answer button turns on the matching calling preferences and
 * starts SipService to auto-answer. onDestroy undoes the keyguard, wake lock, timer, ringing,
 * audio focus and receiver.
 */
package com.zaldatia.ui;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;

import com.zaldatia.R;
import com.zaldatia.log.Logger;
import com.zaldatia.service.ServiceFactory;
import com.zaldatia.service.SipService;
import com.zaldatia.utils.AnalyticsUtils;
import com.zaldatia.utils.PhoenixPreference;
import com.zaldatia.utils.Ringer;
import com.zaldatia.utils.SystemServicesUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity that will be invoked on incoming calls when the current
 * connectivity settings don't allow the call to be answered
 */

public class IncommingCallRoamingDialog extends Activity {
	
	/**
	 * Only endActivityReceiver listens for this action, and the alarm set in onPostExecute sends
	 * it to close the screen.
	 */
	public static final String ACTION_DESTROY_SCREEN_RECEIVER = "com.zaldatia.action.ACTION_DESTROY_SCREEN_RECEIVER";
	/**
	 * The four launch actions are compared with getIntent().getAction() in onPostExecute; any
	 * other action shows no dialog, so the screen only rings until finished.
	 */
	public static final String ACTION_ASK_ROAMING = "com.zaldatia.action.INCOMMING_CALL_ROAMING_PROMPT";
	public static final String ACTION_ASK_MOBILE_DATA = "com.zaldatia.action.INCOMMING_CALL_MOBILE_DATA_PROMPT";
	public static final String ACTION_ASK_WIFI = "com.zaldatia.action.INCOMMING_CALL_WIFI_PROMPT";
	public static final String ACTION_NO_CONNECTIVITY = "com.zaldatia.action.INCOMMING_CALL_SETTINGS_DISABLED_PROMPT";
	
	/**
	 * Ids passed to showDialog and switched on in onCreateDialog.
	 */
	private static final int DIALOG_ROAMING_OPTIONS = 100;
	private static final int DIALOG_MOBILE_DATA_OPTIONS = 101;
	private static final int DIALOG_WIFI_OPTIONS = 102;
	private static final int DIALOG_SETTINGS_DISABLED = 103;
	
	/**
	 * 20 * 1000 = 20000 ms, the delay given to FinishTask.
	 */
	private static final int FINISH_TIME = 20 *1000;//20 seconds
	
	
	//Keyguard handling
	private KeyguardManager.KeyguardLock keyguardLock;
	private KeyguardManager keyguardManager;
	/**
	 * Set only when onCreate finds the keyguard active, so onDestroy re-enables only a keyguard
	 * this screen disabled.
	 */
	private boolean manageKeyguard = false;
	
	private PowerManager.WakeLock wakeLock;
	private PowerManager powerManager;
	private AudioManager audioManager;
	private Ringer ringer;
	
	private Timer finishTimer;
	
	private AnalyticsUtils analyticsUtils; 
	
	/**
	 * The same instance is used to request focus in startRing and to abandon it in stopRing; focus
	 * changes are only logged.
	 */
	private AudioManager.OnAudioFocusChangeListener focusChangedListener = new AudioManager.OnAudioFocusChangeListener() { 
		
		@Override
		public void onAudioFocusChange(int focusChange) {
			Logger.d("Focus changed");
		}
	};
	
	String phoneNumber;
	/**
	 * Formatted into every dialog message, so it is filled in onPostExecute before any dialog is
	 * shown.
	 */
	String nameToDisplay = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Passed to the ringer and to the contact-name lookup.
		phoneNumber = getIntent().getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		// Paired with the unregisterReceiver call in onDestroy.
		registerReceiver(endActivityReceiver, new IntentFilter(ACTION_DESTROY_SCREEN_RECEIVER));
		// The lookup runs off the main thread; no dialog appears until it completes.
		new ContactDataFetchTask().execute();
		
		audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		ringer = new Ringer(this);
		startRing();

		powerManager = SystemServicesUtil.getInstance().getPowerManager();
		// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, not just keeps it
		// on.
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "bbbb");
		if(wakeLock != null && !wakeLock.isHeld()) {
			wakeLock.acquire();
		}
		//Disable the keyguard if its active 
		if(keyguardManager == null) {
			keyguardManager = SystemServicesUtil.getInstance().getKeyguardManager();
			keyguardLock = keyguardManager.newKeyguardLock("com.zaldatia.inCallKeyguard");
		}
		// The keyguard is disabled only while it is in restricted input mode.
		if(keyguardManager.inKeyguardRestrictedInputMode()) {
			manageKeyguard = true;
			keyguardLock.disableKeyguard();
		}
		
		//We want to finish the activity in 20 seconds
		finishTimer = new Timer("Finish-timer");
		// FinishTask runs on the timer's own thread after 20000 ms unless onDestroy cancels the
		// timer first.
		finishTimer.schedule(new FinishTask(), FINISH_TIME);
		analyticsUtils = AnalyticsUtils.getInstance(this);	
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d;
		switch(id) {
			case DIALOG_ROAMING_OPTIONS: {
					d = new AlertDialog.Builder(this)
						.setTitle(getString(R.string.app_name))
						.setMessage(getString(R.string.incomming_call_roaming_dialog_text, nameToDisplay, getString(R.string.answer)))
						.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						})
						.setNegativeButton(getString(R.string.answer), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Answering a roaming prompt enables both mobile data calling and
								// data roaming before the service is started.
								PhoenixPreference.setMobileDataCalling(IncommingCallRoamingDialog.this, true);
								PhoenixPreference.setDataRoamingAllowed(IncommingCallRoamingDialog.this, true);
								startService();
								analyticsUtils.trackEvent("IncomingCallPM", "PMforCall", "user turned on mobile data roaming from Call Settings", 0);
								finish();
							}
						}).show();
				break;
			}
			case DIALOG_MOBILE_DATA_OPTIONS: {
					d = new AlertDialog.Builder(this)
						.setTitle(getString(R.string.app_name))
						.setMessage(getString(
								R.string.incomming_call_mobile_data_dialog_text,
								nameToDisplay,
								getString(R.string.lbl_mobile_data),
								getString(R.string.answer)))
						.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						})
						.setNegativeButton(getString(R.string.answer), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Only mobile data calling is enabled here; the roaming preference
								// is left unchanged.
								PhoenixPreference.setMobileDataCalling(IncommingCallRoamingDialog.this, true);
								startService();
								analyticsUtils.trackEvent("IncomingCallPM", "PMforCall", "user turned on mobile data from Call Settings", 0);
								finish();
							}
						}).show();
				break;
			}
			case DIALOG_WIFI_OPTIONS : {
					// Reuses the mobile-data message string, with the Wi-Fi label in place of the
					// mobile data label.
					d = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.app_name))
					.setMessage(getString(
							R.string.incomming_call_mobile_data_dialog_text,
							nameToDisplay,
							getString(R.string.lbl_wifi),
							getString(R.string.answer)))
					.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					})
					.setNegativeButton(getString(R.string.answer), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							PhoenixPreference.setWifiCalling(IncommingCallRoamingDialog.this, true);
							startService();
							analyticsUtils.trackEvent("IncomingCallPM", "PMforCall", "user turned on wifi from Call Settings", 0);
							finish();
						}
					}).show();
				break;
			}
			case DIALOG_SETTINGS_DISABLED: {
				// This case has only a Close button, so the call can't be answered from here.
				d = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.app_name))
				.setMessage(getString(
						R.string.incomming_call_no_connectvity,
						nameToDisplay))
				.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).show();
				break;
			}
			default : {
				d = super.onCreateDialog(id);
			}
		}
		return d;
	}
	/**
	 * The no-argument overload builds the intent and hands it to the inherited
	 * startService(Intent); autoAnswerCall asks SipService to take the pending call.
	 */
	private void startService() {
		Intent serviceIntent = new Intent(IncommingCallRoamingDialog.this, SipService.class);
		serviceIntent.setAction("com.zaldatia.service.SipService.START_FOR_INCOMMING_CALL");
		serviceIntent.putExtra("autoAnswerCall", true);
		startService(serviceIntent);
	}
	
	/**
	 * Any broadcast of the destroy action while registered closes the screen, whether it comes
	 * from the alarm or elsewhere.
	 */
	private BroadcastReceiver endActivityReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};
	
	public void startRing() {
		// Transient focus is requested on the voice call stream before ringing starts.
		audioManager.requestAudioFocus(focusChangedListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		// A ringer that is already going is left alone, so a repeat call doesn't restart it.
		if(!ringer.isRinging()) {
			ringer.ring(phoneNumber, Settings.System.DEFAULT_RINGTONE_URI.toString());
		} else {
			Logger.d("Already ringing ....");
		}
	}
	
	@Override
	protected void onDestroy() {
		// Cleanup reverses each onCreate step; cancel() plus purge() drops the pending FinishTask.
		super.onDestroy();
		//Re-enable the keguard if it was turned of
		if(manageKeyguard) {
			keyguardLock.reenableKeyguard();
		}
		if(wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		if(finishTimer != null) {
			finishTimer.cancel();
			finishTimer.purge();
			finishTimer = null;
		}
		stopRing();
		unregisterReceiver(endActivityReceiver);
	}
	
	
	/**
	 * Audio focus is abandoned even when the ringer had already stopped.
	 */
	private void stopRing() {
		if(ringer.isRinging()) {
			ringer.stopRing();
		}
		audioManager.abandonAudioFocus(focusChangedListener);
	}

	private class FinishTask extends TimerTask {

		@Override
		public void run() {
			finish();
		}
	}
	
	/**
	 * Fetches the caller's contact name in the background and, on the main thread, shows the
	 * dialog picked by the launch action.
	 */
	private class ContactDataFetchTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			return ServiceFactory.getInstance().getContactsContentService().getContactName(IncommingCallRoamingDialog.this, phoneNumber);
		}

		@Override
		protected void onPostExecute(String result) {
			// A screen closed by back or the finish timer before the lookup completed shows nothing.
			if (isFinishing()) {
				return;
			}
			//set number first
			nameToDisplay = phoneNumber;
			Intent intent = new Intent(ACTION_DESTROY_SCREEN_RECEIVER);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(IncommingCallRoamingDialog.this, 0, intent, 0);
			AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			// The alarm fires 45000 ms after the lookup completes, measured on the
			// elapsed-realtime clock and waking the device, separate from the 20-second timer
			// started in onCreate.
			alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 45000, pendingIntent);
			if(!TextUtils.isEmpty(result)) {
				nameToDisplay = result;
			}
			
			//Show dialog after name
			if(ACTION_ASK_WIFI.equals(getIntent().getAction())) {
				showDialog(DIALOG_WIFI_OPTIONS);
			} else if (ACTION_ASK_ROAMING.equals(getIntent().getAction())) {
				showDialog(DIALOG_ROAMING_OPTIONS);
			} else if (ACTION_ASK_MOBILE_DATA.equals(getIntent().getAction())) {
				showDialog(DIALOG_MOBILE_DATA_OPTIONS);
			} else if (ACTION_NO_CONNECTIVITY.equals(getIntent().getAction())) {
				showDialog(DIALOG_SETTINGS_DISABLED);
			}
		}
	} 
}
