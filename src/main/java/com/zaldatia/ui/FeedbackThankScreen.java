/*
 * Shows a thank-you screen that, as soon as it is created, packs device details and the feedback
 * values passed in the launching intent into a CallFeedbackRequest and hands it to a
 * CallFeedbackTask. The screen then closes itself three seconds later through a delayed Handler
 * post, whether or not the task has finished. While it is open, a support link opens a web page
 * built from the domain string, and onSupportClicked dials the selected support number with the
 * country calling code held by CurrentLocation.
 */
package com.zaldatia.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldatia.Zaldatia;
import com.zaldatia.data.beans.CallFeedbackRequest;
import com.zaldatia.task.CallFeedbackTask;
import com.zaldatia.utils.CallUtil;
import com.zaldatia.utils.PhoenixPreference;
import com.zaldatia.utils.PhoenixUtil;
import com.zaldatia.utils.country.CurrentLocation;

import resource.whitelabel.vender.AppVenderResource;

/**
 * This screen will shows thanks message to user
 * 
 */
public class FeedbackThankScreen extends Activity {

	/**
	 * Action to start feedback screen
	 */
	public static final String  	ACTION_CALL_FEEDBACK_THANK = "com.zaldatia.action.call.FEEDBACK_THANK";

	private LinearLayout feedbackThanksHeader;
	private TextView contactSupportLink;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppVenderResource.layout.feedback_thank);

		feedbackThanksHeader= (LinearLayout) findViewById(AppVenderResource.id.feedbackThanksHeader);
		contactSupportLink = (TextView) findViewById(AppVenderResource.id.contact_support_link);
		// Lets the link text react to taps; the click listener set below opens the support page.
		contactSupportLink.setMovementMethod(LinkMovementMethod.getInstance());
		
		
		// Create new service Task and submit feedback
		Bundle bundle = getIntent().getExtras();
		// getExtras() returns null when the intent carries no extras, so the getString calls below
		// rely on the launching intent supplying a Bundle; each value is copied only when present,
		// and otherwise that request field is left unset.
		CallFeedbackRequest callFeedbackRequest = new CallFeedbackRequest(); 
		callFeedbackRequest.setImei(CallUtil.getDeviceId());
		callFeedbackRequest.setOsv(Build.VERSION.SDK);
		callFeedbackRequest.setApv(PhoenixUtil.getAppVersion(this));
		// The resource string is a format whose argument is the domain string, so one domain value
		// decides the host of the feedback URL.
		callFeedbackRequest.setFeedbackUrl(getString(AppVenderResource.string.call_quality_feedback_url, getString(AppVenderResource.string.domain)));
		callFeedbackRequest.setUName(PhoenixPreference.getUserName(this));
		callFeedbackRequest.setUseragent(PhoenixUtil.getUserAgent(this));
		
		// Set of ID's
		if(bundle.getString("main_feedback_id")!=null){
			callFeedbackRequest.setOf(bundle.getString("main_feedback_id"));
		}
		// Checked Options
		if(bundle.getString("checked_options")!=null){
			callFeedbackRequest.setCp(bundle.getString("checked_options"));
		}
		// Unchecked Options
		if(bundle.getString("unchecked_options")!=null){
			callFeedbackRequest.setUp(bundle.getString("unchecked_options"));
		}
		// Start Call Signal Strength
		if(bundle.getString("start_call_signal_strength")!=null){
			callFeedbackRequest.setScss(bundle.getString("start_call_signal_strength"));
		}
		// End Call Signal Strength
		if(bundle.getString("end_call_signal_strength")!=null){
			callFeedbackRequest.setEcss(bundle.getString("end_call_signal_strength"));
		}
		// Call ID
		if(bundle.getString("call_id")!=null){
			callFeedbackRequest.setCallId(bundle.getString("call_id"));
		}
		// Execute Service
		new CallFeedbackTask(FeedbackThankScreen.this, callFeedbackRequest, true).execute();
		
		
		contactSupportLink.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Built the same way as the feedback URL: the contact_support format is filled
				// with the domain string, then opened by whichever app handles ACTION_VIEW for it.
				Uri marketUri = Uri.parse(getString(AppVenderResource.string.contact_support,getString(AppVenderResource.string.domain)));
				Intent goToWebsite= new Intent(Intent.ACTION_VIEW, marketUri);
				startActivity(goToWebsite);
				
			}
		});
		
		// Runs last so the three-second countdown starts once the screen is set up; the feedback
		// task is not waited on.
		finishScreen();
	}


	private void finishScreen() {
		Handler handler = new Handler();
		Runnable runInUIThread = new Runnable() {
			public void run() {
				FeedbackThankScreen.this.finish();
			}
		};
		// The Handler is created on the UI thread during onCreate, so finish() runs on that thread
		// after 3000 ms.
		handler.postDelayed(runInUIThread, 3000);
	}
	
	/**
	 * Calls the zaldatia support to facilitate unknown problems to the user
	 * 
	 * @param view
	 */
	public void onSupportClicked(View view) {
		CurrentLocation mCurrentLocation = CurrentLocation.getInstance(FeedbackThankScreen.this);
		if(mCurrentLocation != null) {
			String supportcc = mCurrentLocation.getSelectedSN();
			// A null, empty or "0" support number skips dialling entirely.
			if (supportcc != null && supportcc.length() > 0 && !"0".equals(supportcc)) {
				// if user calls from here we are not going to store call details
				((Zaldatia)getApplicationContext()).setCaptureCall(false);
				Intent zaldatiaSupport = new Intent(Intent.ACTION_CALL, 
						Uri.parse("tel:+" + mCurrentLocation.getSelectedCountry().getCountryCC() + supportcc));
				// Starts the call activity in a new task, separate from this short-lived screen.
				zaldatiaSupport.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(zaldatiaSupport);
			}
		}
	}

}
