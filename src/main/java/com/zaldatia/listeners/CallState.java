package com.zaldatia.listeners;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;

import com.zaldatia.Zaldatia;
import com.zaldatia.observer.LogContentObserver;
import com.zaldatia.utils.SystemServicesUtil;

/**
 * Watches one call. The call log observer and the phone state listener are registered together but
 * removed separately.
 */
public class CallState implements ICallStateListener {

    private Context context;

    private LogContentObserver logContentObserver;

    private CallStateListener callStateListener;

    /**
     * new Handler() binds to the Looper of the constructing thread, so CallState must be built on
     * a thread that has one.
     */
    private Handler logHanlder = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };


    /*
    * this constructor initialize the call state listener
    */
    public CallState(Context context) {

        this.context = context;
        // The same listener instance is reused for every registration. Passing it with LISTEN_NONE
        // stops all of its call state callbacks.
        callStateListener = new CallStateListener(this);


    }

    /*
    * this methods register two different listeners
    *  1= contentObserver ,this listener is notified when native  call log changes. in this the case it's means
    *  that a call has end.
    *
    *  2= callStateListener, this listener is notified of changes in the call state IDLE, RINGING, OFFHOOK states.
    *
    */
    @Override
    public void registerCallListener(String To) {

        // Passing true as the second argument means changes to individual call log rows under
        // CONTENT_URI also notify the observer.
        context.getContentResolver().registerContentObserver(
                CallLog.Calls.CONTENT_URI, true,
                logContentObserver = new LogContentObserver(context, this,
                        logHanlder, To));
        SystemServicesUtil.getInstance().
                getTelephonyManager().listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);

    }

    /*
    * this methods unregister the listener  of changes in the call state.
    */
    @Override
    public void unRegisterCallListener(PhoneStateListener mPhoneListener) {

        ((Zaldatia) context.getApplicationContext()).setWriteLog(true);
        // LISTEN_NONE stops callbacks to the given listener. CallStateListener calls this when the
        // phone goes idle after a call.
        SystemServicesUtil.getInstance().
                getTelephonyManager().listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);

    }

    /*
    *
    * this methods unregister the listener call log changes.
    */
    @Override
    public void unregisterLogContentObserver(ContentObserver logContentObserver) {
        // Once the observer is removed, the app flags are reset for the next call: capture is
        // turned on and log writing is turned off.
        context.getContentResolver().unregisterContentObserver(
                logContentObserver);

        ((Zaldatia) context.getApplicationContext()).setCaptureCall(true);
        ((Zaldatia) context.getApplicationContext()).setWriteLog(false);
    }
}
