/*
 * Turns an incoming-message broadcast into a status-bar notification. It stores the message
 * through the message service, reads the unread count and resolves the sender's contact name, then
 * builds one notification whose text depends on that count. The broadcast is then aborted so later
 * receivers don't get it, and tapping the notification opens the main screen.
 */
package com.zaldatia.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zaldatia.log.Logger;
import com.zaldatia.service.ServiceFactory;
import com.zaldatia.ui.ZaldatiaMain;
import com.zaldatia.utils.SystemServicesUtil;

import resource.whitelabel.vender.AppVenderResource;

/**
 * Handles displaying message notifications.
 * 
 * 
 */
public class MessageNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d("New Message notification");
        // Expects the intent to carry extras; both values are read under the keys declared at the
        // bottom of the class.
        final String messageText = intent.getExtras().getString(EXTRA_MESSAGE_TEXT);
        final String messageSender = intent.getExtras().getString(EXTRA_SENDER);

        // The message is saved before the unread count is read, so the count on the next step
        // already includes this message.
        ServiceFactory.getInstance().getMessageService()
                .saveMessage(context, messageText, messageSender, false, true);
        int icon = AppVenderResource.drawable.notf_incoming_message;
        long when = System.currentTimeMillis();
        int nbOfMessage = ServiceFactory.getInstance().getMessageContentService()
                .getUnreadMessageCount(context);
        NotificationManager nm = SystemServicesUtil.getInstance().getNotificationManager();
        // Falls back to the raw sender value when no contact name is found, so the title never
        // ends in an empty name.
        String senderName = ServiceFactory.getInstance().getContactsContentService()
                .getContactName(context, messageSender);
        if (TextUtils.isEmpty(senderName)) {
            senderName = messageSender;
        }
        StringBuffer contentText = new StringBuffer();
        contentText.append(context.getString(AppVenderResource.string.app_name));
        StringBuffer alertText = new StringBuffer();
        // With several unread messages a summary replaces the text: 3 unread gives "3 new
        // messages" under a title of just the app name, while 1 unread shows the message text
        // under "AppName - Sender".
        if (nbOfMessage > 1) {
            alertText.append(nbOfMessage);
            alertText.append(" new messages");
        } else {
            alertText.append(messageText);
            contentText.append(" - " + senderName);
        }
        Notification notification = new Notification(icon, alertText, when);
        notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
        // Allow the LED light to flash.
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        // Allow the phone to ring.
        notification.defaults |= Notification.DEFAULT_SOUND;
        // Allow the phone to vibrate.
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        // Android reads this pattern as off/on pairs in milliseconds: start at once, vibrate 100,
        // pause 200, vibrate 300.
        notification.vibrate = new long[] { 0, 100, 200, 300 };
        // Stops this ordered broadcast from reaching lower-priority receivers, so only this
        // notification reports the message.
        abortBroadcast();
        Intent notificationIntent = new Intent(context, ZaldatiaMain.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent messagePendingIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, Intent.FLAG_ACTIVITY_NEW_TASK);

        notification.setLatestEventInfo(context, contentText, alertText, messagePendingIntent);
        // The fixed id means each new message replaces the previous message notification instead
        // of adding another.
        nm.notify(104, notification);

    }

    /** Intent extra key identifying the text of the message. */
    public static final String EXTRA_MESSAGE_TEXT = "messageText";

    /** Intent extra key identifying the sender of the message. */
    public static final String EXTRA_SENDER = "messageSender";
}
