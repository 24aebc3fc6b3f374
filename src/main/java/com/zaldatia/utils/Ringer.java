/*
 * Plays the incoming-call alert as a ringtone loop and a vibration loop, each on its own
 * background thread, following the device's ringer mode, vibrate setting and ring volume. ring()
 * starts whichever loops the current settings allow, updateRingerMode() re-checks the settings
 * while ringing and starts or stops loops to match, and stopRing() ends both. The thread fields
 * double as the running state: a non-null field means that loop was started, and only the stop
 * methods clear them. ring(), stopRing() and updateRingerMode() lock on the instance so these
 * checks and starts do not interleave.
 */
package com.zaldatia.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

import com.zaldatia.log.StackLogger;

public class Ringer {

   Context context;
    Vibrator vibrator;

    Ringtone ringtone = null;

    private static final int PAUSE_LENGTH = 1000;
    
    private static final int VIBRATE_LENGTH = 1000;

    RingerThread ringerThread;
    VibratorThread vibratorThread;
    Uri customRingtoneUri;
	/**
	 * When false, RingerThread plays the ringtone once and exits; when true it replays until
	 * interrupted.
	 */
	private boolean repeatMode = true;

    public Ringer(Context aContext)
    {
        context = aContext;
        // Comes from the SystemServicesUtil singleton, so SystemServicesUtil.init must have run
        // before a Ringer is built.
        vibrator = SystemServicesUtil.getInstance().getVibrator();
    }
    public Ringer(Context aContext, boolean repeatMode)
    {
        context = aContext;
        vibrator = SystemServicesUtil.getInstance().getVibrator();
        this.repeatMode = repeatMode;
    }

    public void ring(String remoteContact, String defaultRingtone)
    {
        StackLogger.d("==> ring() called...");
        synchronized (this)
        {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Resolved on every call and kept in the field so updateRingerMode can restart ringing
            // later; it may be null if the URI cannot be resolved, which is checked below.
            ringtone = getRingtone(defaultRingtone);

            int rm = audioManager.getRingerMode();
            if (rm == AudioManager.RINGER_MODE_SILENT)
            {
                StackLogger.d("skipping ring and vibrate because profile is Silent");
            }
            else
            {

                // set up vibrator
                int v = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
                StackLogger.d("v=" + v + " rm=" + rm);
                // Vibration starts only if no vibrator loop is running and either the
                // vibrate-when-ringing setting is on or the phone is in vibrate mode; in silent
                // mode neither loop starts.
                if (vibratorThread == null && ((v == AudioManager.VIBRATE_SETTING_ON) || (rm == AudioManager.RINGER_MODE_VIBRATE)))
                {
                    vibratorThread = new VibratorThread();
                    StackLogger.d("Starting vibrator...");
                    vibratorThread.start();
                }

                // Sound is skipped in vibrate mode or when the ring stream volume is zero, even
                // though the vibrator may already be running.
                if (rm != AudioManager.RINGER_MODE_VIBRATE && (audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0))
                {
                    if (ringtone == null)
                    {
                        StackLogger.d("No ringtone available - do not ring");
                    }
                    else
                    {
                        StackLogger.i("Starting ring with " + ringtone.getTitle(context));
                        
                        // set up ringer
                        if (ringerThread == null)
                        {
                            ringerThread = new RingerThread();
                            StackLogger.d("Starting ringer...");
                            audioManager.setMode(AudioManager.MODE_RINGTONE);
                            ringerThread.start();
                        }
                    }
                }
                else
                {
                    StackLogger.d("skipping ring because profile is Vibrate OR because volume is zero");
                }
            }
        }
    }

    public boolean isRinging()
    {
        // True while either loop has been started and not yet cleared by a stop method.
        return ringerThread != null || vibratorThread != null;
    }

    public void stopRing()
    {
        synchronized (this)
        {
            StackLogger.d("==> stopRing() called...");
            stopVibrator();
            stopRinger();
        }
    }

    private void stopRinger()
    {
        if (ringerThread != null)
        {
            // Interrupting breaks the thread out of its sleep; join waits at most 250 ms, and the
            // field is cleared either way so a later call can start a fresh thread.
            ringerThread.interrupt();
            try
            {
                ringerThread.join(250);
            }
            catch (InterruptedException e)
            {
            }
            ringerThread = null;
        }
    }

    private void stopVibrator()
    {
        if(vibratorThread != null)
        {
            vibratorThread.interrupt();
            try
            {
                vibratorThread.join(250);
            }
            catch (InterruptedException e)
            {
            }
            vibratorThread = null;
        }
    }

    /**
     * In-call even the ringer mode (ie silent/attention/ring) preference changes
     * we need to take action.
     */
    public void updateRingerMode()
    {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        
        synchronized (this)
        {
            int rm = audioManager.getRingerMode();
            
            if (rm == AudioManager.RINGER_MODE_SILENT)
            {
                // stopRing locks the same monitor again, which Java allows because monitors are
                // reentrant.
                stopRing();
            }
            else
            {
                int v = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
    
                if (vibratorThread == null && ((v == AudioManager.VIBRATE_SETTING_ON) || (rm == AudioManager.RINGER_MODE_VIBRATE)))
                {
                    vibratorThread = new VibratorThread();
                    vibratorThread.start();
                }
    
                // A change to vibrate mode or zero volume stops only the sound; the vibrator keeps
                // running.
                if (rm == AudioManager.RINGER_MODE_VIBRATE || (audioManager.getStreamVolume(AudioManager.STREAM_RING) == 0))
                {
                    stopRinger();
                }
                else
                {
                    // Ringing resumes only if ring() earlier resolved a ringtone, since this
                    // method does not look one up itself.
                    if (ringerThread == null && ringtone != null)
                    {
                        ringerThread = new RingerThread();
                        StackLogger.d("Starting ringer...");
                        audioManager.setMode(AudioManager.MODE_RINGTONE);
                        ringerThread.start();
                    }
                }
            }
       }
    }

    private Ringtone getRingtone(String defaultRingtone)
    {
        Uri ringtoneUri = Uri.parse(defaultRingtone);
        return RingtoneManager.getRingtone(context, ringtoneUri);
    }

    private class RingerThread extends Thread
    {
        @Override
        public void run()
        {
            try
            {
                boolean done = false;
               
                do
                {
                    // The inner loop runs exactly once per outer pass; the ringtone is polled
                    // every 100 ms until it stops playing.
                    for (int nPlays = 0; nPlays < 1; nPlays++)
                    {
                        ringtone.play();
                        while (ringtone.isPlaying())
                        {
                            sleep(100);
                        }
                    }

                    done = repeatMode == false;
                } while (!done);
            }
            catch (InterruptedException e)
            {
                StackLogger.d("Ringer thread interrupt");
            }
            finally
            {
                if (ringtone != null)
                {
                    // Stopping in finally silences the tone whether the loop ended by interrupt or
                    // after a single play.
                    ringtone.stop();
                }
            }
            StackLogger.d("Ringer thread exiting");
        }
    }

    private class VibratorThread extends Thread
    {
        @Override
        public void run()
        {
            try
            {
                boolean done = false;
               
                // The loop ends only when an interrupt arrives, which throws out of sleep.
                do
                {
                    vibrator.vibrate(VIBRATE_LENGTH);
                    // vibrate returns without waiting, so with a 1000 ms vibration and a 2000 ms
                    // sleep each cycle is about 1 s on and 1 s off.
                    sleep(2 * PAUSE_LENGTH);
                } while (!done);
            }
            catch (InterruptedException e)
            {
                StackLogger.d("Vibrator thread interrupt");
            }
            finally
            {
                vibrator.cancel();
            }
            StackLogger.d("Vibrator thread exiting");
        }
    }
}
