/*
 * Shows the settings screen and fills its country label from the CurrentLocation singleton's
 * selected country, both on creation and on each resume, when a country is set. The click handlers
 * are named by the layout. They start a contact delta sync through ZaldatiaContactService, open
 * the notification or call settings screens, or log out. Logging out queues SIP unregistration on
 * the SIP manager's executor only when SIP is registered. It then clears login state through
 * CallUtil, opens ZaldatiaMain with a loggedOut flag and finishes this screen.
 */
package com.zaldatia.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldatia.R;
import com.zaldatia.service.ZaldatiaContactService;
import com.zaldatia.sip.VSipManager;
import com.zaldatia.utils.CallUtil;
import com.zaldatia.utils.Resource;
import com.zaldatia.service.SipService.SameThreadException;
import com.zaldatia.utils.SipRunnable;
import com.zaldatia.utils.country.CurrentLocation;

public class MainSettings extends Activity {

    private static final int ENABLE_MOBILE_DATA = 0;
    /**
     * Public so that other screens can use it as the id of the roaming mobile-data dialog, as
     * MessageHistoryScreen does with showDialog and onCreateDialog.
     */
    public static final int DISABLE_MOBILE_DATA = 1;
    private TextView countryName;
    private static final int ROAMING_DATA_ALERT = 2;
    private ProgressDialog mProgressDialog;
    private LinearLayout mainSettingsHeaderLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_settings);
        mainSettingsHeaderLayout = (LinearLayout) findViewById(R.id.mainSettingsHeaderLayout);
        countryName = (TextView) findViewById(R.id.country_name);
        Resource.setComponentBackground(this, mainSettingsHeaderLayout, 2);
        CurrentLocation location = CurrentLocation.getInstance(this);
        // When no country is selected, the label keeps the text the layout gives it.
        if (location.getSelectedCountry() != null)
            countryName.setText(location.getSelectedCountry().getCountryName().toString());
    }

	public void onContactSyncClicked (View v) {
		// Fire-and-forget: the action string tells ZaldatiaContactService which work to do, and
		// nothing comes back to this screen.
		Intent i = new Intent (MainSettings.this,ZaldatiaContactService.class);
		i.setAction ("syncContactsDelta");
		startService (i);
	}
    
    public void onLogOutClicked(View v) {
        if (VSipManager.getInstance().isSipRegistered()) {
            // execute returns at once, so the local logout below goes ahead without waiting for
            // unregistration; doRun runs later on the executor's thread, not the UI thread.
            VSipManager.getInstance().getExecutor().execute(new SipRunnable() {

                @Override
                protected void doRun() throws SameThreadException {
                    VSipManager.getInstance().unRegisterSip();

                }
            });
        }

        CallUtil.logout(v.getContext());
        Intent callLogIntent = new Intent(MainSettings.this, ZaldatiaMain.class);
        // Marks the new ZaldatiaMain screen as reached by logout; finish then drops this settings
        // screen, so Back does not lead back to it.
        callLogIntent.putExtra("loggedOut", true);
        startActivity(callLogIntent);
        finish();
    }

    public void onNotificationsClicked(View v) {
        Intent notificationSettings = new Intent(this, NotificationSettings.class);
        startActivity(notificationSettings);
    }

    public void onCallSettingsClicked(View v) {
        Intent callSettingsIntent = new Intent(this, CallSettings.class);
        startActivity(callSettingsIntent);
    }

    @Override
    protected void onResume() {
        // Repeats the lookup from onCreate, so a country changed while this screen was hidden
        // shows up when it returns.
        CurrentLocation location = CurrentLocation.getInstance(this);
        if (countryName != null && location.getSelectedCountry() != null)
            countryName.setText(location.getSelectedCountry().getCountryName());
        super.onResume();
    }
}
