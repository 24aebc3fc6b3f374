/*
 * Forwards every content change to the listener's onMessageReceived, ignoring selfChange; the
 * constructor's Handler decides which thread runs the callback.
 */
package com.zaldatia.observer;

import android.database.ContentObserver;
import android.os.Handler;

import com.zaldatia.listeners.MessageStateListner;

public class PhoenixMessageObserver extends ContentObserver {

  private MessageStateListner messageStateListner;

  public PhoenixMessageObserver(MessageStateListner messageStateListner,
      Handler handler) {
    super(handler);
    this.messageStateListner = messageStateListner;
  }

  @Override
  public void onChange(boolean selfChange) {
    messageStateListner.onMessageReceived();
  }

}
