/*
 * Posts and clears the SIP layer's status bar notifications. The registration status is left to
 * ZaldatiaNotificationsService, which is started here. The call and missed-call notifications are
 * built here and posted under fixed ids from NotificationIds, so each new one replaces the last of
 * its kind. cancelCalls removes the call notification, while cancelAll removes every notification
 * the app has posted.
 */
package com.zaldatia.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zaldatia.R;
import com.zaldatia.log.Logger;
import com.zaldatia.notifications.NotificationIds;
import com.zaldatia.notifications.ZaldatiaNotificationsService;
import com.zaldatia.sip.VSipCall;
import com.zaldatia.ui.CallHistory;
import com.zaldatia.ui.SipCallScreen;

import resource.whitelabel.vender.AppVenderResource;

/**
 * Status bar notifications of the SIP layer: the registration status, the call going on and
 * missed calls.
 */
public class SipNotifications {
	private Context context;
	private NotificationManager notificationManager;

	public SipNotifications(Context context) {
		this.context = context;
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Redraws the status notification. ZaldatiaNotificationsService builds it from the SIP
	 * registration state (VSipManager), which is the state the callers pass here.
	 */
	public void notifyAccountRegistration(boolean registered) {
		Logger.d("Registration notification, registered: " + registered);
		// Starting the service makes it rebuild the status notification itself, so the registered
		// flag is used only in the log line above.
		context.startService(new Intent(context, ZaldatiaNotificationsService.class));
	}

	/**
	 * Ongoing notification of the call; it opens the call screen on that call.
	 */
	public void showNotificationForCall(VSipCall call) {
		Intent intent = new Intent(context, SipCallScreen.class);
		intent.putExtra(SipCallScreen.EXTRA_CALL_ID, call.getId());
		// SINGLE_TOP reuses the call screen when it is already on top instead of stacking another
		// one. NEW_TASK is needed because context need not be an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		// UPDATE_CURRENT swaps in the newest extras, so tapping always opens the call id of the
		// latest call notification.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(context.getString(R.string.notif_call_in_progress))
				.setContentText(call.getRemoteContactNumber())
				.setWhen(System.currentTimeMillis())
				.setContentIntent(pendingIntent)
				.setOngoing(true)
				.build();
		// The fixed id makes a new call notification replace the previous one, and lets
		// cancelCalls remove it.
		notificationManager.notify(NotificationIds.NOTIFICATION_CALL, notification);
	}

	/**
	 * Missed call notification: the number of missed calls, with the caller's name when there is
	 * one; it opens the call history.
	 */
	public void showNotificationForMissedCall(String caller) {
		Logger.d("Missed call notification");

		int missedCalls = ServiceFactory.getInstance().getLogContentService().getMissedCallCount(context);
		int icon = AppVenderResource.drawable.missed_call_notification_icon;
		String payeePhoneName = ServiceFactory.getInstance().getContactsContentService().getContactName(context, caller);
		StringBuffer msg = new StringBuffer();
		msg.append(context.getString(AppVenderResource.string.app_name));

		StringBuffer tickerText = new StringBuffer();
		tickerText.append(missedCalls).append(" ");
		// With 1 missed call the ticker is "1 " plus missed_call and the title is app_name + " - "
		// + the name. With 3 missed calls the ticker is "3 " plus missed_calls and the title is
		// app_name alone.
		if (missedCalls > 1) {
			tickerText.append(context.getString(AppVenderResource.string.missed_calls));
		} else {
			tickerText.append(context.getString(AppVenderResource.string.missed_call));
			msg.append(" - " + payeePhoneName);
		}

		Notification notification = new Notification(icon, msg, System.currentTimeMillis());
		// AUTO_CANCEL removes the notification when it is tapped. ONLY_ALERT_ONCE keeps a repost
		// under the same id silent while it is still shown.
		notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_SHOW_LIGHTS;
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		notification.defaults |= Notification.DEFAULT_SOUND;
		Intent intent = new Intent(context, CallHistory.class);

		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
		notification.setLatestEventInfo(context, msg, tickerText, pendingIntent);
		// Reposting under the same id updates the notification shown in place, so it carries the
		// current missed-call count.
		notificationManager.notify(NotificationIds.NOTIFICATION_MISSED_CALL, notification);
	}

	public void cancelCalls() {
		notificationManager.cancel(NotificationIds.NOTIFICATION_CALL);
	}

	public void cancelAll() {
		notificationManager.cancelAll();
	}
}
