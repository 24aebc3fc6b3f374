/*
 * Shows the choices for placing an outgoing call: through the carrier, as a SIP call when
 * registered, or through CallProgressScreen when not roaming and an operator is available.
 * onCreate reads the dialled number and roaming flag from the launching intent and starts a
 * GetRateTask with this activity as listener. onPreExecute and onTaskResult show progress and then
 * write the rate into the heading and button captions. A registration-changed broadcast re-runs
 * updateView, which toggles the buttons and binds SipService. serviceConnection stores the bound
 * service in sipService, which the SIP call button needs before it can place a call.
 */
package com.zaldatia.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zaldatia.R;
import com.zaldatia.Zaldatia;
import com.zaldatia.data.beans.CallRateRequest;
import com.zaldatia.data.beans.CallRateResponse;
import com.zaldatia.data.beans.UserInfo;
import com.zaldatia.log.Logger;
import com.zaldatia.service.SipService;
import com.zaldatia.task.GetRateTask;
import com.zaldatia.task.ITaskListener;
import com.zaldatia.utils.CallUtil;
import com.zaldatia.utils.NetworkUtils;
import com.zaldatia.utils.PhoenixPreference;
import com.zaldatia.utils.PhoenixUtil;
import com.zaldatia.widget.ZaldatiaTwoLineButton;

public class OutgoingCallOptions extends Activity implements ITaskListener<CallRateResponse> {

	/**
	 * Key of the boolean extra that marks the user as roaming; both onCreate and
	 * onCallWithZaldatiaPro read it from the launching intent.
	 */
	public static final String ROAMING_KEY = "roaming_key";

	private ZaldatiaTwoLineButton btnCallWithOperator;

	/**
	 * Rate caption built in onTaskResult; it stays null until the rate task reports, and is
	 * forwarded to CallProgressScreen as the "callrate" extra.
	 */
	private String callRate;

	private TextView tvAlwaysUseZaldatiaHeading;

	private TextView tvAlwaysUseZaldatiaDetail;

	private ZaldatiaTwoLineButton btnCallWithZaldatiaOut;

	private ZaldatiaTwoLineButton btnCallWithZaldatiaPro;

	/**
	 * Base call label passed to makeCall; onCallWithZaldatiaOutClicked appends the via_3g text to
	 * a copy when the SIP network is not Wi-Fi.
	 */
	private String callType;

	private Zaldatia zaldatia;

	private ProgressDialog progressDialog;

	/**
	 * Copy of the ROAMING_KEY extra, used by updateView and onTaskResult to decide what the
	 * heading shows.
	 */
	private boolean onRoaming;

	private CheckBox alwaysUseZaldatiaCheckBox;

	private TextView callHeadingTextView;
	/**
	 * Filled by serviceConnection once the bind completes and cleared on disconnect; while null,
	 * the SIP call button only logs.
	 */
	SipService sipService;

	/**
	 * Re-runs updateView on each registration-changed broadcast so the visible buttons follow the
	 * current SIP state.
	 */
	private BroadcastReceiver sipRegistrationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateView();
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be requested before setContentView; it enables the title-bar spinner that
		// onPreExecute and onTaskResult toggle.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.outgoing_call_options);

		callType = getString(R.string.zaldatia_out_call, getString(R.string.app_name));

		alwaysUseZaldatiaCheckBox = (CheckBox) findViewById(R.id.alwaysUseZaldatiaCheckBox);
		btnCallWithOperator = (ZaldatiaTwoLineButton) findViewById(R.id.btnCallWithOperator);

		// The launching intent must carry extras, since both the roaming flag and the destination
		// number are read from them.
		Bundle extras = getIntent().getExtras();
		onRoaming = extras.getBoolean(ROAMING_KEY);

		zaldatia = (Zaldatia) getApplicationContext();
		UserInfo userInfo = PhoenixPreference.getUserInfo(this);

		String defaultMcc = CallUtil.getDefaultOperatorMcc(this);
		String url = getString(R.string.call_rate_url, getString(R.string.domain));

		btnCallWithZaldatiaOut = (ZaldatiaTwoLineButton) findViewById(R.id.callWithZaldatiaOut);
		btnCallWithZaldatiaOut.setMainText(getString(R.string.lbl_zaldatia_wifi_call, getString(R.string.app_name)));

		// Registered here and unregistered in onDestroy, so each call of onCreate is matched by
		// exactly one unregister.
		registerReceiver(sipRegistrationReceiver, new IntentFilter(
				"com.zaldatia.service.REGISTRATION_CHANGED"));

		CallRateRequest callRateRequest = new CallRateRequest();
		callRateRequest.setUrl(url);
		callRateRequest.setSrcNumber(userInfo.getUsername());
		callRateRequest.setMcc(defaultMcc);
		callRateRequest.setMnc(CallUtil.getNetworkOperator());
		callRateRequest.setPartnerId(getString(R.string.partner_id));
		callRateRequest.setDestinationNumber(extras.getString(Intent.EXTRA_PHONE_NUMBER));
		callRateRequest.setUserAgent(PhoenixUtil.getUserAgent(this));
		// Sends "1" when SIP is registered at request time, "0" otherwise.
		callRateRequest.setSipState(zaldatia.isSipRegisterd() ? "1" : "0");

		// This activity is the task's listener, so onPreExecute shows the progress dialog and
		// onTaskResult later fills in the rate.
		new GetRateTask(this, callRateRequest).execute();

		callHeadingTextView = (TextView) findViewById(R.id.outgoingCallMainHeading);

		tvAlwaysUseZaldatiaHeading = (TextView) findViewById(R.id.tvAlwaysUseZaldatiaHeading);
		tvAlwaysUseZaldatiaHeading.setText(getString(R.string.always_use_zaldatia, getString(R.string.app_name)));

		tvAlwaysUseZaldatiaDetail = (TextView) findViewById(R.id.tvAlwaysUseZaldatiaDetail);
		tvAlwaysUseZaldatiaDetail.setText(getString(R.string.preference_zaldatia_on, getString(R.string.app_name)));

		btnCallWithZaldatiaPro = (ZaldatiaTwoLineButton) findViewById(R.id.callWithZaldatiaPro);
		btnCallWithZaldatiaPro.setMainText(getString(R.string.lbl_call_title, getString(R.string.app_name)));

		btnCallWithOperator.setMainText(getString(R.string.lbl_call_with_operator_main_line,
				getString(R.string.app_name)));

		// Runs only after every view above is found, because it touches both call buttons and the
		// heading.
		updateView();

		// The saved state is applied before the listener is attached, so restoring it does not
		// write the preference back.
		alwaysUseZaldatiaCheckBox.setChecked(PhoenixPreference.isZaldatiaServiceOn(this));

		alwaysUseZaldatiaCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						PhoenixPreference.setZaldatiaServiceState(OutgoingCallOptions.this, isChecked);
					}
				});
	}

	/**
	 * Picks one of three layouts. If SIP is registered, it shows the out button, hides the pro
	 * button and binds SipService. If not registered, not roaming and an operator is available, it
	 * shows the pro button. Otherwise it hides both, and the heading gets the roaming message.
	 */
	private void updateView() {
		if (zaldatia.isSipRegisterd()) {
			btnCallWithZaldatiaOut.setVisibility(View.VISIBLE);
			btnCallWithZaldatiaPro.setVisibility(View.GONE);
			// The bind is issued on each registered update; the connection callback is what fills
			// sipService.
			bindService(new Intent(this,SipService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			btnCallWithZaldatiaOut.setVisibility(View.GONE);
			if (!onRoaming && NetworkUtils.isOperatorAvailable()) {
				btnCallWithZaldatiaPro.setVisibility(View.VISIBLE);
			} else {
				callHeadingTextView.setText(getString(R.string.outgoing_call_roaming_abroad_message));
				btnCallWithZaldatiaPro.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Reads the roaming flag afresh from the intent. When not roaming, it opens CallProgressScreen
	 * with the number and current rate text and closes this screen; when roaming, it shows the
	 * alert instead. With no extras, nothing happens.
	 */
	public void onCallWithZaldatiaPro(View view) {
		if (getIntent().getExtras() != null) {
			if (!getIntent().getExtras().getBoolean(ROAMING_KEY)) {
				Intent intelphonecallprogressScreen = new Intent(this, CallProgressScreen.class);
				intelphonecallprogressScreen.putExtra(Intent.EXTRA_PHONE_NUMBER, getIntent()
						.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
				intelphonecallprogressScreen.putExtra("callrate", callRate);
				startActivity(intelphonecallprogressScreen);
				finish();
			}else {
				showRoamingAlertMessage();
			}
		}
	}

	/**
	 * Clears the capture flag on the application object before starting a tel: ACTION_CALL. A null
	 * number leaves this screen open and does nothing.
	 */
	public void onCallWithOperatorClicked(View view) {
		if (getIntent().getExtras() != null) {
			String phoneNumber = getIntent().getStringExtra(Intent.EXTRA_PHONE_NUMBER);
			if (phoneNumber != null) {
				((Zaldatia) getApplicationContext()).setCaptureCall(false);
				Intent intent = new Intent(Intent.ACTION_CALL, Uri
						.parse("tel:" + phoneNumber));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
			}
		}
	}

	/**
	 * The OK handler is empty, so the button only dismisses the dialog.
	 */
	public void showRoamingAlertMessage() {
		new AlertDialog.Builder(this).setTitle(getString(R.string.roaming_abroad_title))
				.setMessage(getString(R.string.roaming_abroad_message_pro, getString(R.string.app_name)))
				.setNeutralButton(getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
	}

	/**
	 * First task callback; onTaskResult hides both the title spinner and this dialog.
	 */
	public void onPreExecute() {
		setProgressBarIndeterminateVisibility(true);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.str_loading));
		progressDialog.show();
	}

	/**
	 * Falls back to the rate_if_not_availabel text when there is no response or the rate is "0".
	 */
	public void onTaskResult(CallRateResponse callRateResponse, Exception exception) {

		setProgressBarIndeterminateVisibility(false);

		String rateText = getString(R.string.rate_if_not_availabel, getString(R.string.domain));

		progressDialog.dismiss();
		// The rate is compared as a string, so only an exact "0" selects the fallback. For
		// example, currency "USD" and rate "0.02" yield rate_per_min formatted with "USD 0.02".
		if (callRateResponse != null && !callRateResponse.getRate().equals("0")) {
			rateText = getString(R.string.rate_per_min, callRateResponse.getBaseCurrency() + " "
					+ callRateResponse.getRate());
		}

		callRate = rateText;

		btnCallWithZaldatiaPro.setSmallText(getString(R.string.lbl_call_rate, callRate, getString(R.string.lbl_call_pro)));

		// When roaming, the heading keeps whatever updateView set. Otherwise it shows the rate on
		// a new line, with web URLs linkified and made clickable through LinkMovementMethod.
		if (!onRoaming) {
			String outgoingCallHeading = getString(R.string.outgoing_call_main_heading, "\n"
					+ callRate);
			SpannableString outgroingCallHeadinggString = new SpannableString(outgoingCallHeading);
			Linkify.addLinks(outgroingCallHeadinggString, Linkify.WEB_URLS);
			callHeadingTextView.setText(outgroingCallHeadinggString);
			callHeadingTextView.setMovementMethod(LinkMovementMethod.getInstance());
		}
		
		btnCallWithZaldatiaOut.setSmallText(getString(R.string.lbl_call_rate, getString(R.string.lbl_call_out), " "
				+ callRate));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinds only once a connection was established, which is when sipService has been set.
		if(serviceConnection !=null && sipService!=null) {
			unbindService(serviceConnection);
		}
		unregisterReceiver(sipRegistrationReceiver);
		// Dismissed here so a dialog still open from a running task does not outlive the activity.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Needs the bound SipService. It places the call with the "GSM" argument and the label built
	 * from callType. A RemoteException from the service is logged and the screen stays open.
	 */
	public void onCallWithZaldatiaOutClicked(View view) {
		if(sipService != null) {
			try {
				String type = callType;
				if(zaldatia.getActiveNetworkForSip().getType() != ConnectivityManager.TYPE_WIFI) {
					type += getString(R.string.via_3g);
				}
				String phoneNumber = getIntent().getStringExtra(Intent.EXTRA_PHONE_NUMBER);
				sipService.makeCall(phoneNumber, "GSM", type);
			} catch(RemoteException e) {
				Logger.d(e.getMessage(), e);
			}
		} else {
			Logger.d("No bound service");
		}
	}

	/**
	 * Casts the binder to SipService.SipBinder, so it expects the local in-process binder that
	 * SipService returns.
	 */
	ServiceConnection serviceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName name, IBinder service) {
			sipService = ((SipService.SipBinder)service).getService();
		}

		public void onServiceDisconnected(ComponentName name) {
			sipService = null;
		}
	};

	/**
	 * Opens CallSettings without finishing, so Back returns here.
	 */
	public void onGotoCallSettingsClicked(View view) {

		Intent intent = new Intent(this, CallSettings.class);
		startActivity(intent);
	}
}
