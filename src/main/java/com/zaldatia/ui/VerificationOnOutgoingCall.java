/*
 * Shown before an outgoing call goes out, it looks up the per-minute rate for the dialled number
 * and offers three ways forward: verify the account, top up, or place the call through the
 * operator. onCreate builds a CallRateRequest from the subscriber ID, network operator and SIP
 * registration state, then runs a GetRateTask with this activity as its listener. onPreExecute and
 * onTaskResult show and then clear a loading dialog and fill in the call-info text. A broadcast
 * receiver, registered in onCreate and unregistered in onDestroy, refreshes the free-minute and
 * free-SMS promo texts while the screen is open.
 */
package com.zaldatia.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zaldatia.R;
import com.zaldatia.Zaldatia;
import com.zaldatia.data.beans.CallRateRequest;
import com.zaldatia.data.beans.CallRateResponse;
import com.zaldatia.data.beans.UserInfo;
import com.zaldatia.service.ServiceFactory;
import com.zaldatia.task.GetRateTask;
import com.zaldatia.task.ITaskListener;
import com.zaldatia.utils.PhoenixPreference;
import com.zaldatia.utils.SystemServices;
import com.zaldatia.widget.ZaldatiaTwoLineButton;

public class VerificationOnOutgoingCall extends Activity implements ITaskListener<CallRateResponse>
{

    /**
     * Also the shared-preferences key read in onResume; when that boolean is true, the
     * verification-failed label is shown.
     */
    public static final String EXTRA_VERIFICATION_FAILED = "verificationFailed";

    private TextView outgoingCallInfoView;
    private String name;
    private String phoneNumber;
    private ZaldatiaTwoLineButton btnVerifyNowOnOutgoingCall;
    private TextView verificationPromo1;

    /**
     * Dialog id passed to showDialog and removeDialog; onCreateDialog builds the same progress
     * dialog whatever the id.
     */
    private final int LOADING_RATE = 0;

    protected void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);
	// Window features must be requested before setContentView, hence this order.
	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	setContentView(R.layout.verification_before_outgoing_call);

	outgoingCallInfoView = (TextView) findViewById(R.id.tv_outgoing_call_info);
	btnVerifyNowOnOutgoingCall = (ZaldatiaTwoLineButton) findViewById(R.id.btnVerifyNowOnOutgoingCall);
	verificationPromo1 = (TextView) findViewById(R.id.verification_promo1);
	// The counts from preferences are only the starting text; rewardValuesReceiver overwrites both
	// strings when newer values arrive.
	verificationPromo1.setText(getString(R.string.lbl_verification_promo1, PhoenixPreference.getFreeMinutesCount(VerificationOnOutgoingCall.this)));
	btnVerifyNowOnOutgoingCall.setSmallText(getString(R.string.lbl_verify_message, PhoenixPreference.getFreeMinutesCount(VerificationOnOutgoingCall.this),
		PhoenixPreference.getFreeSmsCount(VerificationOnOutgoingCall.this)));

	registerReceiver(rewardValuesReceiver, new IntentFilter("com.zaldatia.ui.reward.values.EVENT"));

	Button btnTopUp = (Button) findViewById(R.id.btnTopUpOnOutgoingCall);

	if (PhoenixPreference.isNonRegd(this))
	{
	    btnTopUp.setVisibility(View.GONE);
	}

	// Without extras no rate request runs and phoneNumber and name stay null, so the call-info
	// text keeps its layout value.
	if (getIntent().getExtras() != null)
	{
	    Zaldatia zaldatia = (Zaldatia) getApplicationContext();
	    UserInfo userInfo = PhoenixPreference.getUserInfo(this);
	    TelephonyManager mTelephonyMgr = SystemServices.getTelephonyManager(this);

	    String mcc = mTelephonyMgr.getSubscriberId();
	    if (mcc != null)
	    {
		// The first three digits of a subscriber ID (IMSI) are the mobile country code; with no
		// subscriber ID the request carries "00" instead.
		mcc = mcc.substring(0, 3);
	    }
	    else
	    {
		mcc = "00";
	    }
	    String url = getString(R.string.call_rate_url, getString(R.string.sip_server));
	    phoneNumber = getIntent().getStringExtra(Intent.EXTRA_PHONE_NUMBER);
	    CallRateRequest callRateRequest = new CallRateRequest();
	    callRateRequest.setUrl(url);
	    callRateRequest.setSrcNumber(userInfo.getUsername());
	    callRateRequest.setMcc(mcc);
	    callRateRequest.setMnc(mTelephonyMgr.getNetworkOperator());
	    callRateRequest.setPartnerId(getString(R.string.partner_id));
	    callRateRequest.setDestinationNumber(phoneNumber);
	    callRateRequest.setSipState(zaldatia.isSipRegisterd() ? "1" : "0");
	    GetRateTask getRateTask = new GetRateTask(this, callRateRequest);
	    getRateTask.execute();
	    name = ServiceFactory.getInstance().getContactsContentService().getContactName(this, phoneNumber);
	}
    }

    /**
     * Expects the broadcast extras to hold the counts as strings under free_minutes_key and
     * free_sms_key, filling the same format arguments that onCreate fills from preferences.
     */
    private BroadcastReceiver rewardValuesReceiver = new BroadcastReceiver()
    {
	public void onReceive(Context context, Intent intent)
	{
	    Bundle extras = intent.getExtras();
	    verificationPromo1.setText(getString(R.string.lbl_verification_promo1, extras.getString("free_minutes_key")));
	    btnVerifyNowOnOutgoingCall.setSmallText(getString(R.string.lbl_verify_message, extras.getString("free_minutes_key"),
		    extras.getString("free_sms_key")));
	}
    };

    public void onVerifyNowClicked(View view)
    {
	Intent verificationIntent = new Intent(this, PreVerificationScreen2.class);
	startActivity(verificationIntent);
	finish();
    }

    public void onCallWithOperatorClicked(View view)
    {
	if (getIntent().getExtras() != null)
	{
	    String phoneNumber = getIntent().getStringExtra(Intent.EXTRA_PHONE_NUMBER);
	    // With no extras or no number nothing happens and the screen stays open; otherwise
	    // capture-call is switched off on the application before ACTION_CALL dials the number as a
	    // tel: URI.
	    if (phoneNumber != null)
	    {
		((Zaldatia) getApplicationContext()).setCaptureCall(false);
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	    }
	}
    }

    @Override
    protected void onResume()
    {
	super.onResume();

	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	// Checked on every resume, so the label appears after returning from a failed verification;
	// nothing here hides it again.
	boolean failed = sharedPreferences.getBoolean(EXTRA_VERIFICATION_FAILED, false);

	if (failed)
	{
	    TextView verificationFailedText = (TextView) findViewById(R.id.lbl_verification_failed);
	    verificationFailedText.setVisibility(View.VISIBLE);
	}
    }

    @Override
    protected void onDestroy()
    {
	super.onDestroy();
	unregisterReceiver(rewardValuesReceiver);
    }

    @Override
    public void onPreExecute()
    {
	setProgressBarIndeterminateVisibility(true);
	showDialog(LOADING_RATE);
    }

    public void onTaskResult(CallRateResponse contactInfo, Exception e)
    {
	setProgressBarIndeterminateVisibility(false);
	// removeDialog rather than dismissDialog, so the next showDialog builds a fresh dialog.
	removeDialog(LOADING_RATE);

	String defaultRate = getString(R.string.rate_if_not_availabel, getString(R.string.domain));
	String rate = defaultRate;

	if (contactInfo != null)
	{
	    // A rate of "0", or no response at all, keeps the default text; the exception argument is
	    // not read. For example, base currency USD and rate 0.02 give "USD 0.02/min".
	    if (!contactInfo.getRate().equals("0"))
	    {
		rate = new StringBuilder(String.valueOf(contactInfo.getBaseCurrency())).append(" ").append(contactInfo.getRate()).append("/min").toString();
	    }
	}

	// Falls back to the dialled number when the contact lookup gave null or the placeholder
	// "(Unknown)".
	String username = (name != null && !name.equals("(Unknown)")) ? name : phoneNumber;

	SpannableString spannable = new SpannableString(getString(R.string.lbl_outgoing_call_info, username, rate));
	// Web URLs in the text become clickable, which needs the LinkMovementMethod set on the view
	// below.
	Linkify.addLinks(spannable, Linkify.WEB_URLS);
	outgoingCallInfoView.setText(spannable);
	outgoingCallInfoView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
	ProgressDialog progressDialog = new ProgressDialog(this);
	progressDialog.setMessage("Loading...");
	return progressDialog;
    }

    public void onTopUpClicked(View view)
    {
	Intent intent = new Intent(this, PaymentInfoScreen.class);
	// Unlike the verify and call actions, this one leaves the screen open under the payment
	// screen.
	startActivity(intent);
    }

}
