/*
 * Reacts to connectivity, data-state, boot and airplane-mode broadcasts by bringing the app's
 * online parts in line with the network. Every broadcast first starts the notifications service. A
 * data or connectivity change logs into IM when the user is logged in, registered, has the service
 * on, hasn't quit and has a connection valid for incoming calls, and logs out of IM when that
 * connection isn't valid. Finally it dispatches analytics and may start a contact sync when a data
 * plan is available, or broadcasts a connectivity-off status when none is.
 */
package com.zaldatia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zaldatia.Zaldatia;
import com.zaldatia.log.Logger;
import com.zaldatia.notifications.ZaldatiaNotificationsService;
import com.zaldatia.service.SipNotifications;
import com.zaldatia.template.IStartModule;
import com.zaldatia.template.IVMUtils;
import com.zaldatia.template.StartModuleImpl;
import com.zaldatia.template.VMUtilsImp;
import com.zaldatia.ui.ZaldatiaMain;
import com.zaldatia.utils.AnalyticsUtils;
import com.zaldatia.utils.NetworkUtils;
import com.zaldatia.utils.PhoenixPreference;

public class NetworkStateReceiver extends BroadcastReceiver {
    /**
     * Action broadcast at the end of onReceive whenever no data plan is available.
     */
    public static final String ACTION_CONNECTIVITY_OFF_STATUS = "com.zaldatia.ui.action.CONNECTIVITY_OFF_STATUS";
    /** The signature permission a sender of ACTION_CONNECTIVITY_OFF_STATUS must hold. */
    public static final String PERMISSION_CONNECTIVITY_STATUS = "com.zaldatia.permission.CONNECTIVITY_STATUS";

    /**
     * Literal action string for mobile data state changes, matched alongside the
     * connectivity-change and boot actions below.
     */
    private static final String ACTION_DATA_STATE_CHANGED = "android.intent.action.ANY_DATA_STATE";

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.i("Wifi connectivity:" + NetworkUtils.getWifiSignalLevel(context));
        Logger.i("High speed mobile network connectivity:"
                + NetworkUtils.isHighSpeedMobileNetworkAvailable());
        Logger.i("Edge connectivity:" + NetworkUtils.isEdgeConnected());
        PhoenixPreference prefWrapper = new PhoenixPreference(context
                .getApplicationContext());
        String action = intent.getAction();

        // Started for every received action, before any action-specific handling.
        Intent startNotifnService = new Intent(context, ZaldatiaNotificationsService.class);
        context.startService(startNotifnService);
        if (action.equals(ACTION_DATA_STATE_CHANGED)
                || action.equals("android.net.conn.CONNECTIVITY_CHANGE")
                || action.equals("android.intent.action.BOOT_COMPLETED")) {
            Logger.d(">>> Data device change detected" + action);
            IStartModule startModule = new StartModuleImpl();
            IVMUtils vmUtils = new VMUtilsImp();
            Zaldatia phoenix = (Zaldatia) context.getApplicationContext();
            // All five conditions must hold before IM login is attempted; failing any one of them
            // skips login.
            if (PhoenixPreference.isLoggedIn(context)
                    && PhoenixPreference.isZaldatiaServiceOn(context)
                    && !PhoenixPreference.isNonRegd(context)
                    && prefWrapper.isValidConnectionForIncoming()
                    && !prefWrapper.hasBeenQuit()) {
                Logger.d("Try to start service if not already started");

                startModule.startLoginIM(context);
                // Loads text only once per application instance, as tracked by the application
                // object.
                if (!phoenix.isTextLoaded()) {
                    startModule.startLodingText(context);
                }
                vmUtils.sendCallFeedback(context);

            } else if (!prefWrapper.isValidConnectionForIncoming()) {
                // Runs only when the login conditions failed because the connection isn't valid
                // for incoming; failures for the other reasons leave IM as it is.
                startModule.startLogoutIM();
            }
            Logger.d("<<< Data device change detected");
        }

        // Re-posts the SIP registration notification using the application's current registration
        // flag.
        if (action.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
            SipNotifications sipNotifications = new SipNotifications(context);
            sipNotifications.notifyAccountRegistration(((Zaldatia) (context
                    .getApplicationContext())).isSipRegisterd());
        }
        // Runs for every action, including airplane-mode changes, not just the data-change ones
        // above.
        if (NetworkUtils.isDataPlanAvailable()) {
            AnalyticsUtils.getInstance(context.getApplicationContext())
                    .dispatchAnalyticsData();
            // A sync starts only when contacts have been added and no sync is already running, so
            // repeated connectivity broadcasts don't stack syncs.
            if (PhoenixPreference.isContactAdded(context) && !PhoenixPreference.isContactSyning(context)) {
                ZaldatiaMain.startSync(context);
            }
        } else {
        	
        	// broadcast that connectivity is off
            Intent statusIntent = new Intent(ACTION_CONNECTIVITY_OFF_STATUS);
            context.sendBroadcast(statusIntent);
        }
    }

}
