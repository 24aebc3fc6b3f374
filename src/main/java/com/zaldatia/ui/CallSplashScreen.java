/*
 * Shows a splash screen while an outgoing call is set up, labels the call route, looks up the call
 * rate, and then passes the call to the SIP service, a GSM call service or ContactInfoScreen.
 * onCreate resolves the number and routing decision, switches the services on if their preference
 * is off, and sets the description text. It starts a DTMF task for call type 6 and for some echo
 * calls, and requests the rate. The rate callback updates the views, stores the response, and
 * either redirects at once or runs routeCall once TIME_TO_WAIT ms have passed since onCreate. For
 * call type 6, routeLocalCall goes ahead only after both the DTMF result and routeCall have set
 * their flags; a CALL_SPLASH broadcast or the back button closes the screen.
 */
package com.zaldatia.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldatia.R;
import com.zaldatia.Zaldatia;
import com.zaldatia.c2dm.C2DMessaging;
import com.zaldatia.data.beans.CallRateResponse;
import com.zaldatia.listeners.CallState;
import com.zaldatia.notifications.ZaldatiaNotificationsService;
import com.zaldatia.service.ServiceFactory;
import com.zaldatia.service.SipService;
import com.zaldatia.sip.SipCallTerminationType;
import com.zaldatia.task.ITaskListener;
import com.zaldatia.task.SendDtmfTask;
import com.zaldatia.utils.CallRateUtil;
import com.zaldatia.utils.CallUtil;
import com.zaldatia.utils.NetworkUtils;
import com.zaldatia.utils.PhoenixPreference;
import com.zaldatia.utils.PhoenixUtil;
import com.zaldatia.utils.ToastNotificationUtil;
import com.zaldatia.utils.country.CurrentLocation;

import resource.whitelabel.vender.AppVenderResource;

/**
 * Implements ITaskListener<String> so that the SendDtmfTask started in onCreate reports its result
 * through onTaskResult.
 */
public class CallSplashScreen extends Activity implements ITaskListener<String>{

	/**
	 * Set only when onCreate found the service preference off and switched it on; it selects the
	 * "connecting your call" wording in togglePaid_FreeCallViewsVisibility.
	 */
	private boolean turningOn;

	/**
	 * Minimum time in milliseconds between onCreate and routeCall; a rate answer that arrives
	 * after 500 ms schedules a 1500 ms timer.
	 */
	private final int TIME_TO_WAIT = 2000;
	/**
	 * When this extra is true and no free call turned out to be possible, the rate callback sends
	 * the user to ContactInfoScreen with failed_to_make_free_call instead of routing.
	 */
	public final static String CALL_STATE = "call_state";
	public final static String KEY_CALL_RATE = "call_rate";
	public final static String KEY_CURRENCY_SYMBOL = "currency_symbol";
	public final static String CALL_TYPE = "call_type";
	public static final String NO_WIFI= "no_wifi";
	private long startTime;
	private Zaldatia zaldatia;
	private String phoneNumber;
	/**
	 * Read from the extras, but getRoutingDecision may overwrite it; every label and routing
	 * branch below switches on this value.
	 */
	private int callType;
	LinearLayout paidCallLayout;
	LinearLayout freeCallLayout;
	private CallState callState;
	/**
	 * Last rate answer, stored by the rate callback; while it is null, routeCall and
	 * routeLocalCall fall back to the unavailable-rate texts and treat the call as routable.
	 */
	private CallRateResponse callRateResponse;
	TextView callDescription;
	TextView rate;
	TextView roamingView;
	TextView operatorRate;
	private SharedPreferences settings;
	private CurrentLocation currentLocation;
	/**
	 * Parsed from a string resource at the end of onCreate; it stays false if that lookup throws.
	 */
	private boolean edgeEnabled;
	/**
	 * Together with dtmfSent, this is one of the two gates routeLocalCall waits for; routeCall
	 * sets it for routable type 6 calls.
	 */
	private boolean rateCompleted;
	private boolean isFreeCallPossible;
	private boolean dtmfSent;
	/**
	 * Raw string from the DTMF task; routeLocalCall compares it with "SUCCESS" and "dtmfNotSent".
	 */
	private String dtmfResult;
	private String type;
	/**
	 * Set by the back button; routeCall and the failed-free-call redirect check it so a cancelled
	 * call is not routed.
	 */
	private boolean isCallCancled;

    /**
     * Tick interval for RouteCallTimer; the ticks themselves are ignored.
     */
    private static final long countDownInterval = 1000; // 1 second

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_splash);

		zaldatia = (Zaldatia) this.getApplicationContext();
		callState = new CallState(this);
        currentLocation = CurrentLocation.getInstance(zaldatia);

		paidCallLayout = (LinearLayout) findViewById(R.id.paidCall);
		freeCallLayout = (LinearLayout) findViewById(R.id.freeCall);

		rate = (TextView) findViewById(R.id.rate);
		operatorRate = (TextView) findViewById(R.id.operator_rate);
		callDescription = (TextView) findViewById(R.id.call_description);
		roamingView = (TextView) findViewById(R.id.roaming_title);

		// Read before getRoutingDecision so that method can replace it with a computed type.
		callType = getIntent().getExtras().getInt(CALL_TYPE);
		String appName = getString(R.string.app_name);


		// The number must be read first because getRoutingDecision passes it to CallUtil.
		phoneNumber = getPhoneNumberFromExtras();
		routingDecision = getRoutingDecision();

		// When the service preference is off, turn it on, start the SIP and notification services,
		// and register for C2DM messaging if not yet registered.
		if (!(PhoenixPreference.isZaldatiaServiceOn(this))) {

			turningOn = true;
			PhoenixPreference.setZaldatiaServiceState(this, true);
			startService(new Intent(this, SipService.class));
			startService(new Intent(this, ZaldatiaNotificationsService.class));

			if (!C2DMessaging.isC2dmRegistered(this)) {
				C2DMessaging.register(this);
			}

		}

		registerReceiver();

		settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Normal numbers get a route label and a rate lookup; the echo test number takes the else
		// branch and never requests a rate.
		if(!phoneNumber.equalsIgnoreCase(getString(R.string.echo_call_num))){
            // Types 2 and 12 use the app name plus the wifi label, 4 and 13 the mobile data label,
            // and 6 the app name plus the local label. Any other type is decided by preferences:
            // wifi if wifi calling is on and local calls are not allowed, otherwise mobile data
            // under the same condition, otherwise local.
            switch (callType) {
                case 2:
                case 12:
                    type = appName+ " "+getString(R.string.lbl_wifi);
                    break;
                case 4:
                case 13:
                    type = getString(R.string.lbl_mobile_data);
                    break;
                case 6:
                    type = appName+" "+getString(R.string.lbl_local);
                    break;
                default:
                    if (PhoenixPreference.getWifiCalling(zaldatia) && !PhoenixPreference.isLocalCallAllowed(zaldatia)) {
                        type = appName+" "+getString(R.string.lbl_wifi);
                    } else if (PhoenixPreference.getMobileDataCalling(zaldatia) && !PhoenixPreference.isLocalCallAllowed(zaldatia)){
                        type = getString(R.string.lbl_mobile_data);
                    } else {
                        type = appName+" "+getString(R.string.lbl_local);
                    }
                    break;

            }

            if (!(PhoenixPreference.isZaldatiaServiceOn(this))) {
                callDescription.setText(getString(R.string.lbl_connecting_your_call, appName, type,""));
            } else {
                callDescription.setText(getString(R.string.call_splash_message_part_1_a, type ,""));
            }

            // Type 6 replaces the description and posts a DTMF request to the URL built from the
            // domain resource, using the stored userName; the answer arrives in onTaskResult.
            if (callType == 6) {
                callDescription.setText(getString(R.string.call_splash_message_part_3_a,
                        getString(R.string.app_name)));
                String userName = PreferenceManager.getDefaultSharedPreferences(this).getString("userName", "");

                String callDTMUrl = getString(R.string.call_dtm_url, getString(R.string.domain));
                new SendDtmfTask(this, callDTMUrl, userName,
                        phoneNumber, PhoenixUtil.getUserAgent(this)
                ).execute((Void[]) null);
            } else if (callType == 4) {
                callDescription.setText(getString(R.string.call_splash_message_part_4_a));
            }

            // The answer arrives in onRateResponse, which drives routing for every non-echo call.
            CallRateUtil.getInstance().fetchCallRate(this, onRateResponse, phoneNumber);
        } else {
            // Echo calls show the free-call layout with the echo label. Types 2 and 4 start the
            // SIP service directly with SIP termination. Types 10 and 9 go to ContactInfoScreen.
            // Any other type sends DTMF, and routeLocalCall then lets the echo number through
            // without the rate flag.
            Log.v("call type", ""+callType);
            ((TextView)findViewById(R.id._wifi_call)).setText(getString(R.string.lbl_echo_call, getString(R.string.app_name)));
            paidCallLayout.setVisibility(View.GONE);
            freeCallLayout.setVisibility(View.VISIBLE);
            if(callType == 2
                    || callType == 4){
                Intent sipServiceIntent = new Intent(this,
                        SipService.class);
                sipServiceIntent
                        .setAction("com.zaldatia.service.SipService.START_FOR_OUTGOING_CALL");
                sipServiceIntent.putExtra("outgoingCallNumber",
                        phoneNumber);
                sipServiceIntent.putExtra("outgoingCallTerminationType",
                        SipCallTerminationType.SIP.getValue());
                sipServiceIntent.putExtra("outgoingCallRateInfo",
                        getString(R.string.free));

                startService(sipServiceIntent);
            }else if(callType == 10
                    || callType == 9){
                Intent intent = new Intent();
                intent.setClass(this, ContactInfoScreen.class);
                intent.putExtra(Intent.EXTRA_PHONE_NUMBER, phoneNumber);
                // A fresh routable decision is passed on; the field is also marked routable before
                // the screen finishes.
                CallUtil.RoutingDecision decision=new CallUtil.RoutingDecision();
                decision.setRoutable(true);
                routingDecision.setRoutable(true);
                intent.putExtra("should_zaldatia_routing_decision", decision);
                startActivity(intent);
                finish();
            }else{

                String userName = settings.getString("userName", "");
                String callDTMUrl = getString(R.string.call_dtm_url, getString(R.string.domain));
                new SendDtmfTask(this, callDTMUrl, userName,
                        phoneNumber, PhoenixUtil.getUserAgent(this)
                ).execute((Void[]) null);
            }
        }

		// TIME_TO_WAIT is measured from this moment, after all setup above.
		startTime = System.currentTimeMillis();

		try {
			edgeEnabled = Boolean.parseBoolean(getString(R.string.should_enable_calling_on_edge));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the intent carries no extras.
	 */
	private String getPhoneNumberFromExtras() {
		Bundle extras = getIntent().getExtras();

		if(extras != null){
			return extras.getString(Intent.EXTRA_PHONE_NUMBER);
		}

		return null;
	}

	/**
	 * Lets other components close this screen by broadcasting com.zaldatia.CALL_SPLASH.
	 */
	private BroadcastReceiver finishCallSplashReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the single registerReceiver call in onCreate.
		unregisterReceiver(finishCallSplashReceiver);
	}

	private void registerReceiver() {
		IntentFilter filter = new IntentFilter("com.zaldatia.CALL_SPLASH");
		registerReceiver(finishCallSplashReceiver, filter);
	}

	/**
	 * One-shot delay that runs routeCall when it expires, keeping the splash visible for the rest
	 * of TIME_TO_WAIT.
	 */
	class RouteCallTimer extends CountDownTimer{

		RouteCallTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			routeCall();
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Don't care about this API
		}

	}

	/**
	 * The routing decision made by the application.
	 */
	private CallUtil.RoutingDecision routingDecision;

	/**
	 * Runs once the rate lookup from onCreate answers; a null response skips the view updates but
	 * still routes.
	 */
	private CallRateUtil.OnRateResponse onRateResponse = new CallRateUtil.OnRateResponse() {

		@Override
		public void onCallRateResponse(CallRateResponse[] response) {

			if (response != null) {
				// Only the first entry of the response array is used.
				CallRateResponse callRateResponse = response[0];								
				
				if(!isCallCancled)
				{
					// Layouts are toggled only for a routable decision with type 6, 2 or 4; this
					// is where isFreeCallPossible can become true before the check below.
					if (routingDecision.isRoutable() && ((callType == 6)||(callType == 2) || (callType == 4))) {
						togglePaid_FreeCallViewsVisibility(callRateResponse);

					}
					// Type 6 always shows the operator rate line; when roaming with a routable
					// rate, it also shows the roaming title and replaces the operator text.
					if(callType == 6){
						operatorRate.setVisibility(View.VISIBLE);
						if(NetworkUtils.isNetworkRoaming() && callRateResponse.isRoutable()){
							roamingView.setVisibility(View.VISIBLE);
							operatorRate.setText(getString(R.string.call_splash_message_part_3_c_1));
						}
					}
					if (callType == 4) {
						if (NetworkUtils.isNetworkRoaming() && callRateResponse.isRoutable()) {
							roamingView.setVisibility(View.VISIBLE);
						}
					}
				}
				
				// Stored even when the call was cancelled, so any later routeCall sees the latest
				// rate.
				CallSplashScreen.this.callRateResponse = callRateResponse;

			}

			long duration = System.currentTimeMillis() - startTime;

			// A failed free call passes a routable decision and call type -1 to ContactInfoScreen
			// and closes this screen.
			if (getIntent().getBooleanExtra(CallSplashScreen.CALL_STATE, false)  && !isFreeCallPossible && !isCallCancled)
			{
				Intent intent = new Intent();
				intent.setClass(CallSplashScreen.this, ContactInfoScreen.class);
				intent.putExtra(Intent.EXTRA_PHONE_NUMBER, phoneNumber);
				CallUtil.RoutingDecision decision = new CallUtil.RoutingDecision();
				decision.setRoutable(true);
				intent.putExtra("should_zaldatia_routing_decision", decision);
				intent.putExtra("failed_to_make_free_call", true);
				intent.putExtra(CallSplashScreen.CALL_TYPE, -1);
				startActivity(intent);
				finish();
			}
			else if(duration < TIME_TO_WAIT){

				RouteCallTimer routeCallTimer = new RouteCallTimer(TIME_TO_WAIT - duration, countDownInterval);
				routeCallTimer.start();
			}else{

				routeCall();
			}
		}
	};

	/**
	 * Builds the rate text and picks the route for the current callType and routingDecision;
	 * nothing happens after a back press.
	 */
	private void routeCall() {
		String callRate = getString(R.string.rate_unavailable);
		if(!isCallCancled)
		{
			callRate = getString(R.string.rate_unavailable);
			if (callRateResponse != null) {

				// More than 2 free minutes shows a package-minutes text; otherwise rate and
				// currency are joined as strings, so "0.02" and "USD" give "0.02USD".
				if (callRateResponse.getFreeMinutes() > 2){
					callRate = getString(R.string.lbl_package_min,
							callRateResponse.getFreeMinutes());
				} else{
					callRate = getString(R.string.rate_per_min,
							callRateResponse.getRate() + callRateResponse.getBaseCurrency());
				}

			}

			// Type 2 requires a routable decision, while type 4 enters this branch whatever the
			// decision says.
			if ((routingDecision.isRoutable() && (callType == 2)) || callType == 4) {

				// A type 4 call while roaming, without the roaming data preference, goes to
				// ContactInfoScreen; routability comes from the rate, or true when none arrived.
				if(callType == 4 && !settings.getBoolean(getString(R.string.roaming_data_calls_pref), false) && NetworkUtils.isNetworkRoaming() ) {
					Intent intent = new Intent();
					intent.setClass(CallSplashScreen.this, ContactInfoScreen.class);
					intent.putExtra(Intent.EXTRA_PHONE_NUMBER, phoneNumber);
					routingDecision.setRoutable( callRateResponse != null ? callRateResponse.isRoutable() : true);
					intent.putExtra("should_zaldatia_routing_decision", routingDecision);
					startActivity(intent);
					finish();
				} else {
					Intent sipServiceIntent = new Intent(CallSplashScreen.this,
							SipService.class);
					sipServiceIntent
							.setAction("com.zaldatia.service.SipService.START_FOR_OUTGOING_CALL");
					sipServiceIntent.putExtra("outgoingCallNumber",
							phoneNumber);

					// Wifi counts as available at once; otherwise edgeEnabled chooses between any
					// data plan and a high-speed mobile network. When neither holds, no call is
					// started here.
					boolean isNetworkAvailable = NetworkUtils.isWifiConnected() ? true : (edgeEnabled ? NetworkUtils.isDataPlanAvailable():
							NetworkUtils.isHighSpeedMobileNetworkAvailable());

					if(isNetworkAvailable){
						// An online or on-push rate answer makes it a free SIP call; any other
						// case, including a missing rate, uses GSM termination with the rate text.
						if(callRateResponse != null && (callRateResponse.isOnline() || callRateResponse.isOnPush())){
							sipServiceIntent.putExtra("outgoingCallTerminationType",
									SipCallTerminationType.SIP.getValue());
							sipServiceIntent.putExtra("outgoingCallRateInfo",
									getString(R.string.free));
							startService(sipServiceIntent);
						}else{
							sipServiceIntent.putExtra("outgoingCallTerminationType",
									SipCallTerminationType.GSM.getValue());
							sipServiceIntent.putExtra("outgoingCallRateInfo",
									callRate);
							startService(sipServiceIntent);
						}
					}
				}
			} else if(routingDecision.isRoutable() && callType == 6){
				if(!settings.getBoolean(getString(R.string.roaming_local_calls_pref), false) && NetworkUtils.isNetworkRoaming())
				{
					Intent intent = new Intent();
					intent.setClass(this, ContactInfoScreen.class);
					intent.putExtra(Intent.EXTRA_PHONE_NUMBER, phoneNumber);
					routingDecision.setRoutable(callRateResponse != null ? callRateResponse.isRoutable() : true);
					intent.putExtra("should_zaldatia_routing_decision", routingDecision);
					intent.putExtra(CALL_TYPE, callType);
					startActivity(intent);
					finish();
				} else {
					// Marks the rate step done; if the DTMF result has not arrived yet,
					// routeLocalCall returns and onTaskResult calls it again.
					rateCompleted = true;
					routeLocalCall();
				}
			} else if(callType == 9){
				Intent intent = new Intent();
				intent.setClass(this, ContactInfoScreen.class);
				intent.putExtra(Intent.EXTRA_PHONE_NUMBER, phoneNumber);
				routingDecision.setRoutable(callRateResponse != null ? callRateResponse.isRoutable() : true);
				intent.putExtra("should_zaldatia_routing_decision", routingDecision);
				intent.putExtra(CALL_TYPE, callType);
				startActivity(intent);
				finish();
			} else if(callType == 10){
				Intent intent = new Intent();
				intent.setClass(this, ContactInfoScreen.class);
				intent.putExtra(Intent.EXTRA_PHONE_NUMBER, phoneNumber);
				routingDecision.setRoutable(callRateResponse != null ? callRateResponse.isRoutable() : true);
				intent.putExtra("should_zaldatia_routing_decision", routingDecision);
				intent.putExtra(CALL_TYPE, callType);
				startActivity(intent);
				finish();
			} else {
				Intent intent = new Intent();
				intent.setClass(this, ContactInfoScreen.class);
				intent.putExtra(Intent.EXTRA_PHONE_NUMBER, phoneNumber);
				routingDecision.setRoutable(callRateResponse != null ? callRateResponse.isRoutable() : true);
				intent.putExtra("should_zaldatia_routing_decision", routingDecision);
				intent.putExtra(CALL_TYPE, callType);
				startActivity(intent);
				finish();
			}
		}
	}

	/**
	 * Uses the routing decision passed in the extras, or computes a new one
	 * (and the matching call type) when none was passed or it is not routable.
	 */
	private CallUtil.RoutingDecision getRoutingDecision(){

		CallUtil.RoutingDecision routingDecision = null;

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			routingDecision = (CallUtil.RoutingDecision) extras
					.getSerializable("should_zaldatia_routing_decision");
		}		

		// A missing or unroutable decision is recomputed by CallUtil, which also overwrites the
		// callType field.
		if (routingDecision == null || !routingDecision.isRoutable()) {
			CallUtil callUtil=new CallUtil(zaldatia,phoneNumber);
			routingDecision = callUtil.shouldZaldatiaRout();
			callType = callUtil.calculateCallType(zaldatia, phoneNumber, zaldatia.isCallFromApp(), routingDecision.isRoutable());
		}

		return routingDecision;
	}	

	/**
	 * Shows the paid layout by default and switches to the free layout when a free call is
	 * possible and the rate answer is online or on push. It also writes the description and rate
	 * texts that match the answer.
	 */
	private void togglePaid_FreeCallViewsVisibility(CallRateResponse callRateResponse) {

		paidCallLayout.setVisibility(View.VISIBLE);
		freeCallLayout.setVisibility(View.GONE);
		if(callRateResponse != null){
			if(PhoenixUtil.isFreeCallPossible(this, edgeEnabled) && 
					(callRateResponse.isOnline() || callRateResponse.isOnPush())){
				isFreeCallPossible = true;
				paidCallLayout.setVisibility(View.GONE);
				freeCallLayout.setVisibility(View.VISIBLE);
				TextView viewWifi = ((TextView)freeCallLayout.findViewById(R.id._wifi_call));
				// While the service is being switched on, the wifi title is hidden and the
				// connecting text is shown instead.
				if(turningOn){
					
					viewWifi.setVisibility(View.GONE);
					((TextView)freeCallLayout.findViewById(R.id._wifi_call_desc)).setText(getString(R.string.lbl_connecting_your_call,
							getString(R.string.app_name), type ,""));
					
				} else{
					if(callType == 2)
						viewWifi.setText(getString(R.string.app_name)
								+ " "
								+ getString(R.string.call_splash_message_part_2_c));
					else
						viewWifi.setText(getString(R.string.app_name)
								+ " "
								+ getString(R.string.call_splash_message_part_2_c_1));
				}
			}else if(!TextUtils.isEmpty(callRateResponse.getRate())
					&& !TextUtils.isEmpty(callRateResponse.getBaseCurrency())){ 
				if (callRateResponse.getFreeMinutes() > 2) {
					
					if(turningOn){
						callDescription.setText(getString(R.string.lbl_connecting_your_call,
								getString(R.string.app_name), type , getString(R.string.lbl_using)));
						
					} else{
						callDescription.setText(getString(R.string.call_splash_message_part_1_a, type,
								getString(R.string.lbl_using)));
					}
					rate.setText(getString(R.string.text_using,
							callRateResponse.getFreeMinutes()));
				} else {
					
					if(turningOn){
						callDescription.setText(getString(R.string.lbl_connecting_your_call,
								getString(R.string.app_name), type , getString(R.string.lbl_at)));
						
					} else{
						callDescription.setText(getString(R.string.call_splash_message_part_1_a, type,
								getString(R.string.lbl_at)));
					}
					rate.setText(getString(R.string.rate_per_min,
							callRateResponse.getRate()
									+ callRateResponse.getBaseCurrency()));
				}
			}
		}else{			
			// A null answer shows the unavailable-rate text with the domain.
			rate.setText(getString(R.string.rate_if_not_availabel, getString(R.string.domain)));
		}
		
		// The rate is hidden for type 9, and for type 6 when no operator is available.
		if(callType == 9)
			rate.setVisibility(View.INVISIBLE);
		
		else if(!NetworkUtils.isOperatorAvailable() && callType == 6){
			rate.setVisibility(View.INVISIBLE);
			
		}
	}
	
	/**
	 * Places the GSM leg of a local call once both gates are set, then shows a toast and closes
	 * the screen.
	 */
	public void routeLocalCall() {
		
		// Waits for both the DTMF task and the rate lookup, except for the echo test call
		if((!dtmfSent || !rateCompleted) && !phoneNumber.equalsIgnoreCase(getString(R.string.echo_call_num)))
			return;
		
		boolean isEcho = phoneNumber.equalsIgnoreCase(getString(R.string.echo_call_num));
		
		// Both flags are cleared so any later attempt must again wait for both steps.
		rateCompleted = false;
		dtmfSent  = false;
		
		// A call is placed only when the location is initialised, its getSelectedAN value is set
		// and not "0", and the number is not empty.
		if (currentLocation != null && currentLocation.isInit() && currentLocation.getSelectedAN() != null && 
            !currentLocation.getSelectedAN().equals("0") && !TextUtils.isEmpty(phoneNumber)) {
			String callInfo = getString(R.string.zaldatia_local_call,getString(R.string.app_name));
			
			// "SUCCESS" calls the selected value and saves the last dialled number; "dtmfNotSent"
			// (case-insensitive) uses the variant that also passes the number. Any other result
			// places no call.
			if(dtmfResult.equals("SUCCESS")){
				zaldatia.setCaptureCall(false);
				callState.registerCallListener(phoneNumber);
				zaldatia.setCallInfo(callInfo);
				PhoenixPreference.saveLastDialedNumber(this, phoneNumber);
				ServiceFactory.getInstance().getGsmCallService().callViaZaldatiaGsm(this, CurrentLocation.getInstance(zaldatia).getSelectedAN());
	        }else if(dtmfResult.equalsIgnoreCase("dtmfNotSent")){
	        	zaldatia.setCaptureCall(false);
				callState.registerCallListener(phoneNumber);
				zaldatia.setCallInfo(callInfo);
				ServiceFactory.getInstance().getGsmCallService()
						.callViaZaldatiaGsmWithDtfm(this, CurrentLocation.getInstance(zaldatia).getSelectedAN(), phoneNumber);
			}
		}
		
		// Uses the same over-2-free-minutes rule as routeCall; the echo number gets a fixed
		// free-call message instead.
		String callRate = getString(R.string.rate_if_not_availabel, getString(R.string.domain));
		if (callRateResponse != null) {

			if (callRateResponse.getFreeMinutes() > 2){
				callRate = getString(R.string.connecting_with_app_with_mins, getString(R.string.app_name), 
						callRateResponse.getFreeMinutes());
			} else{
				callRate = getString(R.string.connecting_with_app, getString(R.string.app_name), callRateResponse.getRate() +
						callRateResponse.getBaseCurrency());
			}

		}
        if (!isEcho) {
            ToastNotificationUtil.showMessageTost(this, callRate);
        } else {
            ToastNotificationUtil.showMessageTost(this, "Connecting your \n FREE! Zaldatia Test Call");
        }
		// The screen closes whether or not a call was placed above.
		finish();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Set after the default handling so that any rate answer or timer that fires later skips
		// routing.
		isCallCancled = true;
		finish();
	}
	
	@Override
	public void onPreExecute() {

	}

	@Override
	public void onTaskResult(String data, Exception e) {
		dtmfSent = true;
		dtmfResult =  data;
		routeLocalCall();
	}
	

}
