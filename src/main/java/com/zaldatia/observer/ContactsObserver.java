/*
 * Debounces contact-change callbacks before they start a contacts upload. A change is dropped
 * while a contact sync is flagged in preferences, within five seconds of the last accepted change,
 * or while inUse is true. Otherwise ContactsManager decides whether the contacts really differ. If
 * they do, ZaldatiaContactService is started with the postContacts action and new_contact_added is
 * stored as true. inUse is cleared here only when no change is found; after a post, nothing in
 * this class sets it back to false.
 */
package com.zaldatia.observer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.zaldatia.log.Logger;
import com.zaldatia.service.ZaldatiaContactService;
import com.zaldatia.syncadapter.ContactsManager;
import com.zaldatia.utils.PhoenixPreference;

/**
 * The ContactsObserver reacts to changes in the phone's contacts and starts
 * ZaldatiaContactService to post them when the contacts list has changed.
 * 
 */
public class ContactsObserver extends ContentObserver {
  /**
   * Minimum gap, in milliseconds, between two accepted changes.
   */
  private static final long THRESHOLD_CHANGES = 5000;
  private static ContactsObserver instance;
  long previousTime = 0;
  public boolean inUse = false;
  public boolean isContactChange = false;
  Context context;

  public ContactsObserver(Context context, Handler handler) {
    super(handler);
    this.context = context;

  }

  /**
   * Lazily creates one shared observer, keeping the context from the first call. Its handler is
   * null, so callbacks are not posted through a Handler.
   */
  public static ContactsObserver getInstance(Context context) {
    if (instance == null) {
      synchronized (ContactsObserver.class) {
        if (instance == null) {
          instance = new ContactsObserver(context, null);
        }
      }

    }
    return instance;
  }

  @Override
  public boolean deliverSelfNotifications() {

    // True, so changes made by this app also reach onChange.
    return true;
  }

  @Override
  public void onChange(boolean selfChange) {
    super.onChange(selfChange);
    Logger.e("change in contacts");

    if (PhoenixPreference.isContactSyning(context)) {
      Logger.i("Contact already syncing igonre");
      return;
    }

    long currentTime = System.currentTimeMillis();

    // previousTime starts at 0, so the first change passes. If a change is accepted at t, another
    // at t+3000 is ignored (3000 < 5000), and one at t+5000 passes only if inUse has been cleared.
    if ((currentTime - previousTime) >= THRESHOLD_CHANGES && !inUse) {
      inUse = true;
      previousTime = currentTime;
      isContactChange = ContactsManager.isContactChange(context);
      if (isContactChange) {
        Intent intent = new Intent(context, ZaldatiaContactService.class);
        intent.setAction("postContacts");
        context.startService(intent);
        SharedPreferences preferences = PreferenceManager
            .getDefaultSharedPreferences(context);
        preferences.edit()
            .putBoolean("new_contact_added", true).commit();
      } else {
        // Nothing to post, so the flag is freed and a later change outside the window can be
        // checked again.
        inUse = false;
      }
    } else {
      Logger.e("Ignoring the change request");
    }
  }

}
