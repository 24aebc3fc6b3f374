/*
 * Entry screen that first starts the contacts observer service, then either sends a logged-in user
 * straight to the main screen or shows a heading and start button whose text is filled in with the
 * app name. The start button leads to login or signup, the tour button leads to the tour, and each
 * route finishes this activity. A page view and each button click are sent to analytics.
 */
package com.zaldatia.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zaldatia.R;
import com.zaldatia.service.ContactsObserverService;
import com.zaldatia.utils.AnalyticsUtils;

import resource.whitelabel.vender.AppVenderResource;

public class Splash extends Activity{
	public static final String THIS_FILE = "Splash";
	public static final int DIALOG_CONNECTING = 1;
	private Button btnStartZaldatia;
	private TextView splashMainText;
	private AnalyticsUtils analyticsUtils;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both flags default to false, so a fresh install is treated as logged out and unverified.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);		
		// register for content change
		registerForContactsChange();
		// finish() inside gotoMain only schedules the close, so the layout, labels and page view
		// below still run for a logged-in user.
		if(settings.getBoolean("isLoggedIn", false)){
			gotoMain();
		}
		setContentView(AppVenderResource.layout.splash);
		btnStartZaldatia = (Button) findViewById(AppVenderResource.id.btnStartZaldatia);
		btnStartZaldatia.setText(getString(AppVenderResource.string.lbl_start_zaldatia, getString(AppVenderResource.string.app_name)));
		
		splashMainText = (TextView) findViewById(AppVenderResource.id.splashMainText);
		splashMainText.setText(getString(AppVenderResource.string.splash_heading_text, getString(AppVenderResource.string.app_name)));
		
		analyticsUtils = AnalyticsUtils.getInstance(this);
		analyticsUtils.trackPageView("/Splash");
	}

	private void registerForContactsChange() {
		startService(new Intent(getApplicationContext(), ContactsObserverService.class));
	}
	
	public void onStartZaldatiaClicked(View v){
		gotoLoginSignup();
		// The click event is tracked after navigation has started, with a fixed value of 0.
		analyticsUtils.trackEvent(THIS_FILE, "click", "start_zaldatia", 0);
	}
	
	public void onStartTourClicked(View view) {
		Intent i = new Intent(this, TourScreen.class);
		startActivity(i);
		finish();
		analyticsUtils.trackEvent(THIS_FILE, "click", "start_tour", 0);
	}
	
	private void gotoLoginSignup() {
		Intent i = new Intent(this,  SignupLoginScreen.class);
		startActivity(i);
		finish();
	}
	
	private void gotoMain() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		Intent mainIntent = new Intent(this,ZaldatiaMain.class);
		
		// A missing or false isVerified flag asks the main screen to show dialog 2.
		if(!settings.getBoolean("isVerified", false)){
			mainIntent.putExtra("dialogToShow", 2);
		}
		startActivity(mainIntent);
		finish();
	}
	
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog pd;
        switch(id) {
        case DIALOG_CONNECTING:
            // ProgressDialog.show already displays the dialog, and that instance is the one
            // returned.
            pd = ProgressDialog.show(this, getString(AppVenderResource.string.connecting), getString(AppVenderResource.string.checking_verification_status));
            dialog = pd;
            break;
        default:
            // Returning null for any other id means no dialog is created.
            dialog = null;
            break;
        }
        return dialog;
    }
    

}
