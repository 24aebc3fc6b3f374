/*
 * Sends a dialed number to the app's call-options screen in place of the normal broadcast flow.
 * fireCallOptionsIntent converts the stored number to international format if needed, looks up the
 * contact name, and starts the options activity with the call type, callFrom flag and routing
 * decision as extras. It then clears the broadcast's result data and aborts it.
 */
package com.zaldatia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zaldatia.Zaldatia;
import com.zaldatia.service.ServiceFactory;
import com.zaldatia.utils.CallUtil;
import com.zaldatia.utils.PhoenixUtil;

import resource.whitelabel.vender.AppVenderResource;

public class OutgoingCallReceiver extends BroadcastReceiver {

    private String phoneNumber;
    private Zaldatia zaldatia;

    CallUtil callUtil;
    CallUtil.RoutingDecision routingDecision;

    public OutgoingCallReceiver() {

        super();

    }

    @Override
    public void onReceive(Context context, Intent intent) {

    }

    /**
     * Sets the new-task flag because the activity is started from a non-activity context; the
     * number goes under the standard phone-number extra.
     */
    private static Intent createIntent(String action, String pPhoneNumber) {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(action);
        intent.putExtra(Intent.EXTRA_PHONE_NUMBER, pPhoneNumber);

        return intent;
    }

    public void fireCallOptionsIntent(int callType, boolean callFrom) {

        // Only numbers that aren't already international are rewritten, and the field keeps the
        // converted value for the contact lookup below.
        if (!PhoenixUtil.isNumberInInternationFormat(phoneNumber)) {
            phoneNumber = new CallUtil(zaldatia, phoneNumber).getDialedNumberInInternationalFormat();
        }

        Intent intentOne = createIntent("com.zaldatia.action.OUTGOING_CALL_OPTIONS", phoneNumber);
        String callerName = ServiceFactory.getInstance().getContactsContentService()
                .getContactName(zaldatia.getApplicationContext(), phoneNumber);
        // An empty or missing contact name is replaced by the localized "unknown" label.
        if (TextUtils.isEmpty(callerName)) {
            callerName = zaldatia.getString(AppVenderResource.string.contact_name_unknown);
        }
        intentOne.putExtra("name_key", callerName);
        intentOne.putExtra("call_from_receiver", callFrom);
        intentOne.putExtra("call_type", callType);
        intentOne.putExtra("should_zaldatia_routing_decision", routingDecision);
        zaldatia.startActivity(intentOne);
        // Clears the ordered broadcast's result data and stops it from reaching later receivers.
        setResultData(null);
        abortBroadcast();

    }

}
