/*
 * On receipt, takes the app offline: it logs out of IM if logged in, unregisters from C2DM if
 * registered, marks the app service as off in preferences, and then starts the notifications
 * service.
 */
package com.zaldatia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zaldatia.c2dm.C2DMessaging;
import com.zaldatia.im.PresenceIMHandler;
import com.zaldatia.notifications.ZaldatiaNotificationsService;
import com.zaldatia.utils.PhoenixPreference;

public class PheonixInstalledBroadcast extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (PresenceIMHandler.getInstance().isImLoggedIn()) {
            PresenceIMHandler.getInstance().logOutIm();
        }
        if(C2DMessaging.isC2dmRegistered(context)){
            C2DMessaging.unregister(context);
        }
        // Recorded before the notifications service starts, so the service reads the service state
        // as off.
        PhoenixPreference.setZaldatiaServiceState(context, false);
        Intent startNotifnService = new Intent(context, ZaldatiaNotificationsService.class);
        context.startService(startNotifnService);
    }
}
