/*
 * Keeps one ongoing status-bar notification, under id NOTIFICATION_STATUS, in step with login
 * state, the service switch, SIP registration and network state. Each intent is handled on the
 * IntentService worker thread, and the handler ignores the intent's contents and works out the
 * whole state again. Default icon, title and message are set first. A decision tree then overrides
 * them: airplane mode first, then SIP registered over WIFI or mobile data, then the unregistered
 * cases (no operator, push registration with a data plan, or offline). If the user is logged out,
 * has turned the icon off, or has switched the service off, the notification is cancelled instead.
 */
package com.zaldatia.notifications;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.NetworkInfo;

import com.zaldatia.R;
import com.zaldatia.Zaldatia;
import com.zaldatia.c2dm.C2DMessaging;
import com.zaldatia.sip.VSipManager;
import com.zaldatia.ui.Splash;
import com.zaldatia.utils.NetworkUtils;
import com.zaldatia.utils.PhoenixPreference;
import com.zaldatia.utils.SystemServicesUtil;

import resource.whitelabel.vender.AppVenderResource;

public class ZaldatiaNotificationsService extends IntentService {
  /**
   * Set again at the start of every intent, before either notify or cancel uses it.
   */
  NotificationManager notificationManager;

  public ZaldatiaNotificationsService() {
    super("Zaldatia Notifications Service");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    notificationManager = SystemServicesUtil.getInstance()
        .getNotificationManager();
    // Both checks must pass; otherwise the else branch at the end cancels any status notification
    // still showing.
    if (PhoenixPreference.isLoggedIn(this) && PhoenixPreference.shouldShowStatusBarIcon(this)) {
      boolean registered = VSipManager.getInstance().isSipRegistered();
      boolean isZaldatiaOn = PhoenixPreference.isZaldatiaServiceOn(this);
      // These defaults survive when no branch replaces them. For example, when local calls are
      // allowed, there is no data plan, and neither WIFI nor mobile-data calling is chosen, the
      // icon stays no_sim_zaldatia_off.
      int notificationIcon = AppVenderResource.drawable.no_sim_zaldatia_off;
      CharSequence notificationTitle = getString(R.string.notif_zaldatia_on_offline,
          getString(R.string.app_name));
      CharSequence notificationMessage = getString(R.string.internation_calls_intercepted,
          getString(R.string.app_name));
      // Localised on/off text, compared with the on string when choosing the WIFI icon below.
      String zaldatiaStatus = isZaldatiaOn ? getString(R.string.on)
          : getString(R.string.off);

      // Service switched off: the notification is removed and nothing is posted.
      if (!isZaldatiaOn) {
        notificationManager.cancel(NotificationIds.NOTIFICATION_STATUS);
      } else {
        // Airplane mode is tested before registration, so a registered client in airplane mode
        // still gets the WIFI-online text from this branch.
        if (NetworkUtils.isAirplaneModeOn(this)) {
          if (registered) {
            notificationIcon = AppVenderResource.drawable.notf_vopon_wifion;
            notificationTitle = getString(R.string.notif_zaldatia_on_online,
                getString(R.string.app_name),
                getString(R.string.lbl_wifi));
            notificationMessage = getString(R.string.notif_call_in_progress);
          } else {
            // Push registration counts here only while WIFI is connected, since airplane mode
            // leaves no mobile data.
            boolean registerdforC2dm=NetworkUtils.isWifiConnected()&&C2DMessaging.isC2dmRegistered(this);
            if (registerdforC2dm) {
              notificationIcon = AppVenderResource.drawable.flight_mode;
              notificationTitle = getString(R.string.notif_fligh_mode_zaldatia_online,
                  getString(R.string.app_name));
              notificationMessage = getString(R.string.internation_calls_intercepted);
            } else {
              notificationIcon = AppVenderResource.drawable.flight_mode_off;
              notificationTitle = getString(R.string.notif_fligh_mode_zaldatia_offline,
                  getString(R.string.app_name));
              notificationMessage = getString(R.string.notif_wifi_off_message,
                  getString(R.string.lbl_wifi));
            }
          }
        } else if (registered) {
          // 1 equals ConnectivityManager.TYPE_WIFI. The helper also returns 1 when there is no
          // network info, so a missing network shows the WIFI text.
          int type = getActiveNetworkInfo();

          if (type == 1) {
            // icon when zaldatia is active over WIFI Network
            if (zaldatiaStatus.equals(getString(R.string.on))) {
              notificationIcon = AppVenderResource.drawable.notf_vopon_wifion;
            }
              notificationTitle = getString(R.string.notif_zaldatia_on_online,
                  getString(R.string.app_name),
                  getString(R.string.lbl_wifi));
            notificationMessage = getString(R.string.notif_call_in_progress);

          } else {// Icon when Zaldatia is Active over Mobile Data
            notificationIcon = AppVenderResource.drawable.vopiumactive_mobiledata;
            notificationTitle = getString(R.string.notif_zaldatia_on_online,
                getString(R.string.app_name),
                getString(R.string.mobile_data));
            notificationMessage = getString(R.string.notif_call_in_progress);
          }
        } else {

          // Read once for the WIFI versus mobile-data icon below; it may be null.
          NetworkInfo activeNetwork = NetworkUtils.getActiveNetworkInfo();

          // With no operator, the standby text is set first, then downgraded to the offline,
          // not-intercepted text if push registration or the data plan is missing.
          if (!NetworkUtils.isOperatorAvailable()) {// No
            // SIM
            notificationIcon = AppVenderResource.drawable.no_sim_zaldatia_on;
            notificationTitle = getString(R.string.app_standby_no_sim,
                getString(R.string.app_name));
            notificationMessage = getString(R.string.internation_calls_intercepted,
                getString(R.string.app_name));

            if (!C2DMessaging.isC2dmRegistered(this)
                || !NetworkUtils.isDataPlanAvailable()) {

              notificationIcon = AppVenderResource.drawable.presence_offline;
              notificationTitle = getString(R.string.notif_no_sim_zaldatia_online,
                  getString(R.string.app_name));
              notificationMessage = getString(R.string.internation_calls_not_intercepted);
            }

          } else if (C2DMessaging.isC2dmRegistered(this)
              && NetworkUtils.isDataPlanAvailable()) {// Ready to Make
            // International Calls
            notificationTitle = getString(R.string.app_standby,
                getString(R.string.app_name));
            notificationMessage = getString(R.string.notif_ready_to_make_call);

            // Here a null network falls to the mobile-data icon, unlike the SIP helper, which
            // treats null as WIFI.
            if (activeNetwork != null
                && activeNetwork.getType() == 1) {

              notificationIcon = AppVenderResource.drawable.no_sim_zaldatia_on;

            } else {

              notificationIcon = AppVenderResource.drawable.standby_mobiledata;
            }

          } else {

            // Not connected to network icon with zaldatia Service On

            notificationTitle = getString(R.string.notif_zaldatia_on_offline,
                getString(R.string.app_name));


            // Offline: the title is fixed, and the icon and message depend on whether local calls
            // are allowed.
            if (PhoenixPreference.isLocalCallAllowed(this)) {

              if (NetworkUtils.isDataPlanAvailable()) {
                // Same icon as the default, so a data plan without push registration looks like
                // the initial offline state.
                notificationIcon = AppVenderResource.drawable.no_sim_zaldatia_off;
              } else if (PhoenixPreference.getWifiCalling(this)
                  || PhoenixPreference.getMobileDataCalling(this)) {


                // No
                // Network
                // available and user selected
                // mobile
                // data or wifi for making local
                // calls.only one select one
                // option thats why check for
                // wifi or mobile.
                notificationIcon = AppVenderResource.drawable.zaldatia_local_standby;

              }

              // Local Calls Allowed
              notificationMessage = getString(R.string.internation_calls_intercepted);
            } else {
              // Local calls are not allowed, so the message says international calls are not
              // intercepted.
              notificationIcon = AppVenderResource.drawable.presence_offline;
              notificationMessage = getString(R.string.internation_calls_not_intercepted);
            }

          }
        }

        Notification notification = new Notification(notificationIcon,
            notificationTitle, System.currentTimeMillis());

        // Ongoing flag keeps the notification from being removed by the user's clear-all action.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        // The request code is the current time cast to int. FLAG_CANCEL_CURRENT drops any earlier
        // matching PendingIntent, so a tap always opens Splash with this intent.
        PendingIntent pending = PendingIntent.getActivity(this,
            (int) System.currentTimeMillis(),
            new Intent(this, Splash.class), PendingIntent.FLAG_CANCEL_CURRENT);
        notification.setLatestEventInfo(this, notificationTitle,
            notificationMessage, pending);
        // Posting under the same id replaces the previous status notification rather than adding a
        // second one.
        notificationManager.notify(NotificationIds.NOTIFICATION_STATUS,
            notification);
      }
    } else {
      notificationManager.cancel(NotificationIds.NOTIFICATION_STATUS);
    }
  }

  /**
   * Returns the type of the network the application reports for SIP, or 1 (WIFI) when that is
   * null.
   */
  private int getActiveNetworkInfo() {

    NetworkInfo networkinfo = ((Zaldatia) getApplication())
        .getActiveNetworkForSip();

    return networkinfo == null ? 1
        : networkinfo.getType();
  }

  /**
   * Reads the SIP registration flag kept by the application object.
   */
  private boolean isSipRegistered() {

    return ((Zaldatia) getApplication()).isSipRegisterd();
  }

}
