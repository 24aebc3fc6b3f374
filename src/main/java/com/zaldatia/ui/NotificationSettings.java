/*
 * Preference screen that loads the notification preferences, styles its header and sets up the
 * status bar icon checkbox. Checking the box starts ZaldatiaNotificationsService, and unchecking
 * it cancels all notifications through SystemServicesUtil.
 */
package com.zaldatia.ui;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.LinearLayout;

import com.zaldatia.notifications.ZaldatiaNotificationsService;
import com.zaldatia.utils.Resource;
import com.zaldatia.utils.SystemServicesUtil;

import resource.whitelabel.vender.AppVenderResource;

/**
 * Activity for notification settings
 */
public class NotificationSettings extends PreferenceActivity {

    private CheckBoxPreference statusBarIconPref;
    private LinearLayout notificationSettingsHeaderLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppVenderResource.layout.notification_settings);
        addPreferencesFromResource(AppVenderResource.xml.notification_preference);
        notificationSettingsHeaderLayout = (LinearLayout) findViewById(AppVenderResource.id.notificationSettingsHeaderLayout);
        Resource.setComponentBackground(this, notificationSettingsHeaderLayout, 2);
        // The preference is looked up by the key in showstatusbar_key_pref, so the preference XML
        // must declare a CheckBoxPreference with that key.
        statusBarIconPref = (CheckBoxPreference) findPreference(getString(AppVenderResource.string.showstatusbar_key_pref));
        String appName = getString(AppVenderResource.string.app_name);
        // The app name is passed as a format argument into the summary text.
        statusBarIconPref.setSummaryOn(getString(AppVenderResource.string.preference_show_statusbar_on, appName));
        statusBarIconPref.setSummaryOff(getString(AppVenderResource.string.preference_show_statusbar_on, appName));
        statusBarIconPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The new value arrives as an Object and is cast to Boolean, which is the value
                // type of a checkbox preference.
                if (((Boolean) newValue)) {
                    startService(new Intent(NotificationSettings.this, ZaldatiaNotificationsService.class));
                } else {
                    SystemServicesUtil.getInstance().cancelAllNotifications();
                }
                // Returning true lets the preference store the new value; returning false would
                // keep the old one.
                return true;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
