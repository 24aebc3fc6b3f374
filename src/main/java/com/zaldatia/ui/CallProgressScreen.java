/*
 * Starts an outgoing call for the number in the launching intent, choosing one of three paths from
 * its extras: a roaming alert, a hand-off to the bound SipService for call types 2 to 5, or a GSM
 * call set up by background tasks for any other type. On the SIP path, the ServiceConnection
 * callback builds the terminal type and info text, asks the service to place the call, and closes
 * the screen. On the GSM path, GetRateTask and SendDtmfTask are started one after the other.
 * CallRateListener writes the rate text into callRate, and this activity, as the SendDtmfTask
 * listener, dials and then finishes. If no rate has arrived by then, finishedDidCallHandling shows
 * a fallback text instead.
 */
package com.zaldatia.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.zaldatia.R;
import com.zaldatia.Zaldatia;
import com.zaldatia.data.beans.CallRateRequest;
import com.zaldatia.data.beans.CallRateResponse;
import com.zaldatia.data.beans.UserInfo;
import com.zaldatia.listeners.CallState;
import com.zaldatia.log.Logger;
import com.zaldatia.service.ServiceFactory;
import com.zaldatia.service.SipService;
import com.zaldatia.task.GetRateTask;
import com.zaldatia.task.ITaskListener;
import com.zaldatia.task.SendDtmfTask;
import com.zaldatia.utils.CallUtil;
import com.zaldatia.utils.PhoenixPreference;
import com.zaldatia.utils.PhoenixUtil;
import com.zaldatia.utils.ToastNotificationUtil;
import com.zaldatia.utils.country.CurrentLocation;

public class CallProgressScreen extends Activity implements ITaskListener<String> {
    /**
     * Intent extra carrying a ready-made rate string; when it is present, no rate lookup is
     * started.
     */
    public static final String CALL_RATE_KEY = "callrate";
    private CallState callState;
    private Zaldatia zaldatia;
    private String phoneNumber;
    private ProgressDialog dialog;
    private int callType;
    private String callRate;
    /**
     * Set only once the service is connected and cleared on disconnect, so onDestroy can tell
     * whether there is a binding to release.
     */
    private  volatile SipService sipService;
    /**
     * Bound only for call types 2 to 5, so the switch below always matches a case and callTERType
     * is never left empty. For example, type 3 gives "SIP" with the free mobile-data text.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder service) {
            sipService = ((SipService.SipBinder) service).getService();
            String callInfo = "";
            String callTERType = "";
            switch (callType) {
                case 2: {
                    callTERType = "GSM";
                    callInfo = getString(R.string.zaldatia_out_call,
                            getString(R.string.app_name));

                    break;
                }
                case 3: {
                    callTERType = "SIP";
                    callInfo = getString(R.string.zaldatia_mobile_data_call_free);
                    break;
                }
                case 4: {
                    callTERType = "GSM";
                    callInfo = getString(R.string.zaldatia_mobile_data_call,
                            getString(R.string.app_name));

                    break;
                }
                case 5: {
                    callTERType = "SIP";
                    callInfo = getString(R.string.zaldatia_wifi_call_free,
                            getString(R.string.app_name));
                    break;
                }
            }
            try {
                sipService.makeCall(phoneNumber, callTERType,
                        callInfo);
                // Closing right after makeCall leaves sipService set, so onDestroy unbinds. If the
                // remote call throws, the error is logged and the screen stays open.
                finish();
            } catch (RemoteException e) {
                Logger.e(e.getMessage(), e);
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            sipService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        zaldatia = ((Zaldatia) getApplicationContext());
        callState = new CallState(this);

        // Without extras nothing happens, and the activity stays open with no content.
        if (getIntent().getExtras() != null) {
            phoneNumber = getIntent().getExtras().getString(
                    android.content.Intent.EXTRA_PHONE_NUMBER);
            // A missing flag reads as false, which means not roaming.
            boolean inRoaming = getIntent().getExtras().getBoolean("roaming_key");

            if (!inRoaming) {
                // A missing call_type reads as 0, which falls into the rate and DTMF path below.
                callType = getIntent().getExtras().getInt("call_type");
                if (callType == 4 || callType == 3 || callType == 5 || callType == 2) {

                    // When SIP is not registered, nothing is bound and nothing else is done on
                    // this path.
                    if (zaldatia.isSipRegisterd())
                        bindService(new Intent(this, SipService.class), serviceConnection,
                                BIND_AUTO_CREATE);

                } else {

                    callRate = getIntent().getStringExtra(CALL_RATE_KEY);
                    // Only when the caller did not supply a rate is a lookup started; its result
                    // arrives later in CallRateListener.
                    if (callRate == null) {
                        UserInfo userInfo = PhoenixPreference.getUserInfo(this);
                        String mcc = CallUtil.getDefaultOperatorMcc(this);

                        String url = getString(R.string.call_rate_url, getString(R.string.domain));
                        CallRateRequest callRateRequest = new CallRateRequest();
                        callRateRequest.setUrl(url);
                        callRateRequest.setSrcNumber(userInfo.getUsername());
                        callRateRequest.setMcc(mcc);
                        callRateRequest.setMnc(CallUtil.getNetworkOperator());
                        callRateRequest.setPartnerId(getString(R.string.partner_id));
                        callRateRequest.setDestinationNumber(phoneNumber);
                        callRateRequest.setUserAgent(PhoenixUtil.getUserAgent(this));
                        // SIP registration is sent as the string "1" or "0".
                        callRateRequest.setSipState(zaldatia.isSipRegisterd() ? "1" : "0");
                        new GetRateTask(new CallRateListener(), callRateRequest).execute();
                    }

                    // An empty string is used if no user name has been stored; the rate request
                    // above takes its source number from UserInfo instead.
                    String srcNumber = PreferenceManager.getDefaultSharedPreferences(this).getString(
                            "userName", "");

                    String url = getString(R.string.call_dtm_url, getString(R.string.domain));
                    // Passes this activity as the listener, so the progress dialog and the final
                    // call handling run in onPreExecute and onTaskResult.
                    new SendDtmfTask(this, url, srcNumber, phoneNumber, PhoenixUtil
                            .getUserAgent(this)).execute((Void[]) null);

                }

            } else {
                showRoamingAlertMessage();
            }


        }
    }

    protected void onDestroy() {
        super.onDestroy();
        if (serviceConnection != null && sipService != null)
            unbindService(serviceConnection);
    }

    public void onPreExecute() {

        dialog = ProgressDialog.show(this, "", getString(R.string.contacting_app,
                getString(R.string.app_name)), true);
        dialog.show();
    }

    /**
     * "SUCCESS" dials a plain GSM call to the selected access number. "dtmfNotSent", compared
     * without case, dials the access number with the destination passed for DTMF. Any other result
     * places no call, but the screen still shows the toast and finishes.
     */
    public void onTaskResult(String result, Exception e) {
        String callInfro = getString(R.string.zaldatia_local_call, getString(R.string.app_name));
        if (result.equals("SUCCESS")) {

            // Both branches turn capture off, register the call listener and store the info text
            // before dialing.
            zaldatia.setCaptureCall(false);
            callState.registerCallListener(phoneNumber);
            zaldatia.setCallInfo(callInfro);
            ServiceFactory.getInstance().getGsmCallService()
                    .callViaZaldatiaGsm(this, CurrentLocation.getInstance(zaldatia).getSelectedAN());


        } else if (result.equalsIgnoreCase("dtmfNotSent")) {
            zaldatia.setCaptureCall(false);
            callState.registerCallListener(phoneNumber);
            zaldatia.setCallInfo(callInfro);
            ServiceFactory.getInstance().getGsmCallService()
                    .callViaZaldatiaGsmWithDtfm(this, CurrentLocation.getInstance(zaldatia).getSelectedAN(), phoneNumber);

        }
        finishedDidCallHandling();
    }

    /**
     * Shows the rate toast, dismisses the progress dialog and closes the activity; this is the
     * last step of the GSM path.
     */
    private void finishedDidCallHandling() {

        String message = getString(R.string.rate_if_not_availabel, getString(R.string.domain));

        // If the rate lookup has not finished yet, or was skipped and no extra was given, callRate
        // is null and the fallback text from rate_if_not_availabel is shown.
        callRate = callRate != null ? callRate : message;

        ToastNotificationUtil.showMessageTost(this, getString(R.string.connecting_with_app, getString(R.string.app_name), callRate));
        try {

            // A failure to dismiss is only logged, so finish() still runs.
            if (dialog != null)
                dialog.dismiss();

        } catch (Exception e) {
            Logger.e(e.getMessage(), e);

        }
        finish();

    }

    /**
     * Receives the GetRateTask result and leaves it in the shared callRate field for the toast.
     */
    public class CallRateListener implements ITaskListener<CallRateResponse> {

        public void onPreExecute() {


        }

        public void onTaskResult(CallRateResponse result, Exception e) {

            String message = getString(R.string.rate_if_not_availabel, getString(R.string.domain));
            // A rate of "0" counts as unavailable and keeps the fallback text. Otherwise, with
            // base currency EUR, the text becomes "EUR " followed by rate_per_min formatted with
            // the rate.
            if (result != null && !result.getRate().equals("0")) {
                String baseCurrncy = result.getBaseCurrency();
                message = baseCurrncy + " " + getString(R.string.rate_per_min, result.getRate());
            }
            callRate = message;


        }
    }

    /**
     * The OK handler is empty and the activity is not finished here, so the screen remains
     * underneath once the alert closes.
     */
    public void showRoamingAlertMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.roaming_abroad_title));
        builder
                .setMessage(getString(R.string.roaming_abroad_message_pro, getString(R.string.app_name)))
                .setNeutralButton(getString(R.string.btn_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {


                            }
                        }).show();

    }


}
