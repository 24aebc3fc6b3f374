/*
 * Plays dial-pad feedback for keypad buttons: a short vibration and, in normal ringer mode, a 150
 * ms DTMF tone. start() must run first. It creates the timer, the ToneGenerator and the vibrator,
 * and records the ringer mode. generateTone() then picks vibrate-only or vibrate-plus-tone from
 * that recorded mode. Each tone is stopped by a TimerTask on the timer thread. The generator and
 * timer are shared with that thread under toneGeneratorLock. stop() releases both, and a later
 * start() recreates them.
 */
package com.zaldatia.utils;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

import com.zaldatia.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class DTMFToneGenerator {

	private static final int	HAPTIC_LENGTH_MS	= 50;
	private static final int	TONE_LENGTH_MS		= 150;
	private static final int	TONE_RELATIVE_VOLUME	= 80;
	/**
	 * Maps button view ids to ToneGenerator tone codes: digits 0 to 9 map to themselves, star to
	 * 10 and hash to 11, matching the DTMF tone constants.
	 */
	private static final Map<Integer, Integer> BTNS_DIGITS = new HashMap<Integer, Integer>(){
		private static final long serialVersionUID = 1L;
	{
		put(R.id.btn_0, 0);
		put(R.id.btn_1, 1);
		put(R.id.btn_2, 2);
		put(R.id.btn_3, 3);
		put(R.id.btn_4, 4);
		put(R.id.btn_5, 5);
		put(R.id.btn_6, 6);
		put(R.id.btn_7, 7);
		put(R.id.btn_8, 8);
		put(R.id.btn_9, 9);
		put(R.id.btn_star, 10);
		put(R.id.btn_hash, 10 + 1);
	  }
	};
		
	private Activity context;
	private ToneGenerator	toneGenerator;
	private Object	toneGeneratorLock;
	private Vibrator vibrator;
	private Timer		toneTimer;
	private int ringerMode;
	private int toneStream;
	private boolean inCall;

	public DTMFToneGenerator(Activity context,boolean inCall) {
		super();
		toneGenerator = null;
		this.toneGeneratorLock = new Object();
		this.vibrator = null;
		this.toneTimer = null;
		this.context = context;
		this.inCall = inCall;
		// In a call, tones go to the voice-call stream so the far end context matches; otherwise
		// they use the music stream.
		this.toneStream = inCall? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
	}

	public void start() {
		synchronized (toneGeneratorLock) {
			if (toneTimer == null) {
				toneTimer = new Timer("Dialtone-timer");
			}
			if (toneGenerator == null) {
				try {
					toneGenerator = new ToneGenerator(toneStream, TONE_RELATIVE_VOLUME);
					// Outside a call, the hardware volume keys are pointed at the music stream so
					// the user can adjust the keypad tone loudness.
					if (!inCall)
						context.setVolumeControlStream(toneStream);
				} catch (RuntimeException e) {
					// If the generator cannot be created, it stays null; generateTone then only
					// vibrates.
					toneGenerator = null;
				}
			}
		}
		if (vibrator == null) {
			vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		}
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// The ringer mode is read once here, so a later change only takes effect after start() is
		// called again.
		ringerMode = audioManager.getRingerMode();
	}

	public void stop() {
		synchronized (toneGeneratorLock) {
			if (toneGenerator != null) {
				toneGenerator.release();
				toneGenerator = null;
			}
			if (toneTimer != null) {
				toneTimer.cancel();
				toneTimer.purge();
				toneTimer = null;
			}
		}
	}

	public void generateTone(int id) {
		// Requires an id present in BTNS_DIGITS.
		int digit = BTNS_DIGITS.get(id);
		switch(ringerMode){
			case AudioManager.RINGER_MODE_VIBRATE:
				vibrator.vibrate(HAPTIC_LENGTH_MS);
				break;
			case AudioManager.RINGER_MODE_NORMAL:
				vibrator.vibrate(HAPTIC_LENGTH_MS);
				synchronized (toneGeneratorLock) {
					// This break leaves the switch, so no stop task is scheduled when there is no
					// generator.
					if (toneGenerator == null)	break;
					toneGenerator.startTone(digit);
					// Schedules the stop 150 ms later on the timer thread; an earlier tone is
					// simply replaced if a new one starts first.
					toneTimer.schedule(new StopTimerTask(), TONE_LENGTH_MS);
				}
				break;
			default:
				break;
		}
	}

	public void hapticFeedback() {
		// Vibrates in both vibrate and normal modes, and only silent mode suppresses it.
		if(ringerMode!=AudioManager.RINGER_MODE_SILENT){
			vibrator.vibrate(HAPTIC_LENGTH_MS);
		}
	}

	class StopTimerTask extends TimerTask {
		@Override
		public void run() {
			synchronized (toneGeneratorLock) {
				if (toneGenerator != null) toneGenerator.stopTone();
			}
		}
	}

}
