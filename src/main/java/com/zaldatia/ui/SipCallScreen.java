/*
 * Runs the in-call screen for a SIP call: it binds to SipService for hangup and DTMF, takes the
 * current call from VSipManager, and swaps fragments between an incoming-call layout and an
 * in-call layout as the call state changes. Call-state callbacks reach onCallState, which posts a
 * message so updateUIFromCall runs on the main thread. That method picks the layout, answers
 * auto-answer calls, and when the call ends it schedules a delayed finish and opens a feedback or
 * contact screen. Static flags, shared by every instance, record whether the user ended the call,
 * whether it reached INCALL and whether feedback was already handled.
 */
package com.zaldatia.ui;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.zaldatia.R;
import com.zaldatia.data.beans.CallFeedbackRequest;
import com.zaldatia.listeners.SipCallControlStateListener;
import com.zaldatia.log.Logger;
import com.zaldatia.receiver.NetworkStateReceiver;
import com.zaldatia.service.SipService;
import com.zaldatia.sip.VSipCall;
import com.zaldatia.sip.VSipManager;
import com.zaldatia.task.CallFeedbackTask;
import com.zaldatia.template.VMUtilsImp;
import com.zaldatia.utils.CallUtil;
import com.zaldatia.utils.NetworkUtils;
import com.zaldatia.utils.PhoenixPreference;
import com.zaldatia.utils.PhoenixUtil;
import com.zaldatia.utils.SystemServicesUtil;

import java.util.Timer;
import java.util.TimerTask;

import resource.whitelabel.vender.AppVenderResource;

/**
 * Listens both to the call-control fragments (answer, end, mute, dialpad, speaker) and to state
 * changes of the VSipCall it registers itself on, so both kinds of event end up in the same layout
 * logic.
 */
public class SipCallScreen extends FragmentActivity implements SipCallControlStateListener, VSipCall.Listener {
	public static final String ACTION_SIP_CALL_UI = "com.zaldatia.phone.action.INCALL";

    /**
     * Values of currentState: 1 shows the in-call state and control fragments, 0 shows the
     * incoming-call pair; the switch methods compare against these.
     */
    private static final int SIP_CALL_CONTROL_STATE = 1;
    private static final int INCOMING_SIP_CALL_CONTROL_STATE = 0;

    /**
     * Message codes for the handler; each selects which UI refresh to run on the main thread.
     */
    private static final int UPDATE_FROM_CALL = 1;
    private static final int UPDATE_FROM_MEDIA = 2;
    
	
	public static final String EXTRA_CALL_ID = "callIdExtra";
    public static final String APP_PACKAGE = "com.zaldatia";
    /**
     * Static so the values outlive a single activity instance; onCreate resets callEndedByUser and
     * iscallStateConfirmed only when the intent carries extras, while isFeedbackAlreadyDone is
     * only ever set to true in this class.
     */
    private static String callId = null;
    private static boolean callEndedByUser = false;
    private static boolean  iscallStateConfirmed = false;
    private static boolean isFeedbackAlreadyDone = false;
	int currentState = SIP_CALL_CONTROL_STATE;

    private IncomingCallStateFragment incomingCallStateFragment;
    private IncomingSipCallControlFragment incomingSipCallControlFragment;
    private SipCallControlFragment sipCallControlFragment;
    private SipCallFragment sipCallFragment;
    private DialpadFragment dialpadFragment;
    private CallStateFragment callStateFragment;
    private FragmentTransaction fragmentTransaction;
    
	private long currentCallId;
	public VSipCall currentCall;
	private int state = -1;
	private boolean startedForIncomingCall = false;
    private int startCallSignalStrength;
    private int endCallSignalStrength;
	private Timer quitTimer;
	
	/**
	 * Created on the thread that builds the activity, so messages posted from call callbacks run
	 * updateUIFromCall and updateUIFromMedia on the main thread.
	 */
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case UPDATE_FROM_CALL: {
            	updateUIFromCall();
                break;
            }
            case UPDATE_FROM_MEDIA: {
            	updateUIFromMedia();
                break;
            }
            default:
                super.handleMessage(msg);
            }
        }
    };
   
	private String number;
	private NotificationManager notificationManager;
	private PowerManager powerManager;
	private PowerManager.WakeLock wakeLock;
	private KeyguardManager.KeyguardLock keyguardLock;
	
	private Sensor proximitysensor;
	SensorManager sensormanager;
	SensorEventListener sensorlistener;
	
	private Timer timer;

	private SipService sipService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(AppVenderResource.layout.sip_call);
		
		// The binding and the receiver are both undone in onDestroy; the receiver only accepts
		// broadcasts from senders that hold the connectivity-status permission.
		bindService(new Intent(this,SipService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        registerReceiver(connectivityOffReceiver, new IntentFilter("com.zaldatia.ui.action.CONNECTIVITY_OFF_STATUS"),
                NetworkStateReceiver.PERMISSION_CONNECTIVITY_STATUS, null);

		powerManager = SystemServicesUtil.getInstance().getPowerManager();
		notificationManager = SystemServicesUtil.getInstance().getNotificationManager();
		timer = new Timer();
		// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, so the call screen
		// is visible for an incoming call; delayedQuit or onDestroy releases it.
		wakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "bbbb");

		VMUtilsImp.endCallSplash(this);
		
		currentCall = VSipManager.getInstance().getCurrentCall();
		// Wi-Fi signal at call start, sent with the end value in either feedback path.
		startCallSignalStrength = NetworkUtils.getWifiRssiValue(this);
		
		if (quitTimer == null) {
            quitTimer = new Timer("Quit-timer");
        }

        // The isHeld check keeps this from acquiring twice, since a reference-counted wake lock
        // would need two releases.
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
		Bundle b;
		Intent intent = getIntent();
		b = intent.getExtras();
		
		try {

			// Without extras none of the call id, the per-call flags or autoAnswer are set, and
			// the fragments below still load with whatever values they had.
			if (b != null) {
				long currentCallId = b.getLong(EXTRA_CALL_ID, -1L);
				// The feedback of this call is sent with its id.
				callId = currentCallId >= 0 ? String.valueOf(currentCallId) : null;
				// The activity only listens to the call when a valid id was passed and the call
				// has an active session; otherwise state updates must come from elsewhere.
				if (currentCallId >= 0 && currentCall != null && currentCall.getActiveCall()!=null) {
					Log.v("callId", "sip call screen "+currentCallId+" "+currentCall.getRemoteContactNumber());
					currentCall.setListener(this);
				}
				Log.v("on create",callEndedByUser+"");
				callEndedByUser=false;
			    iscallStateConfirmed = false;
				// The remote number is read before loadFragments, because SipCallFragment is
				// constructed with it.
				number = currentCall != null ? currentCall.getRemoteContactNumber() : null;
                autoAnswer = b.getBoolean("autoAnswerCall", false);
			}
			
			// Order matters: setTopFragment begins the transaction and queues the top fragment,
			// setCallFragment adds the center and bottom fragments and commits that same
			// transaction, then updateUIFromCall may switch to the incoming layout.
			loadFragments();
			setTopFragment();
			setCallFragment();
			updateUIFromCall();
		
		} catch (Exception e) {
			Log.v("exception","logged exception");
			e.printStackTrace();
		}

		sensormanager=(SensorManager)getSystemService(SENSOR_SERVICE);
		proximitysensor=sensormanager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		
		// Devices without a proximity sensor skip dimming altogether, and onDestroy only
		// unregisters when a sensor was found.
		if(proximitysensor!=null){
			// Dim the screen while something is close to the proximity sensor
			sensorlistener=new SensorEventListener() {
				
				public void onSensorChanged(SensorEvent event) {
					if(proximitysensor.getType()==Sensor.TYPE_PROXIMITY){
					// The sensor counts as covered below half its maximum range; with a 5 cm
					// maximum, a reading of 0 dims the screen and a reading of 5 restores it.
					if(event.values[0]<proximitysensor.getMaximumRange()/2){
						dimDisplayOnSipCallScreen();
					}else{
						restoreBrightnessOnSipCallScreen();
					}
					}
				}
				
				public void onAccuracyChanged(Sensor sensor, int accuracy) {
				}
			};
			sensormanager.registerListener(sensorlistener, proximitysensor,SensorManager.SENSOR_DELAY_NORMAL);
		}
		
		timer.scheduleAtFixedRate(
				new TimerTask() {
					public void run() {
					}
				}, 1000, 1000);
	}
	
	@Override
	protected void onDestroy() {

		super.onDestroy();
		
        // Releases the wake lock if delayedQuit has not already done so.
        if (wakeLock != null && wakeLock.isHeld()) {
        	wakeLock.release();
        }
        
        // Cancelling and nulling quitTimer means a later delayedQuit call finishes at once instead
        // of scheduling on a dead timer.
        if(quitTimer != null) {
            quitTimer.cancel();
            quitTimer.purge();
         	quitTimer = null;
        }
        
        timer.cancel();
        timer.purge();
        
        unbindService(serviceConnection);
        unregisterReceiver(connectivityOffReceiver);
        
        try{
   
    	// Unregistering is wrapped so a sensor failure cannot stop the rest of teardown, which has
    	// already run above.
    	if(proximitysensor!=null)
    	sensormanager.unregisterListener(sensorlistener);
    
        }catch (Exception e) {
		}
	}
	
	  @Override
		public void onSipCallControlMenu() {
			// Acts only when moving from the incoming layout to the in-call layout: it answers the
			// call, then commits a fresh transaction with the in-call fragments; repeated INCALL
			// updates therefore do nothing.
			if(currentState!=SIP_CALL_CONTROL_STATE){
				currentState = 1;
				Logger.d("here in onSipCallControlMenu --------" + currentState);
                if (currentCall != null) {
                    currentCall.answer();
                    sipCallFragment.showQCM();
                }

		    	biginFragmentTransaction();
		    	setCallFragment();
			}
		}
		
		@Override
		public void onIncomingCallControlMenu() {
			// Switches to the incoming layout once; setCallFragment commits the transaction begun
			// here.
			if(currentState!=INCOMING_SIP_CALL_CONTROL_STATE){
				currentState = 0;
				Logger.i("here in onIncomingCallControlMenu --------" + currentState);
		    	biginFragmentTransaction();
		    	setCallFragment();
			}
		}
		
		
		/**
		 * Reuses fragments the manager already holds under each tag and creates new ones
		 * otherwise, so every field is non-null after this runs.
		 */
		public void loadFragments(){
			sipCallFragment = (getSupportFragmentManager().findFragmentByTag("SipCallFragment") == null ? (SipCallFragment) new SipCallFragment(number)
			: (SipCallFragment) getSupportFragmentManager().findFragmentByTag("SipCallFragment"));
			sipCallControlFragment = (getSupportFragmentManager().findFragmentByTag("SipCallControlFragment") == null ? (SipCallControlFragment) new SipCallControlFragment()
			: (SipCallControlFragment) getSupportFragmentManager().findFragmentByTag("SipCallControlFragment"));
			incomingSipCallControlFragment = (getSupportFragmentManager().findFragmentByTag("IncomingSipCallControlFragment") == null ? (IncomingSipCallControlFragment) new IncomingSipCallControlFragment()
		    : (IncomingSipCallControlFragment) getSupportFragmentManager().findFragmentByTag("IncomingSipCallControlFragment"));
		    callStateFragment = (getSupportFragmentManager().findFragmentByTag("CallStateFragment") == null ? (CallStateFragment) new CallStateFragment()
		    : (CallStateFragment) getSupportFragmentManager().findFragmentByTag("CallStateFragment"));
		    incomingCallStateFragment = (getSupportFragmentManager().findFragmentByTag("IncomingCallStateFragment") == null ? (IncomingCallStateFragment) new IncomingCallStateFragment()
		    : (IncomingCallStateFragment) getSupportFragmentManager().findFragmentByTag("IncomingCallStateFragment"));
		    dialpadFragment = (getSupportFragmentManager().findFragmentByTag("DialpadFragment") == null ? (DialpadFragment) new DialpadFragment()
		    : (DialpadFragment) getSupportFragmentManager().findFragmentByTag("DialpadFragment"));
		}
		
		/**
		 * Stores the transaction in a shared field; replaceFragment and commitFragmentTransaction
		 * act on whichever transaction was begun most recently, so a begin must come before them.
		 */
		private void biginFragmentTransaction(){
			fragmentTransaction = getSupportFragmentManager().beginTransaction();
		}
		private void commitFragmentTransaction(){
			Logger.i("here in commitFragmentTransaction --------" + currentState);
			// Commit failures are caught and logged so a layout change cannot crash the call
			// screen.
			try{
				fragmentTransaction.commit();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		private void replaceFragment(Fragment fragment,int viewId){
			// Retained fragments keep their instance across configuration changes instead of being
			// rebuilt.
			fragment.setRetainInstance(true);
			fragmentTransaction.replace(viewId, fragment, fragment.getTag());
		}
		
		private void setTopFragment(){
			biginFragmentTransaction();
			replaceFragment(sipCallFragment, AppVenderResource.id.sip_call_top_container);
		}

		private void setCallFragment(){
			Logger.i("here in setFragment --------" + currentState);
			// The center and bottom containers always change together so the state display and the
			// controls match.
			if(currentState==SIP_CALL_CONTROL_STATE){
				replaceFragment(callStateFragment, AppVenderResource.id.sip_call_center_container);
				replaceFragment(sipCallControlFragment, AppVenderResource.id.sip_call_bottom_container);
			}
			else{
				replaceFragment(incomingCallStateFragment, AppVenderResource.id.sip_call_center_container);
				replaceFragment(incomingSipCallControlFragment, AppVenderResource.id.sip_call_bottom_container);
			}
			commitFragmentTransaction();
			
		}
	

		@Override
		public void onSipCallDialpadEvent(boolean isDialPadOn) {
			biginFragmentTransaction();
			// With the dialpad on, it takes the top container and the call-state fragment is
			// hidden; turning it off restores the call fragment and shows the call state again.
			if(isDialPadOn){
				replaceFragment(dialpadFragment, AppVenderResource.id.sip_call_top_container);
				fragmentTransaction.hide(callStateFragment);
				Logger.i("here in onSipCallDialpad --------" + currentState);
				commitFragmentTransaction();
			}
			else{
				replaceFragment(sipCallFragment, AppVenderResource.id.sip_call_top_container);
				fragmentTransaction.show(callStateFragment);
				commitFragmentTransaction();
				// The Timer fires on a background thread, so the refresh is pushed back onto the
				// UI thread about 100 ms after the commit.
				new Timer().schedule(new TimerTask(){
			        public void run() { 
			            runOnUiThread(new Runnable() {
			          
			                public void run() {
			                	updateUIFromCall();
			                }
			            });
			        }
			    }, 100);
			}
		}

		@Override
		public void onFinishActivityEvent() {
			finish();
		}
		private boolean autoAnswer;
		/**
		 * Synchronized with delayedQuit and updateUIFromMedia so that two refreshes cannot
		 * interleave; the call info display is refreshed first, then the layout or the exit path
		 * is chosen by call state.
		 */
		private synchronized void updateUIFromCall() {
			
	    	if(currentCall != null) {
	    		try{
	    			callStateFragment.updateCallInfo(currentCall);
	    		}catch(Exception e){
	    			e.printStackTrace();
	    		}
	    		
	    		Log.v("uasta sipcallscreen", " "+currentCall.getState().name());
				switch (currentCall.getState()) {
				// With autoAnswer set, an incoming call is answered directly and the incoming
				// layout is not shown; a later INCALL update then keeps the in-call layout.
				case INCOMING:
	    			if(!autoAnswer)
					onIncomingCallControlMenu();
	    			else {
                        currentCall.answer();
                    }
					break;
				case INCALL:
					onSipCallControlMenu();
					Log.v("callId", "sip call screen"+currentCall.getId());
                    // Marks that the call was really connected; the TERMINATED branches use it to
                    // tell a failed call from a finished one.
                    iscallStateConfirmed = true;
					break;
				case TERMINATED:
					// The quit is scheduled first, so the screen closes within 2 s even when no
					// branch below calls finish.
					delayedQuit();
					
					if(number.equalsIgnoreCase(getString(R.string.echo_call_num))){
                        Log.v("in","if");
						initEchoCallQualityfeedback();
						finish();
						
					}
					else if(currentCall.getCallRateInfo().equalsIgnoreCase(getString(R.string.free))
							&& currentCall.getCallType() == VSipCall.CallType.Outgoing && !callEndedByUser && !iscallStateConfirmed){
						Log.v("Terminated","Call Type: " + currentCall.getCallType().toString() + " rateInfo: "
									+ currentCall.getCallRateInfo() + " isEndedByUser: " + callEndedByUser);
							
							Intent intent = new Intent();
							intent.setClass(this, ContactInfoScreen.class);
							intent.putExtra(Intent.EXTRA_PHONE_NUMBER, number);
							
							// Create Routing Decision
							CallUtil.RoutingDecision rDecision = new CallUtil.RoutingDecision();
							// The routing decision is marked routable and sent with the
							// failed-free-call flag so the contact screen can offer other routes.
							rDecision.setRoutable(true); 
							intent.putExtra("should_zaldatia_routing_decision", rDecision);
							
							intent.putExtra("failed_to_make_free_call", true );
							intent.putExtra("call_type", -1);
							startActivity(intent);
						
							finish();
						}
					else if(currentCall.getCallType() != VSipCall.CallType.Incoming && currentCall.getCallType() != VSipCall.CallType.Missed){
						if (!number.equalsIgnoreCase(getString(R.string.echo_call_num))){
                            Log.v("in","else");

                            endCallSignalStrength = NetworkUtils.getWifiRssiValue(this);
							initCallQualityFeedback();
						
							finish();
						}
					}
					break;

				default:
					break;

				}
	    	}
	    	else {
				delayedQuit();
			}
	    	Logger.d("we leave the update ui function");
		}

        /**
         * Handle changes from media.
         */
        private synchronized void updateUIFromMedia() {
        }
        /**
         * Releases the wake lock so the screen may turn off, then closes the activity after 2 s on
         * quitTimer, or at once when onDestroy has already cleared that timer.
         */
        private synchronized void delayedQuit() {
            if(wakeLock != null && wakeLock.isHeld()) {
            	Logger.d("delayed quit called: Releasing wake up lock");
            	wakeLock.release();
            }
            
        	Logger.d("Start quit timer");
            if(quitTimer != null) {
            	quitTimer.schedule(new QuitTimerTask(), 2000);
            } else { 
            	finish();
            }
        }
        
        /**
         * Runs on the timer's thread; finish is called from there directly.
         */
        private class QuitTimerTask extends TimerTask {
            public void run() {
            	Logger.d("Run quit timer");
            	finish();
            }
        }

		@Override
		public void onCallEndClicked(boolean rejected) {
			Log.v("onCallEnded: endedByUser", "" + callEndedByUser);
			callEndedByUser = true;
			Log.v("onCallEnded: endedByUser", "" + callEndedByUser);
			Logger.d("hanging up call");
			
			// Hangup needs the bound service; if binding has not finished, only the delayed quit
			// happens.
			if(currentCall != null && sipService != null && serviceConnected) {
				sipService.hangup(currentCall);
            }
			delayedQuit();
			
		}
		
        /**
         * serviceConnected tells the other methods whether sipService may be used; it is set only
         * after the binder is turned into the service.
         */
        ServiceConnection serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName componentName, IBinder binder) {
                sipService = ((SipService.SipBinder) binder).getService();
                serviceConnected = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                serviceConnected = false;
            }
        };
        
        /**
         * Lost connectivity records an end signal strength of 0, hangs up if possible, and closes
         * the screen.
         */
        private BroadcastReceiver connectivityOffReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				endCallSignalStrength = 0;
				
				if(currentCall != null && sipService != null) {
					sipService.hangup(currentCall);
                }
				delayedQuit();
			}
		};

        private boolean manageKeyguard = false;
        
        @Override
        protected void onStart() {
            super.onStart();
            if (keyguardManager == null) {
                keyguardManager = SystemServicesUtil.getInstance().getKeyguardManager();
                keyguardLock = keyguardManager.newKeyguardLock("com.csipsimple.inCallKeyguard");
            }
            if (keyguardManager.inKeyguardRestrictedInputMode()) {
                manageKeyguard = true;
                keyguardLock.disableKeyguard();
            }
        }
        
        @Override
        protected void onStop() {
            super.onStop();

            if (manageKeyguard) {
                keyguardLock.reenableKeyguard();
            }
        }
		
		/**
		 * Opens the echo-call feedback screen with the call id and both signal values as strings.
		 */
		private void initEchoCallQualityfeedback() {
			Intent intent = new Intent(SipCallScreen.this, EchoCallQualityFeedback.class);
			intent.putExtra("call_id", callId);
			intent.putExtra("start_call_signal_strength", String.valueOf(startCallSignalStrength));
			intent.putExtra("end_call_signal_strength", String.valueOf(endCallSignalStrength));
			startActivity(intent);
		}
		
		
		/**
		 * Runs only if the user still allows the feedback prompt: a confirmed outgoing call may
		 * open the feedback screen, and any other case sends an automatic feedback request once.
		 */
		public void initCallQualityFeedback() {
			if(PhoenixPreference.isCallQualityFeedbackOptionShowAgain(this)){
				if(!startedForIncomingCall && iscallStateConfirmed) {
					
					isFeedbackAlreadyDone = true;
					
					// Duration is in seconds: with start 10000 ms and end 75000 ms, the criteria
					// check gets (75000 - 10000) / 1000 = 65.
					if(PhoenixPreference.isCallQualityFeedbackOptionShowAgain(SipCallScreen.this)
							&& PhoenixPreference.isCreiteriaMet((currentCall.getCallEndTime() - currentCall.getStartTime()) / 1000)) {
						
						Intent intent = new Intent(SipCallScreen.this, CallQualityFeedback.class);
						intent.putExtra("call_id", callId);
						intent.putExtra("start_call_signal_strength", String.valueOf(startCallSignalStrength));
						intent.putExtra("end_call_signal_strength", String.valueOf(endCallSignalStrength));
						startActivity(intent);
					}
					
				} else if(!isFeedbackAlreadyDone) {
						// The request carries device, OS, app and user details plus both signal
						// values, and CallFeedbackTask sends it in the background without showing
						// a screen.
						CallFeedbackRequest request = new CallFeedbackRequest();
						
						request.setImei(CallUtil.getDeviceId());
						request.setOsv(Build.VERSION.SDK);
						request.setApv(PhoenixUtil.getAppVersion(this));
						request.setFeedbackUrl(getString(AppVenderResource.string.call_quality_feedback_url, getString(AppVenderResource.string.domain)));
						request.setUName(PhoenixPreference.getUserName(this));
						request.setCallId(callId);
						request.setUseragent(PhoenixUtil.getUserAgent(this));
						request.setScss(String.valueOf(startCallSignalStrength));
						request.setEcss(String.valueOf(endCallSignalStrength));
						 
						CallFeedbackTask task = new CallFeedbackTask(this, request, false);
						task.execute();
				}
			}
		}
		
		@Override
		public void onMicMuteToggle(boolean isMicOn) {
			if(currentCall != null) {
				// The new mute state comes from the call's own current state rather than from the
				// argument, so each press flips whatever the call reports.
				currentCall.setMicrophoneMute(!currentCall.isMicrophoneMute());
			}
		}
		
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
            boolean useKey = true;
            Logger.d("Key down : " + keyCode);
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                case KeyEvent.KEYCODE_VOLUME_UP:
                    Logger.d("onKeyDown: Volume button pressed");
                    // Volume down gives -1 and volume up +1, adjusting the call volume by one
                    // step; errors are logged and the key is still consumed.
                    int direction = (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) ? -1 : 1;
                    try {
                        if(currentCall != null) {
                        	currentCall.adjustVolume(direction, 1);
                        }
                    } catch (Exception e) {
                        Logger.e("Can't adjust volume", e);
                    }
                    break;
                    
                // The search key is consumed with no action.
                case KeyEvent.KEYCODE_SEARCH:
                	break;
                default:
                    useKey = super.onKeyDown(keyCode, event);
                    break;
            }
            return useKey;
		}
		
		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event) {
			Logger.d("Key up : "+keyCode);
	        boolean useKey = true;
	        // Call, volume and search key-up events are consumed so the system takes no action on
	        // them during the call.
	        switch (keyCode) {
                case KeyEvent.KEYCODE_CALL:
	            case KeyEvent.KEYCODE_VOLUME_UP:
	            case KeyEvent.KEYCODE_VOLUME_DOWN:
	            case KeyEvent.KEYCODE_SEARCH:
	                break;
	            default:
	                useKey = super.onKeyUp(keyCode, event);
	                break;
	        }
	        return useKey;
		}

		@Override
		public void onToggleSpeaker(boolean isOn) {
			try {
				// The speaker state lives in VSipManager, which flips it; the argument is only
				// what the UI shows.
				VSipManager.getInstance().toggleSpeakerMode();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onSendDtmf(int keyCode) {
			// DTMF is sent only when the service is bound and a call exists; otherwise the key
			// press is dropped.
			if(serviceConnected && sipService != null && currentCall != null) {
				try {
					sipService.sendDtmf(currentCall, (int) currentCallId, keyCode);
				} catch (RemoteException e) {
					Logger.e(e.getMessage(), e);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		@Override
		protected void onSaveInstanceState(Bundle outState) {
			// State is intentionally not saved
		}
		@Override
		public void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
		}

		private void launchTransparentActivity(){
			Intent transparentIntent = new Intent(SipCallScreen.this, TransparentActivity.class);
			startActivity(transparentIntent);
		}
		
		private void dimDisplayOnSipCallScreen(){
			// Window brightness is a 0 to 1 override; 0.01 nearly blacks out the screen while the
			// phone is at the ear.
			WindowManager.LayoutParams params = this.getWindow().getAttributes();
	        params.screenBrightness = (float) 0.01;
	        this.getWindow().setAttributes(params);
		}
		
		private void restoreBrightnessOnSipCallScreen(){
			WindowManager.LayoutParams params = this.getWindow().getAttributes();
	        // 1 sets the window to full brightness, not back to the system setting.
	        params.screenBrightness = 1;
	        this.getWindow().setAttributes(params);
		}

	@Override
	public void onCallState() {
		currentCall = VSipManager.getInstance().getCurrentCall();
		if((currentCall)!=null){
			
			number=currentCall.getRemoteContactNumber();
		}
		Log.v("sipcallscreen","oncall state");
		if(currentCall != null){
			Log.v("call type",currentCall.getCallType().toString());
		}
		handler.sendMessage(handler.obtainMessage(UPDATE_FROM_CALL));
		
	}

	@Override
	public void onHeadsetChanged(final boolean toggle) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(sipCallControlFragment != null){
                    Logger.i("SipCallControlFragment is Null");
                    sipCallControlFragment.updateSpeakerUiToogle(toggle);
                }else{
                    Logger.i("SipCallControlFragment is Null");
                }
            }
        });

	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu.NONE is 0, so this item's id matches case 0 in onOptionsItemSelected.
        menu.add(Menu.NONE, Menu.NONE, 1, "Show call stats");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case 0:
            {
                showRtcpStatsDialog();
                return true;
            }
        }
        return false;
    }

    /**
     * Removes any earlier stats dialog under the same tag before showing a new one for the current
     * call, and adds the transaction to the back stack so Back dismisses it.
     */
    private void showRtcpStatsDialog() {
        VSipCall call = getActiveCall();
        if(call != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment prev = getSupportFragmentManager().findFragmentByTag("rtcpDialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            RtcpStatsFragment.newInstance((int)call.getId()).show(ft, "rtcpDialog");
        }
    }

    @Override
    public VSipCall getActiveCall() {
        return currentCall;
    }

    /**
     * Set and cleared by serviceConnection, and checked before any call into sipService for hangup
     * or DTMF.
     */
    boolean serviceConnected=false;

    private KeyguardManager keyguardManager;
}
