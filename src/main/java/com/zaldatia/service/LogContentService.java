/*
 * Writes call records into the app's own call log provider, and reads or clears that log. One
 * insert path takes the newest system call log entry whose number starts with the access number,
 * copies its time, type and duration, deletes it from the system log and stores it under the real
 * destination. The other insert path builds a record from the values it is given. Both paths skip
 * the echo test number, name the caller from device contacts, and register with VOPSponsorPay when
 * the referred-user preference is set.
 */
package com.zaldatia.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.zaldatia.R;
import com.zaldatia.data.beans.CallRecord;
import com.zaldatia.providers.CallLog;
import com.zaldatia.service.interfaces.ILogContentService;
import com.zaldatia.ui.CallQualityFeedback;
import com.zaldatia.utils.PhoenixPreference;
import com.zaldatia.utils.StringUtils;
import com.zaldatia.utils.VOPSponsorPay;
import com.zaldatia.utils.country.CurrentLocation;

public class LogContentService implements ILogContentService {

    @Override
    public void insertCallLog(Context context, String phoneNumber, String callId, String accessNumber) {
        // Calls to the echo test number leave no log entry.
        if (!(phoneNumber).equalsIgnoreCase(context.getString(R.string.echo_call_num))) {
            CallRecord callRecord = checkAndRemoveAccessNumber(context, accessNumber);
            // Append the country code and check for an empty number
            String countryCode = CurrentLocation.getInstance(context)
                    .getSelectedCountry().getCountryCC();

            // When the formatter returns a non-empty number, it is stored as 00 plus that number;
            // otherwise the raw input stays.
            String number = StringUtils.getPhoneNumberInZaldatiaFormat(
                    phoneNumber, countryCode);
            if (!TextUtils.isEmpty(number)) {
                phoneNumber = "00" + number;
            }

            // Nothing is logged when no system entry matched the access number, because the time,
            // type and duration all come from that entry.
            if (callRecord != null) {
                String callerName = ServiceFactory.getInstance().getContactsContentService().getContactName(context, phoneNumber);
                if (TextUtils.isEmpty(callerName)) {
                    // Falls back to the number itself, so an unnamed caller still gets a label.
                    callerName = phoneNumber;
                }

                callRecord.setName(callerName);
                callRecord.setNumber(phoneNumber);
                callRecord.setCallStateInfo(callId);
                callRecord.setSeen(true);

                context.getContentResolver().insert(CallLog.PhoenixCallLog.CONTENT_URI,
                        callRecord.getDbContentValues());

                boolean spayReferredUser = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("IS_SPONSORPAY_REFERRED_USER", false);
                if (spayReferredUser) {
                    VOPSponsorPay.getInstance(context).register();
                }
                // The feedback screen opens only when the user has not turned it off and the call
                // duration meets the stored criteria; its extras are sent as empty strings.
                if (PhoenixPreference.isCallQualityFeedbackOptionShowAgain(context) && PhoenixPreference.isCreiteriaMet(callRecord.getDuration())) {
                    Intent intent = new Intent(context, CallQualityFeedback.class);
                    intent.putExtra("call_id", "");
                    intent.putExtra("start_call_signal_strength", "");
                    intent.putExtra("end_call_signal_strength", "");
                    // Need this flag because we're starting an activity from outside of an activity
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        }
    }

    @Override
    public void insertCallLog(Context context, String phoneNumber, String callId, int direction, long callTime,
                              long callDuration, boolean seen) {
        if (!(phoneNumber).equalsIgnoreCase(context.getString(R.string.echo_call_num))) {
            // Stays empty when the current location is not initialised, so formatting runs without
            // a country code.
            String countryCode = "";
            if (CurrentLocation.getInstance(context).isInit()) {
                countryCode = CurrentLocation.getInstance(context)
                        .getSelectedCountry().getCountryCC();
            }
            String number = StringUtils.getPhoneNumberInZaldatiaFormat(
                    phoneNumber, countryCode);
            // The prefix is added whenever the incoming number is non-empty.
            if (!TextUtils.isEmpty(phoneNumber)) {
                phoneNumber = "00" + number;
            }
            String callerName = ServiceFactory.getInstance().getContactsContentService().getContactName(context, phoneNumber);

            if (null == callerName || TextUtils.isEmpty(callerName)) {
                callerName = phoneNumber;
            }

            CallRecord callRecord = new CallRecord(callerName,
                    phoneNumber, callTime, callDuration, direction, callId,
                    seen);
            // Failures in the insert or in sponsor registration are printed and swallowed, so
            // callers see no exception.
            try {
                context.getContentResolver().insert(
                        CallLog.PhoenixCallLog.CONTENT_URI,
                        callRecord.getDbContentValues());

                final SharedPreferences sharedPreferencesFrSpay = PreferenceManager
                        .getDefaultSharedPreferences(context);
                boolean spayReferredUser = sharedPreferencesFrSpay
                        .getBoolean("IS_SPONSORPAY_REFERRED_USER",
                                false);
                if (spayReferredUser) {
                    VOPSponsorPay.getInstance(context).register();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Returns the newest matching system call log entry as a CallRecord and deletes it from the
     * system log. It returns null when nothing matches or any step throws, and the cursor is
     * closed in every case.
     */
    private static CallRecord checkAndRemoveAccessNumber(Context context, String accessNumber) {

        CallRecord rec = null;
        Cursor cr = null;
        // LIKE with a trailing % matches any number that starts with the access number, so access
        // 123 matches 123456; sorting by date DESC puts the newest entry first.
        String where = android.provider.CallLog.Calls.NUMBER + " like?";
        String[] selectionargs = new String[]{
                accessNumber + "%"
        };

        try {
            cr = context.getContentResolver().query(android.provider.CallLog.Calls.CONTENT_URI,
                    null, where, selectionargs, "date DESC");
            if (cr != null && cr.moveToFirst()) {
                rec = new CallRecord();
                String callId = cr.getString(cr
                        .getColumnIndex(android.provider.CallLog.Calls._ID));
                rec.setCallTime(cr
                        .getLong(cr.getColumnIndex(android.provider.CallLog.Calls.DATE)));
                rec.setDirection(cr.getInt(cr
                        .getColumnIndex(android.provider.CallLog.Calls.TYPE)));
                rec.setDuration(cr.getLong(cr
                        .getColumnIndex(android.provider.CallLog.Calls.DURATION)));
                // Now deleting the record whose call signature contains access
                // number
                context.getContentResolver().delete(
                        Uri.parse("content://call_log/calls"), "_id=?",
                        new String[]{
                                callId
                        });
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failed delete also discards the copied record, so the caller logs nothing.
            rec = null;
        } finally {
            if (cr != null) {
                cr.close();
            }
        }

        return rec;
    }

    /**
     * Counts app log rows with direction 3 and seen 0 in one aggregate query; 3 is the platform
     * missed-call type, which the access-number path copies from the system log.
     */
    @Override
    public int getMissedCallCount(Context context) {
        int count = 0;
        Cursor c = context.getContentResolver().query(CallLog.PhoenixCallLog.CONTENT_URI,
                new String[]{"count(direction) as count"},
                "direction=3 AND seen=0", null, null);
        if (c != null && c.moveToFirst()) {
            // Column 0 is the count alias; a null or empty cursor leaves the count at 0.
            count = c.getInt(0);
        }
        if (c != null) {
            c.close();
        }
        return count;
    }

    @Override
    public void deleteCallHistory(Context context) {
        context.getContentResolver().delete(
                com.zaldatia.providers.CallLog.PhoenixCallLog.CONTENT_URI, null,
                null);
    }

    /**
     * Deletes only rows whose number matches exactly, so the number must be passed in its stored
     * form, for example with the 00 prefix.
     */
    @Override
    public void deleteCallHistory(Context context, String number) {
        context.getContentResolver().delete(
                com.zaldatia.providers.CallLog.PhoenixCallLog.CONTENT_URI,
                "number = ?",
                new String[]{
                        number
                });
    }
}
