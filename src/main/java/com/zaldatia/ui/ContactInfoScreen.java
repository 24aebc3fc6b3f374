/*
 * Shows the choice offered before a dialed number is called: route it through the app (Wi-Fi,
 * mobile data or a local access number) or place a normal operator call. onCreate reads the
 * number, routing decision and call type from intent extras and computes any that are missing with
 * CallUtil. For app-routable types it starts a rate lookup, and for local calls a DTMF task as
 * well. updateUi then picks the visible containers and messages, and setWiFiCallText labels the
 * app-call button. The rate and DTMF callbacks fill fields that the click handlers read later, and
 * two connectivity receivers recompute the call type and redraw after network changes.
 */
package com.zaldatia.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldatia.Zaldatia;
import com.zaldatia.data.beans.CallFeedbackRequest;
import com.zaldatia.data.beans.CallRateResponse;
import com.zaldatia.listeners.CallState;
import com.zaldatia.log.Logger;
import com.zaldatia.service.ServiceFactory;
import com.zaldatia.service.SipService;
import com.zaldatia.sip.SipCallTerminationType;
import com.zaldatia.task.CallFeedbackTask;
import com.zaldatia.task.ITaskListener;
import com.zaldatia.task.SendDtmfTask;
import com.zaldatia.utils.AnalyticsUtils;
import com.zaldatia.utils.CallRateUtil;
import com.zaldatia.utils.CallUtil;
import com.zaldatia.utils.NetworkUtils;
import com.zaldatia.utils.PhoenixPreference;
import com.zaldatia.utils.PhoenixUtil;
import com.zaldatia.utils.ToastNotificationUtil;
import com.zaldatia.utils.country.CurrentLocation;
import com.zaldatia.widget.ZaldatiaTwoLineButton;

import resource.whitelabel.vender.AppVenderResource;

/**
 * Acts as its own listener for SendDtmfTask, so the DTMF outcome arrives as a String in
 * onTaskResult.
 */
public class ContactInfoScreen extends Activity implements ITaskListener<String> {

    public static final String ROAMING_KEY = "roaming_key";
    /**
     * Extra keys exchanged with the login and splash screens: onCreate reads CALL_TYPE and
     * SHOULD_ZALDATIA_ROUTING_DECISION back from its intent, and onWiFiCallClicked writes them
     * forward.
     */
    public static final String LOGIN_TO_CALL = "login_to_call_key";
    public static final String SHOULD_ZALDATIA_ROUTING_DECISION = "should_zaldatia_routing_decision";
    public static final String CALL_TYPE = "call_type";
    private LinearLayout callInterceptHeader;
    private ZaldatiaTwoLineButton btnWiFiCall, btnNormalCall;
    /**
     * Set once in onCreate by setRoutingDecision. isRoutable() on it chooses between the
     * number-not-allowed message and the routing options, and picks the analytics label for normal
     * calls.
     */
    private CallUtil.RoutingDecision shouldZaldatiaRout;
    /**
     * Becomes true only in the rate callback, when a free call is possible and the callee is
     * online or reachable by push. It is forwarded to CallSplashScreen as "call_state".
     */
    private boolean userOnline;
    private LinearLayout notOnWiFiContainer;
    private LinearLayout numberNotAllowedContainer;
    private LinearLayout appOffContainer;
    private LinearLayout wifiContainer;
    private String phoneNumber;
    private Zaldatia zaldatia;
    private TextView headerView;
    TextView failureHeaderView;
    TextView failureDescriptioinView;
    TextView callPromotionTextView;
    private TextView descriptionView;
    private SharedPreferences settings;
    CallUtil callUtil;
    /**
     * Numeric routing class. Types 2, 4 and 6 allow an app-routed call, while 9, 10, 12, 13 and 14
     * lead to messages explaining why not. Both receivers may reassign it after a network change.
     */
    private int callType;
    /**
     * Computed from edgeEnabled, so it is only meaningful after that flag has been read in
     * onCreate.
     */
    private boolean isFreeCallPossible;
    private boolean edgeEnabled;
    public static final String FAILED_TO_MAKE_FREE_CALL = "failed_to_make_free_call";
    /**
     * True when this screen is reopened after a free call failed. It switches updateUi to the
     * failure message and onWiFiCallClicked to a paid SIP call or a local fallback.
     */
    private boolean failedToMakeFreeCall = false;
    private CallRateResponse callRateResponse;
    /**
     * Readable rate text built by the rate callback. It stays null until that callback runs, and
     * is passed as is to SipService.
     */
    private String rateInfo;
    TextView roamingView;
    public static final String CALL_FROM_RECEIVER = "call_from_receiver";
    /**
     * True only when the launching intent set CALL_FROM_RECEIVER and the user is logged in with
     * the service on. It makes the native-call cost panel appear.
     */
    private boolean callFromReceiver;
    private LinearLayout nativeCallContainer;
    private TextView nativeCallDescView;
    private TextView nativeCallFreeView;
    /**
     * Holds whatever string SendDtmfTask reported. routeLocalCall compares it against "SUCCESS"
     * and "dtmfNotSent" to pick how the access number is dialed.
     */
    private String dtmfResult;
    private CallState callState;
    private CurrentLocation currentLocation;

    /**
     * Set from the "no_wifi" extra. When true, onCreate only shows a connection toast, and the
     * rest of the screen is built as usual.
     */
    boolean no_wifi = false ;

    /**
     * Stays false until the first network broadcast, so that delivery is skipped and later ones
     * trigger a redraw.
     */
    private boolean networkStateVisit;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppVenderResource.layout.contact_info);
        // Registering for the sticky connectivity action delivers the current state at once. The
        // receiver skips that first delivery because onCreate draws the screen itself.
        registerReceiver(wifiStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        callInterceptHeader = (LinearLayout) findViewById(AppVenderResource.id.sipcallInterceptHeader);
        btnWiFiCall = (ZaldatiaTwoLineButton) findViewById(AppVenderResource.id.btn_wifi_call);
        btnNormalCall = (ZaldatiaTwoLineButton) findViewById(AppVenderResource.id.btn_normal_call);
        notOnWiFiContainer = (LinearLayout) findViewById(AppVenderResource.id.not_on_wifi);
        nativeCallContainer = (LinearLayout) findViewById(AppVenderResource.id.native_call_intercept);
        appOffContainer = (LinearLayout) findViewById(AppVenderResource.id.app_off);
        numberNotAllowedContainer = (LinearLayout) findViewById(AppVenderResource.id.number_not_allowed);
        wifiContainer = (LinearLayout) findViewById(AppVenderResource.id.wifi_container);
        failureHeaderView = (TextView) findViewById(AppVenderResource.id.failure_header_view);
        failureDescriptioinView = (TextView) findViewById(AppVenderResource.id.failure_description_View);
        descriptionView = (TextView) findViewById(AppVenderResource.id.number_not_allowed_description);
        headerView = (TextView) findViewById(AppVenderResource.id.number_not_allowed_header);
        roamingView = (TextView) findViewById(AppVenderResource.id.roaming_abroad_title);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // A missing extras bundle leaves no_wifi false.
        if(extras!=null){
            no_wifi = extras.getBoolean("no_wifi");
        }

        if(no_wifi){

            ToastNotificationUtil.showMessageTost(getApplicationContext(),getString(AppVenderResource.string.connection_not_valid));
        }


        zaldatia = (Zaldatia) getApplicationContext();
        phoneNumber = getPhoneNumberFromExtras();
        callUtil = new CallUtil(zaldatia, phoneNumber);
        // This must run after callUtil is created, because it falls back to
        // callUtil.shouldZaldatiaRout(). It must also run before the callType calculation below,
        // which reads shouldZaldatiaRout.
        setRoutingDecision();
        settings = PreferenceManager.getDefaultSharedPreferences(this);

        failedToMakeFreeCall = getIntent().getBooleanExtra(FAILED_TO_MAKE_FREE_CALL, false);

        // -1 marks an absent CALL_TYPE extra. Only then is the type computed, with routability
        // passed as false when no routing decision exists.
        callType = getIntent().getExtras().getInt(CALL_TYPE, -1);
        if (callType == -1) {
            callType = callUtil.calculateCallType(zaldatia, phoneNumber, zaldatia.isCallFromApp(), shouldZaldatiaRout != null && shouldZaldatiaRout.isRoutable());
        }

        // 2: Wi-Fi, 6: local, 4: mobile data
        if (callType == 2 || callType == 6 || callType == 4) {
            if(callType == 6){
                callState = new CallState(this);
                currentLocation = CurrentLocation.getInstance(zaldatia);
                String srcNumber = settings.getString("userName" , "");
                String url = getString(AppVenderResource.string.call_dtm_url, getString(AppVenderResource.string.domain));
                // Only local calls (type 6) send DTMF up front. The result comes back through
                // onTaskResult into dtmfResult, and routeLocalCall acts on it. callState and
                // currentLocation are set here, or when a failed free-call retry falls back to a
                // local call.
                new SendDtmfTask(this,url, srcNumber,phoneNumber, PhoenixUtil.getUserAgent(this)).execute((Void[]) null);
            }
            // The rate lookup starts only for the three app-routable types. Its answer lands in
            // onRateResponse, which rewrites the button's small text and the cost panels.
            CallRateUtil.getInstance().fetchCallRate(this, onRateResponse, phoneNumber);
        }

        try {
            // parseBoolean yields true only for the text "true", in any case, so any other
            // resource text leaves calling on slower data disabled. If the resource lookup throws,
            // edgeEnabled keeps its default of false.
            edgeEnabled = Boolean.parseBoolean(getString(AppVenderResource.string.should_enable_calling_on_edge));

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Must follow the edgeEnabled read above, because the free-call check depends on it.
        isFreeCallPossible = PhoenixUtil.isFreeCallPossible(this, edgeEnabled);

        // The non-short-circuit & evaluates all three checks. The result is true only when the
        // extra is set, the service is on and the user is logged in.
        callFromReceiver = getIntent().getBooleanExtra(CALL_FROM_RECEIVER, false) & PhoenixPreference.isZaldatiaServiceOn(this) & PhoenixPreference.isLoggedIn(this);

        // Runs after callType, failedToMakeFreeCall, callFromReceiver and edgeEnabled are all set,
        // because updateUi reads each of them.
        updateUi();

        String call_feedback_response = settings.getString("call_feedback_user_response", "");
        // A stored call-feedback answer is sent again on each open while it is non-empty and a
        // data plan is available.
        if (call_feedback_response.length() > 0 && NetworkUtils.isDataPlanAvailable()) {
            CallFeedbackRequest feedbackRequest = new CallFeedbackRequest(call_feedback_response);
            new CallFeedbackTask(this, feedbackRequest, false).execute();
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Besides connectivity, this receiver also hears airplane-mode toggles, which can move the
        // call type to or from type 9.
        intentFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        // Runs after updateUi, so its small-text updates for logged-out or service-off users
        // replace what updateUi wrote.
        setWiFiCallText();
        registerReceiver(networkStateReceiver, intentFilter);
    }

    /**
     * Handles the app-call button in priority order: logged out, then service off, then an
     * app-routable type. For any other type with the service on, nothing happens and the screen
     * stays open.
     */
    public void onWiFiCallClicked(View v) {
        if (!PhoenixPreference.isLoggedIn(this)) {
            // go to login screen
            Intent loginIntent = new Intent(this, SignupLoginScreen.class);
            // Forwards the routing decision, number and call type so the login screen can carry on
            // with this call without computing them again.
            loginIntent.putExtra(LOGIN_TO_CALL, true);
            loginIntent.putExtra(SHOULD_ZALDATIA_ROUTING_DECISION, shouldZaldatiaRout);
            loginIntent.putExtra(Intent.EXTRA_PHONE_NUMBER, phoneNumber);
            loginIntent.putExtra(CALL_TYPE, callType);
            startActivity(loginIntent);
            finish();
        } else if (!PhoenixPreference.isZaldatiaServiceOn(this)) {
            // open call splash screen

            Intent callIntent = new Intent(this, CallSplashScreen.class);
            // Unlike the login path, the splash screen receives the dialed number in international
            // format.
            callIntent.putExtra(Intent.EXTRA_PHONE_NUMBER, callUtil.getDialedNumberInInternationalFormat());
            callIntent.putExtra(SHOULD_ZALDATIA_ROUTING_DECISION, shouldZaldatiaRout);
            callIntent.putExtra(CALL_TYPE, callType);
            AnalyticsUtils.getInstance(getApplicationContext()).trackEvent("VMCall", "Routed", "UserSelected", 0);
            startActivity(callIntent);
            finish();
        } else if (callType == 2 || callType == 6 || callType == 4) {

            // After a failed free call, the retry is a paid SIP call terminated over GSM when a
            // usable network exists, and otherwise a local access-number call.
            if (failedToMakeFreeCall) {
                Intent intent = new Intent(ContactInfoScreen.this, SipService.class);
                intent.setAction("com.zaldatia.service.SipService.START_FOR_OUTGOING_CALL");
                intent.putExtra("outgoingCallNumber", phoneNumber);
                boolean networkAvialbale = false;
                // Wi-Fi is always enough. On mobile data, any data plan is enough when edgeEnabled
                // is true; otherwise a high-speed mobile network is required.
                if (NetworkUtils.isWifiConnected()) {
                    networkAvialbale = true;
                } else if (edgeEnabled) {
                    networkAvialbale = NetworkUtils.isDataPlanAvailable();
                } else {
                    networkAvialbale = NetworkUtils.isHighSpeedMobileNetworkAvailable();
                }

                if (networkAvialbale) {
                    // rateInfo may still be null here if the rate lookup has not answered.
                    intent.putExtra("outgoingCallTerminationType", SipCallTerminationType.GSM.getValue());
                    intent.putExtra("outgoingCallRateInfo", rateInfo);
                    startService(intent);
                    finish();
                } else {
                    // Only a type other than 6 reaches here without a location. The fallback marks
                    // DTMF as not sent so routeLocalCall dials with tones.
                    if (currentLocation == null) {
                        // No network means DTMF could not be sent, so the number goes as tones.
                        currentLocation = CurrentLocation.getInstance(zaldatia);
                        callState = new CallState(this);
                        dtmfResult = SendDtmfTask.RESULT_DTMF_NOT_SENT;
                    }
                    routeLocalCall();
                }
            } else {
                // A normal app call goes through the splash screen together with userOnline, which
                // tells it whether the callee was seen online.
                Intent callIntent = new Intent();
                callIntent.setClass(this, CallSplashScreen.class);
                callIntent.putExtra(Intent.EXTRA_PHONE_NUMBER, callUtil.getDialedNumberInInternationalFormat());
                callIntent.putExtra("call_state", userOnline);
                callIntent.putExtra(CALL_TYPE, callType);
                startActivity(callIntent);
                finish();
            }
        }
    }

    /**
     * Sets the app-call button's title and icon from callType. For types outside 2, 4, 6, 9 and
     * 10, it falls back to the user's calling preferences. The label chosen here also feeds the
     * small text shown to logged-out or service-off users.
     */
    public void setWiFiCallText() {
        String appName = getString(AppVenderResource.string.app_name);
        String wifiCallString = "";
        String callTypeString = "";
        switch (callType) {
            case 6:
                wifiCallString = getString(AppVenderResource.string.lbl_call_title, appName);
                updateButton(wifiCallString, getResources().getDrawable(AppVenderResource.drawable.call_with_vopiumpro_white));
                callTypeString = getString(AppVenderResource.string.lbl_local);
                break;
            case 2:
                wifiCallString = getString(AppVenderResource.string.lbl_zaldatia_wifi_call, appName);
                updateButton(wifiCallString, getResources().getDrawable(AppVenderResource.drawable.call_with_zaldatia_out_white));
                callTypeString = getString(AppVenderResource.string.lbl_wifi);
                break;
            case 4:
                wifiCallString = getString(AppVenderResource.string.mobile_data_call);
                updateButton(wifiCallString, getResources().getDrawable(AppVenderResource.drawable.icon_3g_white));
                callTypeString = getString(AppVenderResource.string.lbl_mobile_data);
                break;
            // Types 9 and 10 hide both call buttons, and updateUi shows the explanation instead.
            case 9:
            case 10:

                this.btnWiFiCall.setVisibility(View.GONE);
                this.btnNormalCall.setVisibility(View.GONE);
                break;
            default:
                // Wi-Fi wins over mobile data, and local wins whenever local calls are allowed.
                // For example, with Wi-Fi calling on and local calls allowed, the local title is
                // shown.
                if (PhoenixPreference.getWifiCalling(zaldatia) && !PhoenixPreference.isLocalCallAllowed(zaldatia)) {
                    wifiCallString = getString(AppVenderResource.string.lbl_zaldatia_wifi_call, appName);
                    updateButton(wifiCallString, getResources().getDrawable(AppVenderResource.drawable.call_with_zaldatia_out_white));
                    callTypeString = getString(AppVenderResource.string.lbl_wifi);
                } else if (PhoenixPreference.getMobileDataCalling(zaldatia) && !PhoenixPreference.isLocalCallAllowed(zaldatia)) {
                    wifiCallString = getString(AppVenderResource.string.mobile_data_call);
                    updateButton(wifiCallString, getResources().getDrawable(AppVenderResource.drawable.icon_3g_white));
                    callTypeString = getString(AppVenderResource.string.lbl_mobile_data);
                } else {
                    wifiCallString = getString(AppVenderResource.string.lbl_call_title, appName);
                    updateButton(wifiCallString, getResources().getDrawable(AppVenderResource.drawable.call_with_vopiumpro_white));
                    callTypeString = getString(AppVenderResource.string.lbl_local);

                }
                break;
        }

        // For logged-in users with the service on, the small text is left to updateUi and the rate
        // callback.
        if (!PhoenixPreference.isLoggedIn(this)) {
            btnWiFiCall.setSmallText(getString(AppVenderResource.string.lbl_wifi_app_off_btn_desc, appName, callTypeString));
        } else if (!PhoenixPreference.isZaldatiaServiceOn(this)) {
            btnWiFiCall.setSmallText(getString(AppVenderResource.string.lbl_wifi_call_desc, appName, callTypeString));
        }
    }

    /**
     * Updates only the main text and left icon, leaving the small text to the callers.
     */
    private void updateButton(String wifCallString, Drawable drawable) {
        btnWiFiCall.setMainText(wifCallString);
        btnWiFiCall.setEnabledLeftDrawable(drawable);
    }

    /**
     * Rebuilds the screen state from scratch. Every container is hidden first, so repeated calls
     * from the receivers don't leave panels from an earlier state showing. It then shows the first
     * matching state from this order: failed free call, logged out, service off, number not
     * routable, Wi-Fi required but missing, mobile data required but too slow, and finally the
     * state for the call type.
     */
    private void updateUi() {
        appOffContainer.setVisibility(View.GONE);
        wifiContainer.setVisibility(View.GONE);
        notOnWiFiContainer.setVisibility(View.GONE);
        nativeCallContainer.setVisibility(View.GONE);
        numberNotAllowedContainer.setVisibility(View.GONE);

        NetworkInfo mActiveNetworkInfo = NetworkUtils.getActiveNetworkInfo();
        int networkType;
        // The minimum speed class for data calls: GPRS when edge calling is enabled, UMTS
        // otherwise. A slower subtype counts as not connected further below.
        if(edgeEnabled){
            networkType = TelephonyManager.NETWORK_TYPE_GPRS;    
        }else {
            networkType = TelephonyManager.NETWORK_TYPE_UMTS;    
        }
        
        String appName = getString(AppVenderResource.string.app_name);
        String callTypeString = "";
        // Types 12 and 13 reuse the Wi-Fi and mobile-data labels, so their failure header names
        // the matching medium.
        switch (callType) {
            case 2:
            case 12:
                callTypeString = getString(AppVenderResource.string.lbl_wifi);
                break;
            case 4:
            case 13:
                callTypeString = getString(AppVenderResource.string.lbl_mobile_data);
                break;

            case 6:
                callTypeString = getString(AppVenderResource.string.lbl_local);
                break;
            default:
                if (PhoenixPreference.getWifiCalling(zaldatia) && !PhoenixPreference.isLocalCallAllowed(zaldatia)) {
                    callTypeString = getString(AppVenderResource.string.lbl_wifi);
                } else if (PhoenixPreference.getMobileDataCalling(zaldatia) && !PhoenixPreference.isLocalCallAllowed(zaldatia)) {
                    callTypeString = getString(AppVenderResource.string.lbl_mobile_data);
                } else {
                    callTypeString = getString(AppVenderResource.string.lbl_local);
                }
                break;
        }

        // The native-call cost panel appears only for calls that came through the receiver and are
        // not retries. The rate callback relies on this same condition before it touches these
        // views.
        if (!failedToMakeFreeCall && callFromReceiver) {
            nativeCallContainer.setVisibility(View.VISIBLE);
            nativeCallDescView = (TextView) nativeCallContainer.findViewById(AppVenderResource.id.call_intercept_desc);
            nativeCallFreeView = (TextView) nativeCallContainer.findViewById(AppVenderResource.id.call_intercept_free_desc);
            // Shows the "na" text until the rate callback replaces it with the real cost.
            nativeCallDescView.setText(Html.fromHtml(getString(AppVenderResource.string.lbl_this_call_will_cost, getString(AppVenderResource.string.na))));
        }

        if (failedToMakeFreeCall) {
            wifiContainer.setVisibility(View.VISIBLE);
            // The failure description also uses "na" as the rate for now; the rate callback
            // renders it again with rateInfo.
            numberNotAllowedContainer.setVisibility(View.VISIBLE);
            headerView.setText(AppVenderResource.string.lbl_failed_free_call_title);
            descriptionView.setText(Html.fromHtml(getString(AppVenderResource.string.lbl_failed_free_call_desc, getString(AppVenderResource.string.app_name), callTypeString,
                    getString(AppVenderResource.string.na))));
            notifyNotAllowed();
        } else if (!PhoenixPreference.isLoggedIn(this)) {
            failureHeaderView.setText(getString(AppVenderResource.string.lbl_not_signed_in_header, appName));
            failureDescriptioinView.setText(getString(AppVenderResource.string.lbl_app_signof_description1, appName, callTypeString));

            // Both checks shrink the text for mobile-data wording. The second covers types whose
            // label came from the preference fallback.
            if (callType == 4 || callType == 13) {
                failureDescriptioinView.setTextSize(16);
            } else if (callTypeString.equals(getString(AppVenderResource.string.lbl_mobile_data))) {
                failureDescriptioinView.setTextSize(16);
            }
            wifiContainer.setVisibility(View.VISIBLE);
            appOffContainer.setVisibility(View.VISIBLE);
        } else if (!PhoenixPreference.isZaldatiaServiceOn(this)) {
            failureHeaderView.setText(getString(AppVenderResource.string.lbl_app_off, appName));
            failureDescriptioinView.setText(getString(AppVenderResource.string.lbl_app_off_description1, appName, callTypeString));

            if (callType == 4 || callType == 13) {
                failureDescriptioinView.setTextSize(16);
            } else if (callTypeString.equals(getString(AppVenderResource.string.lbl_mobile_data))) {
                failureDescriptioinView.setTextSize(16);
            }

            wifiContainer.setVisibility(View.VISIBLE);
            appOffContainer.setVisibility(View.VISIBLE);
        } else if (!shouldZaldatiaRout.isRoutable()) {
            // A non-routable number offers only the normal call, with the description naming the
            // app, followed by the sound and vibration alert.
            numberNotAllowedContainer.setVisibility(View.VISIBLE);
            descriptionView.setText(getString(AppVenderResource.string.lbl_normal_call_description1,appName));
            notifyNotAllowed();
        } else if (!PhoenixPreference.isLocalCallAllowed(zaldatia) && PhoenixPreference.getWifiCalling(zaldatia) && !NetworkUtils.isWifiConnected() && !PhoenixPreference.getMobileDataCalling(zaldatia)) {
            // Shown when Wi-Fi is the only allowed medium, Wi-Fi is not connected, and local calls
            // are not allowed.
            notOnWiFiContainer.setVisibility(View.VISIBLE);
        } else if (!PhoenixPreference.isLocalCallAllowed(zaldatia) && !PhoenixPreference.getWifiCalling(zaldatia) && PhoenixPreference.getMobileDataCalling(zaldatia)
                && (mActiveNetworkInfo == null || NetworkUtils.getSpeedSubtype(mActiveNetworkInfo) < networkType)) {
            // For data-only users, a missing active network or one below the speed class from
            // above shows a not-connected message. Unlike the other blocking states, it plays no
            // alert.
            numberNotAllowedContainer.setVisibility(View.VISIBLE);
            headerView.setText(getString(AppVenderResource.string.lbl_mobile_data_not_connected));
            descriptionView.setText(getString(AppVenderResource.string.lbl_mobile_data_not_connected_desc, getString(AppVenderResource.string.app_name)));
        } else {

            // while roaming, data and local calls need their roaming preference enabled
            if (NetworkUtils.isNetworkRoaming() && ((callType == 4 && !settings.getBoolean(getString(AppVenderResource.string.roaming_data_calls_pref), false))
                    || (callType == 6 && !settings.getBoolean(getString(AppVenderResource.string.roaming_local_calls_pref), false)))) {
                // Either roaming case blocks the app call and alerts the user, for example type 6
                // while roaming with the local-roaming preference off.
                numberNotAllowedContainer.setVisibility(View.VISIBLE);
                headerView.setText(getString(AppVenderResource.string.roaming_title));
                descriptionView.setText(getString(AppVenderResource.string.lbl_roaming_message, getString(AppVenderResource.string.app_name)));
                notifyNotAllowed();
            } else if (callType == 2 || callType == 6 || callType == 4) {
                // Wi-Fi calls are unaffected by roaming, so only data and local calls show the
                // roaming title.
                if (NetworkUtils.isNetworkRoaming() && callType != 2) {
                    roamingView.setVisibility(View.VISIBLE);
                }
                btnWiFiCall.setSmallText(getString(AppVenderResource.string.lbl_route_call_desc, appName, callTypeString));
                wifiContainer.setVisibility(View.VISIBLE);
            } else if (callType == 9) {
                // Type 9 shows the flight-mode texts and also hides the normal call button.
                numberNotAllowedContainer.setVisibility(View.VISIBLE);
                headerView.setText(getString(AppVenderResource.string.lbl_flight_mod));
                descriptionView.setText(getString(AppVenderResource.string.lbl_flight_mod_message));
                btnNormalCall.setVisibility(View.GONE);
                notifyNotAllowed();
            } else if (callType == 10) {
                // Type 10 shows the network-operator texts, with the app name in the description.
                numberNotAllowedContainer.setVisibility(View.VISIBLE);
                headerView.setText(getString(AppVenderResource.string.lbl_network_operator_not));
                descriptionView.setText(getString(AppVenderResource.string.lbl_network_operator_not_available, getString(AppVenderResource.string.app_name)));
                notifyNotAllowed();
            } else if (callType == 14 || callType == 12 || callType == 13) {

                numberNotAllowedContainer.setVisibility(View.VISIBLE);
                // headerView is looked up again from the same id it was first read from in
                // onCreate.
                headerView = (TextView) findViewById(AppVenderResource.id.number_not_allowed_header);
                headerView.setText(getString(AppVenderResource.string.lbl_unable_to_route_local, getString(AppVenderResource.string.app_name),callTypeString));
                // Type 14 uses the local-routing description, while 12 and 13 share the
                // national-call description.
                if(callType ==  14){

                    descriptionView.setText(getString(AppVenderResource.string.lbl_unable_to_route_local_desc,getString(AppVenderResource.string.app_name)));   
                }else{
                    descriptionView.setText(getString(AppVenderResource.string.lbl_unable_to_route_national_call)); 
                }
                notifyNotAllowed();
            }
        }
    }

    /**
     * Plays the default notification sound and vibrates for 500 ms. Either step is skipped when
     * the system returns no ringtone or no vibrator.
     */
    private void notifyNotAllowed() {
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
        if (r != null) {
            r.play();
        }

        Vibrator vibretor = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibretor != null) {
            vibretor.vibrate(500);
        }
    }

    /**
     * Dials the number through the system dialer with ACTION_CALL. It first records one analytics
     * label for the reason the user ended up on an operator call.
     */
    public void onNormalCallClicked(View v) {
        // Clears the application's capture-call flag before dialing, the same step routeLocalCall
        // takes before its GSM calls.
        zaldatia.setCaptureCall(false);
        final Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The first matching reason wins: not routable, service off, no Wi-Fi, SIP not registered,
        // and otherwise a plain user choice.
        if (shouldZaldatiaRout.isRoutable() == false) {
            // If operator is not supported
            AnalyticsUtils.getInstance(getApplicationContext()).trackEvent("OperatorCall", "Routed", "NonVM_NormalCallButton", 0);
        } else if (shouldZaldatiaRout.isRoutable() == true) {
            if (PhoenixPreference.isZaldatiaServiceOn(this) == false) {
                // If Zaldatia App is turned OFF
                AnalyticsUtils.getInstance(getApplicationContext()).trackEvent("OperatorCall", "Routed", "AppOff", 0);
            } else if (NetworkUtils.isWifiConnected() == false) {
                // If Wifi is turned OFF
                AnalyticsUtils.getInstance(getApplicationContext()).trackEvent("OperatorCall", "Routed", "WiFiOff", 0);
            } else if (!zaldatia.isSipRegisterd()) {
                AnalyticsUtils.getInstance(getApplicationContext()).trackEvent("OperatorCall", "Routed", "SIPnotRegistered", 0);
            } else {
                AnalyticsUtils.getInstance(getApplicationContext()).trackEvent("OperatorCall", "Routed", "UserRejectedVM", 0);
            }
        }

        // The intent carries FLAG_ACTIVITY_NEW_TASK. The screen closes right after handing the
        // call to the dialer.
        startActivity(i);
        finish();
    }

    /**
     * Returns null when there are no extras or the number extra is absent, and that null is then
     * passed into CallUtil.
     */
    private String getPhoneNumberFromExtras() {
        String phoneNum = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            phoneNum = extras.getString(Intent.EXTRA_PHONE_NUMBER);
        }
        return phoneNum;
    }

    /**
     * A decision passed in the intent takes priority. Only when it is absent or null is a new one
     * computed, which is why callUtil must exist first.
     */
    private CallUtil.RoutingDecision setRoutingDecision() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            shouldZaldatiaRout = (CallUtil.RoutingDecision) extras.getSerializable(SHOULD_ZALDATIA_ROUTING_DECISION);
        }

        if (shouldZaldatiaRout == null) {
            shouldZaldatiaRout = callUtil.shouldZaldatiaRout();
        }
        return shouldZaldatiaRout;
    }

    /**
     * Recomputes the call type on each connectivity change after the first one and redraws the
     * panels and button. wifiFirstVisit, declared near the end, gates this.
     */
    private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
             Logger.i("helloo in wifi receiver");    
            if (wifiFirstVisit) {
                callType = callUtil.calculateCallType(zaldatia, phoneNumber, zaldatia.isCallFromApp(), shouldZaldatiaRout != null && shouldZaldatiaRout.isRoutable());
                updateUi();
                setWiFiCallText();
            }

            wifiFirstVisit = true;
        }
    };

    /**
     * Both receivers registered in onCreate are released here, so none outlive the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wifiStateReceiver);
        if(networkStateReceiver != null){
            unregisterReceiver(networkStateReceiver);  
        }
    }

    /**
     * Turns the first rate entry into rateInfo and cost headers, then writes them into the button
     * for types 2, 4 and 6, into the native-call panel, and into the failure description. Any
     * missing data leaves rateInfo as the rate-unavailable text.
     */
    private CallRateUtil.OnRateResponse onRateResponse = new CallRateUtil.OnRateResponse() {

        @Override
        public void onCallRateResponse(CallRateResponse[] callRateResponses) {

            String callCostHeader = "";
            int freeMin = 0;

            rateInfo = getString(AppVenderResource.string.rate_unavailable);
            CallRateResponse response = null;

            if (callRateResponses != null) {
                // Only the first entry is used, and it is kept in callRateResponse for
                // routeLocalCall's toast.
                response = callRateResponses[0];
                ContactInfoScreen.this.callRateResponse = response;

                if (response != null) {

                    // More than two free minutes counts as package time. For example, 10 shows the
                    // package-minutes text and a "will use" header, while exactly 2 falls through
                    // to the per-minute rate.
                    if (response.getFreeMinutes() > 2) {
                        rateInfo = getString(AppVenderResource.string.lbl_package_min, response.getFreeMinutes());
                        freeMin = response.getFreeMinutes();

                        callCostHeader = getString(AppVenderResource.string.lbl_this_call_will_use, rateInfo);
                    } else {
                        rateInfo = getString(AppVenderResource.string.rate_per_min, response.getRate() + response.getBaseCurrency());
                        callCostHeader = getString(AppVenderResource.string.lbl_this_call_will_cost, rateInfo);
                    }
                }
            }

            String callTypeString = "";
            switch (callType) {
            case 2:
                callTypeString = getString(AppVenderResource.string.lbl_wifi);
                // A free call needs no failed retry, free calling to be possible, and the callee
                // online or reachable by push. The same test repeats for type 4 and for the panel
                // below.
                if (!failedToMakeFreeCall && isFreeCallPossible && callRateResponse != null && (callRateResponse.isOnPush() || callRateResponse.isOnline())) {
                    userOnline = true;
                    btnWiFiCall.setSmallText(getString(AppVenderResource.string.lbl_free_other_user_desc));
                } else {
                    btnWiFiCall.setSmallText(rateInfo);
                }
                break;
            case 6:
                callTypeString = getString(AppVenderResource.string.lbl_local);
                // Local calls always show the rate plus the operator's local-charge notice and
                // never claim to be free.
                btnWiFiCall.setSmallText(rateInfo + " - " + getString(AppVenderResource.string.lbl_operator_local_charges));
                break;
            case 4:
                callTypeString = getString(AppVenderResource.string.lbl_mobile_data);

                if (!failedToMakeFreeCall && isFreeCallPossible && callRateResponse != null && (callRateResponse.isOnPush() || callRateResponse.isOnline())) {
                    userOnline = true;
                    btnWiFiCall.setSmallText(getString(AppVenderResource.string.free) + " - " + getString(AppVenderResource.string.data_charges_may_apply));
                } else {
                    btnWiFiCall.setSmallText(rateInfo + " - " + getString(AppVenderResource.string.data_charges_may_apply));
                }
                break;
            }

            // Guarded by the same condition under which updateUi looked up nativeCallDescView and
            // nativeCallFreeView.
            if (!failedToMakeFreeCall && callFromReceiver) {
                nativeCallFreeView.setVisibility(View.VISIBLE);
                if (!failedToMakeFreeCall && isFreeCallPossible && callRateResponse != null && (callRateResponse.isOnPush() || callRateResponse.isOnline())) {
                    // A free call replaces the header with the "will be" text and leaves the free
                    // label visible as is.
                    callCostHeader = getString(AppVenderResource.string.lbl_this_call_will_be);
                } else if (freeMin > 2) {
                    // With more than two package minutes, the free label is restyled as a small
                    // grey "remaining" note on a transparent background.
                    nativeCallFreeView.setTextColor(getResources().getColor(AppVenderResource.color.light_grey));
                    nativeCallFreeView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                    nativeCallFreeView.setText(getString(AppVenderResource.string.lbl_remaining));
                    nativeCallFreeView.setTextSize(11);
                    nativeCallFreeView.setTypeface(null, Typeface.NORMAL);
                } else {
                    // Paid calls hide the free label entirely.
                    nativeCallFreeView.setVisibility(View.GONE);
                }

                // An empty header keeps the "na" text set by updateUi.
                if (callCostHeader.length() > 0) {
                    nativeCallDescView.setText(Html.fromHtml(callCostHeader));
                }
            }

            if (failedToMakeFreeCall) {
                // Renders the failure description again with the real rateInfo in place of the
                // "na" that updateUi used.
                descriptionView.setText(Html.fromHtml(getString(AppVenderResource.string.lbl_failed_free_call_desc, getString(AppVenderResource.string.app_name), callTypeString, rateInfo)));
            }
        }
    };

    @Override
    public void onPreExecute() {
    }

    /**
     * Only the result string is kept, and the error argument is not read.
     */
    @Override
    public void onTaskResult(String result , Exception error) {
        dtmfResult = result;
    }

    /**
     * Same recompute-and-redraw as the Wi-Fi receiver, but gated by networkStateVisit and also
     * fired by airplane-mode changes.
     */
    private BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (networkStateVisit) {
                callType = callUtil.calculateCallType(zaldatia, phoneNumber, zaldatia.isCallFromApp(), shouldZaldatiaRout != null && shouldZaldatiaRout.isRoutable());
                updateUi();
                setWiFiCallText();
            }

            networkStateVisit = true;
        }
    };

    /**
     * Gates wifiStateReceiver so that its first delivery, the sticky one at registration, is
     * skipped.
     */
    private boolean wifiFirstVisit;
    
    
    /**
     * Dials the selected local access number through the GSM call service, then shows a rate toast
     * and closes the screen. The call is placed only when the location is initialised with a real
     * access number and a phone number exists.
     */
    public void routeLocalCall()
    {
        
        // currentLocation is non-null only for type 6 or after a local-call fallback. A selected
        // access number of "0" counts as none, and no call is placed.
        if(currentLocation != null && currentLocation.isInit() && currentLocation.getSelectedAN() != null && !currentLocation.getSelectedAN().equals("0") && !TextUtils.isEmpty(phoneNumber)){
            // This local callType is the call-info label text, not the numeric field it shadows.
            String callType = getString(AppVenderResource.string.zaldatia_local_call , getString(AppVenderResource.string.app_name));
            // "SUCCESS" means the number was already sent as DTMF, so only the access number is
            // dialed.
            if ("SUCCESS".equals(dtmfResult)) {
                zaldatia.setCaptureCall(false);    
                callState.registerCallListener(phoneNumber);
                zaldatia.setCallInfo(callType);
                ServiceFactory.getInstance().getGsmCallService().callViaZaldatiaGsm(ContactInfoScreen.this, CurrentLocation.getInstance(zaldatia).getSelectedAN());
            } else if("dtmfNotSent".equalsIgnoreCase(dtmfResult)){
                // Here the access number is dialed together with the phone number as tones. With
                // any other result, including none yet, no call is placed, but the toast and
                // finish below still run.
                zaldatia.setCaptureCall(false);
                callState.registerCallListener(phoneNumber);
                zaldatia.setCallInfo(callType);
                ServiceFactory.getInstance().getGsmCallService().callViaZaldatiaGsmWithDtfm(this, CurrentLocation.getInstance(zaldatia).getSelectedAN(), phoneNumber);
            }
        }
        
        // Without a rate response, the toast falls back to text built from the domain; otherwise
        // it names the app and the rate.
        String rateInfo = getString(AppVenderResource.string.rate_if_not_availabel, getString(AppVenderResource.string.domain));
        if(callRateResponse != null){
            rateInfo = getString(AppVenderResource.string.connecting_with_app, getString(AppVenderResource.string.app_name) , callRateResponse.getRate() + callRateResponse.getBaseCurrency());
        }
        ToastNotificationUtil.showMessageTost(this,rateInfo);
        finish();
    }
}
