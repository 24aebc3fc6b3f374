/*
 * Wraps one pjsua2 call so the app can track its invite phase, call type, start times and mute and
 * hold flags, while the inner Call subclass receives the stack callbacks. onCallState snapshots
 * the call info and hands it to the VSipManager executor, which maps the pjsip invite state to
 * VInviteState, updates callType and the start times, and then notifies the Listener and the
 * manager's state listener. onCallMediaState connects each active audio stream to the capture and
 * playback devices. playBeep and stopBeep play status tones from app files into the playback
 * device. Answering, hold and audio routing are queued on the same executor, and clearCallStatus
 * deletes the native call, after which the methods that check stacksipcall do nothing.
 */
package com.zaldatia.sip;

import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.zaldatia.log.StackLogger;
import com.zaldatia.utils.SipAccountState;

import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.AudioMediaPlayer;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallMediaInfoVector;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.Media;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.OnCallTsxStateParam;
import org.pjsip.pjsua2.OnStreamDestroyedParam;
import org.pjsip.pjsua2.SipHeader;
import org.pjsip.pjsua2.SipTxOption;
import org.pjsip.pjsua2.TimeVal;
import org.pjsip.pjsua2.pjmedia_aud_dev_route;
import org.pjsip.pjsua2.pjmedia_file_player_option;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_role_e;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsua_call_flag;
import org.pjsip.pjsua2.pjsua_call_media_status;

/**
 * Represents a live SIP call.
 */
public class VSipCall {
	/**
	 * App-level call phases that onCallState derives from pjsip invite states; NONE is set only by
	 * the constructors, before any callback arrives.
	 */
	public enum VInviteState {
		NONE, INCOMING, INPROGRESS, REMOTE_RINGING, EARLY_MEDIA, INCALL, TERMINATING, TERMINATED
	};
	
	/**
	 * Starts as the constructor argument; onCallState sets Missed on INCOMING and then Incoming or
	 * Outgoing on CONFIRMED, and getCallRateInfo returns "Free" for Incoming.
	 */
	public enum CallType {
		Outgoing,
		Incoming,
		Missed
	};
	
	public interface Listener {
		public void onCallState();
		public void onHeadsetChanged(boolean connected);
	}
	
	/**
	 * Written inside the Runnable that onCallState posts to the executor, and read by getState
	 * from any thread.
	 */
	VInviteState		lastInviteState		= VInviteState.NONE;
	/**
	 * Input volume saved by setMicrophoneMute(true) and restored on unmute; the initial 3 is what
	 * an unmute applies if no mute came first.
	 */
	long 				oldVolumn 			= 3;
	private Listener	listener;
	
	/**
	 * Set true by the public constructor and changed only through setSipTerminated; this class
	 * does not otherwise read it.
	 */
	private boolean 	sipTerminated 		= true;		
	private String 		number 				= "";
	private CallType 	callType	= CallType.Outgoing;
	String callRateInfo						= "";
	/**
	 * Wall-clock milliseconds, set by answer and recomputed on CONFIRMED; 0 means unset, and
	 * getStartTime then returns the current time instead.
	 */
	private long 		callStartTime     	= 0;
	private boolean		isMicroPhoneMute	= false;
	private boolean 	isHeld 				= false;
	/**
	 * Volatile because the executor thread writes it and other threads read it through
	 * getConnectStart; it uses the elapsedRealtime base, not wall-clock time.
	 */
	volatile long		connectStartTime	= 0;
	/**
	 * Stack call id from the constructor, refreshed on every onCallState; getId keeps returning it
	 * even after clearCallStatus has deleted the stack call.
	 */
	private int 		cachedCallID	=   0;

	StackSipCall stacksipcall;
	
	/**
	 * Receives the pjsua2 callbacks for this call; as an inner class it writes the outer call's
	 * state fields directly.
	 */
	public class StackSipCall extends Call {
		private Listener callListener;
		/**
		 * Ensures the setup tone starts only once per attempt; the final codes 487, 486, 603, 480
		 * and 408 reset it.
		 */
		private boolean isSetupPlayedAlready = false;
		private boolean isCallEndedByUser = false;
		/**
		 * Current tone player; playBeep replaces it with a new instance for each new tone.
		 */
		private AudioMediaPlayer m = new AudioMediaPlayer();
		/**
		 * Playback device port, fetched on the first playBeep and reused for every later tone and
		 * by stopBeep.
		 */
		AudioMedia play_med=null;
		/**
		 * Name of the tone now playing, or "" when none; playBeep ignores a request for this same
		 * file.
		 */
		private String lastFilePlaying = "";

		private StackSipCall(SipAccountState acc, int call_id) {
			super(acc, call_id);
			this.isSetupPlayedAlready=false;
			this.isCallEndedByUser=false;
		}

		public void setListener(Listener listener){
			this.callListener = listener;
		}

		public void onStreamDestroyed(OnStreamDestroyedParam prm){
			super.onStreamDestroyed(prm);
			StackLogger.d("Steam is distroyed.");
		}

		/**
		 * Picks a tone from a SIP status code and media status. For example, the first 100 loops
		 * setup.wav, 486 with mediaStatus 0 plays busy_603_486.wav once, and 180 or 183 stops the
		 * current tone. Any other code leaves the tone as it is.
		 */
		public void onStatusCodeReceivedLocal(int status, int mediaStatus){
			Log.e("SipService","Code="+status+",Media="+mediaStatus+" ,isSetupPlayedAlready="+isSetupPlayedAlready);

			// A repeated 100 while the flag is set is ignored, so the looping setup tone is not
			// restarted.
			if(status == 100 && isSetupPlayedAlready == false) {
				playBeep("setup.wav", true);
				isSetupPlayedAlready = true;
			}
			else if(status == 487 && mediaStatus == 0 ) {
				// 487 is Request Terminated; the ring-timeout tone is skipped when
				// isCallEndedByUser is set.
				if(!isCallEndedByUser){
					playBeep("ringtimeout487.wav",false);
				}
				// Clearing the flag lets the next attempt's 100 start the setup tone again.
				isSetupPlayedAlready = false;
			}
			else if((status == 486 || status == 603)  && mediaStatus == 0 ) {
				playBeep("busy_603_486.wav",false);
				isSetupPlayedAlready = false;
			}
			else if((status == 480 || status == 408)  && mediaStatus == 0 ) {
				playBeep("unavailable_408_480.wav",false);
				isSetupPlayedAlready = false;
			}else if((status == 180 || status == 183)) {
				stopBeep();
			}
		}

		/**
		 * Forwards only code 100 to the manager's listener, with the code read from the call's
		 * user data, the role passed as 1 for UAS and 0 for UAC, and false for confirmed. Any
		 * exception, including a failing cast, is caught and logged.
		 */
		@Override
		public void onCallTsxState(OnCallTsxStateParam prm) {
			super.onCallTsxState(prm);
			try{
								CallInfo ci = getInfo();
								int code = (int)getUserData();
								
								if(code == 100){
									VSipManager.getVSipManagerStateListner().onStatusCodeReceived(code, ci.getRole() == pjsip_role_e.PJSIP_ROLE_UAS ? 1 : 0, false);
								}
						}
			catch (Exception e) {
				e.printStackTrace();
			}
			
		}

		/**
		 * Takes the CallInfo snapshot on the callback thread and processes it on the manager
		 * executor, so the Runnable acts on the state as it was at callback time. cachedCallID is
		 * updated at once. If getInfo throws, this state change is dropped.
		 */
		@Override
		public void onCallState(final OnCallStateParam prm) {
			try {
				final CallInfo ci = getInfo();
				if(ci!=null) {
					cachedCallID=ci.getId();
					StackLogger.d("OnCallState is called");
					VSipManager.getInstance().getExecutor().execute(new Runnable() {
						@Override
						public void run() {
							pjsip_inv_state invstate = ci.getState();
	
							// Outgoing side: both CALLING and EARLY call onMakeCallSuccess, so it
							// can fire more than once for one call.
							if (ci.getRole() == pjsip_role_e.PJSIP_ROLE_UAC) {
								if (invstate == pjsip_inv_state.PJSIP_INV_STATE_EARLY || invstate == pjsip_inv_state.PJSIP_INV_STATE_CALLING) {
									VSipManager.getVSipManagerStateListner().onMakeCallSuccess();
								}
	
								if (invstate == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING) {
									StackLogger.d("endpoint: Call state changed to CONNECTING");
								}
							} else if (ci.getRole() == pjsip_role_e.PJSIP_ROLE_UAS) {
								// Incoming side: being answered (CONFIRMED) or DISCONNECTED stops
								// the ringtone and resets the earpiece mode.
								if (invstate.toString().equalsIgnoreCase(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.toString()) ||
										invstate.toString().equalsIgnoreCase(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED.toString())) {
									VSipManager.getInstance().stopRing();
									VSipManager.getInstance().adjustEarpeiceMode();
								}
							}
	
							if (invstate.toString().equalsIgnoreCase(pjsip_inv_state.PJSIP_INV_STATE_NULL.toString())) {
								lastInviteState = VInviteState.TERMINATED;
							} else if (invstate.toString().equalsIgnoreCase(pjsip_inv_state.PJSIP_INV_STATE_INCOMING.toString())) {
								// An incoming call is marked Missed until it is confirmed. On
								// CONFIRMED, Missed becomes Incoming and every other type becomes
								// Outgoing. callType is kept per VSipCall, so each call keeps
								// its own type.
								callType      = CallType.Missed;
								lastInviteState = VInviteState.INCOMING;
							} else if (invstate.toString().equalsIgnoreCase(pjsip_inv_state.PJSIP_INV_STATE_CONNECTING.toString())) {
								lastInviteState = VInviteState.INPROGRESS;
							} else if (invstate.toString().equalsIgnoreCase(pjsip_inv_state.PJSIP_INV_STATE_CALLING.toString())) {
								lastInviteState = VInviteState.REMOTE_RINGING;
							} else if (invstate.toString().equalsIgnoreCase(pjsip_inv_state.PJSIP_INV_STATE_EARLY.toString())) {
								if (ci.getRole() == pjsip_role_e.PJSIP_ROLE_UAC) {
									lastInviteState = VInviteState.EARLY_MEDIA;
								} else {
									lastInviteState = VInviteState.INCOMING;
								}
							} else if (invstate.toString().equalsIgnoreCase(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.toString())) {
								// A call still marked Missed from INCOMING becomes Incoming; any
								// other type, including one set by the constructor, becomes
								// Outgoing.
								if (callType == CallType.Missed) {
									callType = CallType.Incoming;
								} else {
									callType = CallType.Outgoing;
								}
	
								// Moment the call was connected, derived from the connect duration.
								TimeVal duration = ci.getConnectDuration();
								// Example: with elapsedRealtime at 500000 ms and a connect
								// duration of 2 s 300 ms, connectStartTime becomes 500000 - 2000 -
								// 300 = 497700.
								connectStartTime = SystemClock.elapsedRealtime() - duration.getSec() * 1000 - duration.getMsec();
								// The same moment on the wall clock starts the call's time, for its
								// duration in the call history and the feedback criteria.
								callStartTime = System.currentTimeMillis() - duration.getSec() * 1000 - duration.getMsec();
	
								lastInviteState   = VInviteState.INCALL;
							} else if (invstate.toString().equalsIgnoreCase(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED.toString())) {
								lastInviteState = VInviteState.TERMINATED;
							}
	
							// The listener runs after lastInviteState and callType are updated, so
							// getState and getCallType already show the new phase.
							if (callListener != null) {
								callListener.onCallState();
							}
	
							// Reads the state from the same snapshot, so onCallEnd follows the
							// listener call for the DISCONNECTED event.
							if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
								VSipManager.getVSipManagerStateListner().onCallEnd();
							}
	
							// Every state change also reports the last status code, the role flag
							// (1 for UAS) and whether the call is CONFIRMED; failures here are
							// caught apart from the steps above.
							try {
	
								VSipManager.getVSipManagerStateListner()
										   .onStatusCodeReceived(ci.getLastStatusCode().swigValue(),
																	   ci.getRole() == pjsip_role_e.PJSIP_ROLE_UAS ? 1 : 0,
																	   ci.getState().toString()
																		 .equalsIgnoreCase(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED
																							   .toString()));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	
		/**
		 * For each audio stream that is active or held by the remote side, connects the microphone
		 * capture into the call and the call audio to the playback device. Streams in any other
		 * status are left unconnected, connection errors are ignored, and a failing getInfo ends
		 * the method with nothing connected.
		 */
		@Override
		public void onCallMediaState(OnCallMediaStateParam prm) {

			CallInfo ci;
			try {
				ci = getInfo();
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
	
			StackLogger.d("onCallMediaState: Call state changed");
			
			CallMediaInfoVector cmiv = ci.getMedia();
	
			for (int i = 0; i < cmiv.size(); i++) {
				CallMediaInfo cmi = cmiv.get(i);
				if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO &&
							(cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE ||
								 cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD)) {
						Media m = getMedia(i);
						AudioMedia am = AudioMedia.typecastFromMedia(m);
						// connect ports
						Endpoint ep = VSipManager.getInstance().ep;
						// A null endpoint skips the wiring for this stream.
						if (ep != null) {
							try {
								ep.audDevManager().getCaptureDevMedia().startTransmit(am);
								am.startTransmit(ep.audDevManager().getPlaybackDevMedia());
							} catch (Exception e) {
								
							}
						}
					
				}
			}
		}
	
		/**
		 * Plays an app-private file found through getFileStreamPath into the playback device,
		 * replacing any current tone. doLoop true loops until stopBeep, and false passes the
		 * NO_LOOP option. Asking for the file already playing returns at once. If the manager's
		 * endpoint or context is missing, the exception is caught and nothing plays.
		 */
		public void playBeep(final String fileName,final boolean doLoop) {
			try {
				if(!lastFilePlaying.equals(fileName)) {
					if (play_med == null) {
						play_med = VSipManager.getInstance().ep.audDevManager().getPlaybackDevMedia();
					}
	
					// Create player
					stopBeep();
					// stopBeep runs first so the old player is detached from play_med before m is
					// replaced.
					m = new AudioMediaPlayer();
					if (doLoop) {
						m.createPlayer(VSipManager.getInstance().getContext().getFileStreamPath(fileName)
												  .getAbsolutePath());
					} else {
						m.createPlayer(VSipManager.getInstance().getContext().getFileStreamPath(fileName)
												  .getAbsolutePath(),
									  pjmedia_file_player_option.PJMEDIA_FILE_NO_LOOP.swigValue());
					}
	
					// Connect to sound device
					if (m != null) {
						// lastFilePlaying is recorded only after the transmit starts, so a failed
						// start leaves the name of the previous tone unchanged or empty.
						m.startTransmit(play_med);
						lastFilePlaying = fileName;
					} else {
						StackLogger.d("Play is null");
					}

					// The executor task reads the field m, not this call's local player, and calls
					// onPlaybackEnd in a loop for as long as onEof returns false.
					VSipManager.getInstance().getExecutor().execute(new Runnable() {
						@Override
						public void run() {

							while (!m.onEof()) {
								onPlaybackEnd(doLoop);
							}
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Ignores doLoop and simply stops the tone.
		 */
		private void onPlaybackEnd(boolean doLoop){
			stopBeep();
		}

		/**
		 * Detaches the player from the device and clears lastFilePlaying, so the next playBeep of
		 * any file goes ahead; before play_med is fetched it only clears the name.
		 */
		public void stopBeep() {
			try {
				if(m != null && play_med!=null) {
					m.stopTransmit(play_med);
				}
				lastFilePlaying = "";
			}catch (Exception e){e.printStackTrace();}
		}
	}
	
	/**
	 * Wraps an existing stack call by id, filling number from the remote URI and setting the rate
	 * text to "Free". If getInfo throws, number and callRateInfo both stay "".
	 */
	public VSipCall(SipAccountState accstateobj, int callid, CallType initstate) {
		this.cachedCallID=callid;
		lastInviteState   = VInviteState.NONE;
		this.callType    = initstate;
		isMicroPhoneMute  = false;
		// The stack call must exist before getInfo can be called on it just below.
		stacksipcall      = new StackSipCall(accstateobj, callid);
		try{
	            
	            CallInfo callinfo = stacksipcall.getInfo();
	            StackLogger.i("RemoteUri:"+callinfo.getRemoteUri());
	            StackLogger.i("RemoteContact:"+callinfo.getRemoteContact());
	            this.sipTerminated = true;
	            this.number = extractNumberFromSipUri(callinfo.getRemoteUri());
	            this.callRateInfo = "Free";
	           
			
		}catch (Exception e) { e.printStackTrace(); } 
		
	}
	
	/**
	 * Passes call id 0 to the stack; cachedCallID stays 0 until the first onCallState updates it.
	 */
	VSipCall(SipAccountState accstateobj, CallType initstate) {
		this.callType    = initstate;
		lastInviteState   = VInviteState.NONE;
		isMicroPhoneMute  = false;
		stacksipcall      = new StackSipCall(accstateobj, 0);
	}
	
	/**
	 * The same listener serves both sides: the outer call uses it for headset events and the stack
	 * call uses it for state changes.
	 */
	public void setListener(Listener listener) {
		this.listener = listener;
		stacksipcall.setListener(listener);
	}

	/**
	 * Rejects the call with 486 Busy Here through hangup; returns true only if hangup did not
	 * throw.
	 */
	boolean sendBusyHereSignaltoRemote() {
		CallOpParam prm = new CallOpParam();
		prm.setStatusCode(pjsip_status_code.PJSIP_SC_BUSY_HERE);
		boolean isBusySent=false;
		try {
			stacksipcall.hangup(prm);
			isBusySent=true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return isBusySent;
	}
	
	/**
	 * Sends 180 Ringing as a provisional answer; returns true only if answer did not throw.
	 */
	boolean sendRingingSignaltoRemote(){
		CallOpParam prm = new CallOpParam();
		prm.setStatusCode(pjsip_status_code.PJSIP_SC_RINGING);
		boolean isRingSent=false;
		try {
			stacksipcall.answer(prm);
			isRingSent=true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return isRingSent;
	}
	
	/**
	 * Queued on the executor: stops the ringtone, with a failure there not blocking the answer,
	 * then answers with 200.
	 */
	public void answer() {
		VSipManager.getInstance().getExecutor().execute(new Runnable() {
			
			@Override
			public void run() {
				if(stacksipcall!=null){
					try {
						VSipManager.getInstance().stopRing();
					} catch (Exception e) {
						e.printStackTrace();
					}

					try {
						answer(stacksipcall.getId(), 200);
						Log.v("vsip", "answer");
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		});
		
	}
	
	/**
	 * Answers with 200 OK, adding a header ev: 1 when the manager reports EVQM support. Returns 0
	 * on success, -1 if the stack throws, and -2 once stacksipcall has been cleared.
	 */
	private int answer(int callId, int status)
							throws RemoteException {
		if (stacksipcall != null) {
			CallOpParam prm = new CallOpParam();
			if(VSipManager.getInstance().getEVQMSupported()) {
				SipTxOption txopt = prm.getTxOption();
				SipHeader siphead = new SipHeader();
				siphead.setHName("ev");
				siphead.setHValue("1");
				txopt.getHeaders().add(siphead);
			}
			prm.setStatusCode(pjsip_status_code.PJSIP_SC_OK);

			try {
				stacksipcall.answer(prm);
				// Provisional start time; the CONFIRMED state later recomputes it from the connect
				// duration.
				callStartTime = System.currentTimeMillis();
			}
			catch (Exception e) {
				e.printStackTrace();
				return -1;
			}

			Log.v("vsip", " Picked up incoming call.");
			return 0;
		}

		return -2;
	}

	/**
	 * Ends the call with status 603 Decline. The ringtone is stopped first, and a failure there
	 * still lets the hangup go ahead.
	 */
	public void hangUp() {
		if(stacksipcall != null) {
			CallOpParam prm = new CallOpParam();
			prm.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
			try{
				VSipManager.getInstance().stopRing();
			}catch (Exception e){e.printStackTrace();}
			try {
				stacksipcall.hangup(prm);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Decides from isHeld, which the queued setHold task updates only after the stack request.
	 */
	public void toggleHold() {
		if(isHeld) {
			setHold(false);
		}else {
			setHold(true);
		}
	}
	
	public void adjustHold(boolean hold) {
		setHold(hold);
	}
	
	public boolean isHeld() {
		return isHeld;
	}

	/**
	 * Runs on the executor, so isHeld changes only after the hold or unhold request has been
	 * issued; with stacksipcall cleared nothing happens.
	 */
	private void setHold(final boolean hold) {
		VSipManager.getInstance().getExecutor().execute(new Runnable() {
			
			@Override
			public void run() {
				if(stacksipcall!=null){
					if (hold) {
						setHold(stacksipcall.getId());
						isHeld = true;
					}else {
						try {
							setUnHold(stacksipcall.getId());
							isHeld = false;
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
	}

	/**
	 * Sends a hold request with the INCLUDE_DISABLED_MEDIA option; returns 0, or -1 if the stack
	 * throws.
	 */
	private int setHold(int callId) {
		CallOpParam prm = new CallOpParam();
		prm.setOptions(pjsua_call_flag.PJSUA_CALL_INCLUDE_DISABLED_MEDIA.swigValue());
		int statusCode = 0;
		try {
			stacksipcall.setHold(prm);
		}
		catch (Exception e) {
			e.printStackTrace();
			statusCode = -1;
		}
		return statusCode;
	}

	/**
	 * Passes options carrying the UNHOLD flag to the stack's setHold call; returns 0, or -1 if it
	 * throws.
	 */
	private int setUnHold(int callId) {
		CallOpParam prm = new CallOpParam();
		prm.setOptions(pjsua_call_flag.PJSUA_CALL_UNHOLD.swigValue());
		int statusCode = 0;
		try {
			stacksipcall.setHold(prm);
		}
		catch (Exception e) {
			e.printStackTrace();
			statusCode = -1;
		}
		return statusCode;
	}

	/**
	 * The mute flag is kept per call, but the volume belongs to the endpoint's shared audio
	 * device; if the device call throws, isMicroPhoneMute keeps its old value.
	 */
	public void setMicrophoneMute(boolean mute) {
		try {
			if (mute) {
				// Muting sets the input volume to 0. Unmuting restores oldVolumn, the level read
				// here before muting.
				oldVolumn = VSipManager.getInstance().ep.audDevManager().getInputVolume();
				StackLogger.d("Old volume we got=" + oldVolumn);
				VSipManager.getInstance().ep.audDevManager().setInputVolume(0);
				isMicroPhoneMute = true;
			} else {
				StackLogger.d("setting volume we got=" + oldVolumn);
				
				VSipManager.getInstance().ep.audDevManager().setInputVolume(oldVolumn);
				isMicroPhoneMute = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public boolean isMicrophoneMute() {
		return isMicroPhoneMute;
	}

	/**
	 * Queued on the executor. true routes audio to the earpiece, reports onHeadsetChanged(false)
	 * and clears the manager's speaker flag, while false restores the default route. A null
	 * listener throws inside the task, where the exception is caught.
	 */
	public void setHeadsetMode(final boolean headsetOn) throws Exception {
		VSipManager.getInstance().getExecutor().execute(new Runnable() {
			
			@Override
			public void run() {
				try {
					if (headsetOn) {
						VSipManager.getInstance().ep.audDevManager().setOutputRoute(pjmedia_aud_dev_route.PJMEDIA_AUD_DEV_ROUTE_EARPIECE);
						listener.onHeadsetChanged(false);
						VSipManager.getInstance().setSpeakerBoolean(false);
						StackLogger.d("AudioMode: setting for headset.");
					}else {
						VSipManager.getInstance().ep.audDevManager().setOutputRoute(pjmedia_aud_dev_route.PJMEDIA_AUD_DEV_ROUTE_DEFAULT);
						StackLogger.d("AudioMode: Restoring to default from headset.");
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Queued on the executor; switches the output route between Bluetooth and the default route.
	 */
	public void setBluetoothMode(final boolean bluetoothOn) throws Exception {
		VSipManager.getInstance().getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				try {
					if(bluetoothOn){
						VSipManager.getInstance().ep.audDevManager().setOutputRoute(pjmedia_aud_dev_route.PJMEDIA_AUD_DEV_ROUTE_BLUETOOTH);
					}else {
						VSipManager.getInstance().ep.audDevManager().setOutputRoute(pjmedia_aud_dev_route.PJMEDIA_AUD_DEV_ROUTE_DEFAULT);
					}
				}catch (Exception e){e.printStackTrace();}
			}
		});
	}

	/**
	 * While the phone rings, a volume key only silences the ring; otherwise it adjusts the
	 * manager's in-call stream.
	 */
	public void adjustVolume(int direction, int flags) {
		boolean isRinging = VSipManager.getInstance().isRinging();
		if (isRinging){
			VSipManager.getInstance().stopRing();
		}else {
			VSipManager.getInstance().adjustStreamVolume(VSipManager.getInCallStream(), direction, flags);
		}
	}

	public boolean isLocalHeld() {
		return false;
	}
	
	private boolean isRemoteHeld() {
		return true;
	}
	
	/**
	 * Blocks the caller for 200 ms, then deletes the native call and drops the reference. An
	 * interrupt skips the deletion.
	 */
	void clearCallStatus() {
		try {
			Thread.sleep(200);
			if (stacksipcall!=null) {
				stacksipcall.delete();
				stacksipcall = null;
			}
		}
		catch (InterruptedException e) {
		}
	}
	
	/**
	 * Logs the state before and after, then runs the state callback directly, so listeners and the
	 * manager follow the same path as a stack event, driven by what getInfo reports at that
	 * moment.
	 */
	public void setCallState(pjsip_inv_state state) {
		try {
			StackLogger.d("Before: " + stacksipcall.getInfo().getState());
			StackLogger.d("Before: " + stacksipcall.getInfo().getStateText());
			stacksipcall.getInfo().setState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED);
			stacksipcall.getInfo().setStateText(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED.toString());
			StackLogger.d("After: " + stacksipcall.getInfo().getState());
			StackLogger.d("After: " + stacksipcall.getInfo().getStateText());
			OnCallStateParam prm = new OnCallStateParam();
			stacksipcall.onCallState(prm);
			StackLogger.d("At End: " + stacksipcall.getInfo().getState());
			StackLogger.d("At End: " + stacksipcall.getInfo().getStateText());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public VSipCall getActiveCall() {
		return this;
	}
	
	/**
	 * True only when the manager has a current call and its stack call reports itself active.
	 */
	private boolean isCallInProgress() {
		VSipCall session = VSipManager.getInstance().getCurrentCall();
		return session != null && session.stacksipcall.isActive();
	}
	
	public static String getCallDump(int callId) {
		return "";
	}
	
	private VSipCall getCall(Long id) {
		return VSipManager.getInstance().getCurrentCall();
	}
	
	private Listener getListener() {
		return listener;
	}
	
	/**
	 * Cached id, so it stays readable after clearCallStatus.
	 */
	public long getId() {
		return cachedCallID;
	}
	
	/**
	 * Until a start time is set, each call returns the current time, so the value keeps moving.
	 */
	public long getStartTime() {
		if (callStartTime > 0)
			return callStartTime;
		else
			return System.currentTimeMillis();
	}
	
	/**
	 * 0 until the call reaches CONFIRMED.
	 */
	public long getConnectStart() {
		return connectStartTime;
	}
	
	public VInviteState getState() {
		return lastInviteState;
		
	}
	
	private VInviteState getStateOld() {
		return lastInviteState;
	}
	
	public boolean isSipTerminated() {
		return sipTerminated;
	}
	
	public void setSipTerminated(boolean sipTerminated) {
		this.sipTerminated = sipTerminated;
	}
	
	/**
	 * Incoming calls always report "Free"; otherwise the stored text is returned, or "" when it is
	 * null.
	 */
	public String getCallRateInfo() {
		if(callType == CallType.Incoming){
			return "Free";
		}else if(callRateInfo!=null)
			return callRateInfo;
		else
			return "";
	}

	// Maps Android key codes 0-9, * and # to DTMF digits.
	private String mappedKey(int pressedKey) {
		// Example: KEYCODE_0 (7) gives "0", 16 gives "9", 17 gives "*" and 18 gives "#"; any other
		// code yields "-1".
		String key  ="-1";

		if(7<=pressedKey && pressedKey<= 16){
			key = String.valueOf(pressedKey-7);
		}
		else if(pressedKey==17)
			key ="*";
		else if(pressedKey==18)
			key="#";


		return key;
	}

	/**
	 * Sends the mapped digit through the stack; exceptions from dialDtmf are caught and logged.
	 */
	public void sendDtmf(int callId, int keyCode) {
		try {
			String mappedkey=mappedKey(keyCode);
			stacksipcall.dialDtmf(mappedkey);
		}catch (Exception e){e.printStackTrace();}

	}

	
	public void setCallRateInfo(String  callrate) {
		this.callRateInfo=callrate;
	}
	
	/**
	 * Returns the time of the request, so it has to be read when the call ends.
	 */
	public long getCallEndTime() {
		return System.currentTimeMillis();
	}
	
	public CallType getCallType() {
		Log.v("vsipcall", callType + "");
		return callType;
	}
	
	private void setCallType(CallType ctype) {
			this.callType = ctype;
	}
	
	public String getRemoteContactNumber(){
		return number;
	}
	
	/**
	 * Overrides the number that the constructor parsed from the remote URI.
	 */
	public void setRemoteContactNumber(String contactNumber){
		this.number = contactNumber;
	}

	String extractNumberFromSipUri(String uri){
		String number = "";

		if(!TextUtils.isEmpty(uri)){
			// firstPos points just past "<sip:", and secondPos is the first "@" after it. For
			// example, "\"Bob\" <sip:12345@host>" yields "12345". Without "<sip:", or if no "@"
			// follows, the whole uri is returned unchanged. An empty or null uri gives "".
			int firstPos = TextUtils.indexOf(uri,"<sip:")+"<sip:".length();
			int secondPos = TextUtils.indexOf(uri,"@",firstPos);

			// When "<sip:" is absent, indexOf gives -1, so firstPos is -1 + 5 = 4, which fails
			// this check. For example, "sip:123@host" is returned whole.
			if(firstPos>="<sip:".length() && secondPos>0){
				number = TextUtils.substring(uri,firstPos,secondPos);
			}else{
				number = uri;
			}
		}
		return number;
	}

}
