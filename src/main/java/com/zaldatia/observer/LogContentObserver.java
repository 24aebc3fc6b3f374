/*
 * Watches for the call-log change that follows one call to phoneNumber. Each change marks the
 * application as capturing the call and starts a thread that posts a task to a Handler created on
 * the thread that ran onChange. The task is delayed 1 ms when logging is on and 1800 ms otherwise.
 * It inserts a call-log record through the log content service if writing is enabled, then asks
 * the call-state listener to unregister this observer.
 */
package com.zaldatia.observer;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import com.zaldatia.Zaldatia;
import com.zaldatia.listeners.ICallStateListener;
import com.zaldatia.service.ServiceFactory;
import com.zaldatia.utils.country.CurrentLocation;

public class LogContentObserver extends ContentObserver {

  private String phoneNumber;
  private ICallStateListener callStateListener;
  private boolean unRegisterObserver;
  private Zaldatia zaldatia;

  public LogContentObserver(Context context,
      ICallStateListener callStateListener, Handler handler, String phoneNumber) {
    super(handler);
    this.zaldatia = (Zaldatia) context.getApplicationContext();
    this.callStateListener = callStateListener;
    this.phoneNumber = phoneNumber;
  }

  @Override
  public void onChange(boolean selfChange) {
    zaldatia.setCaptureCall(true);
    callHistory();
  }

  private void callHistory() {

    // Created on the thread running onChange, so that thread must have a Looper. The task then
    // runs there rather than on the worker thread.
    final Handler uiThreadCallback = new Handler();
    final Runnable runInUIThread = new Runnable() {

      @Override
      public void run() {

        if (zaldatia.isWriteLog()) {
          ServiceFactory.getInstance().getLogContentService()
              .insertCallLog(zaldatia, phoneNumber, zaldatia.getCallInfo(),
                  CurrentLocation.getInstance(zaldatia).getSelectedAN());
        }

        // Ensures unregistering is requested only once, even if several changes each scheduled
        // this task.
        if (!unRegisterObserver) {
          unRegisterObserver = true;
          callStateListener.unregisterLogContentObserver(LogContentObserver.this);
        }
      }
    };

    new Thread() {

      public void run() {

        long delay = zaldatia.isWriteLog() ? 1 : 1800;

        uiThreadCallback.postDelayed(runInUIThread, delay);
      }
    }.start();

  }

}
