/*
 * Integer ids that keep each kind of app notification separate when posted to or cancelled from
 * NotificationManager.
 */
package com.zaldatia.notifications;

public interface NotificationIds {
	int NOTIFICATION_STATUS = 100;
	int NOTIFICATION_MISSED_CALL = 101;
	int NOTIFICATION_CALL = 102;
	int NOTIFICATION_CONTACTS_SYNC = 103;
	int NOTIFICATION_SMS = 104;
}
