/*
 * Turns a JSON reply into a list of missed calls. parseFromString reads the array under "mcdr",
 * and for each element it takes the "callerid" and "timestamp" strings and builds a
 * MissedCallRecord. Each record is appended to the response's list. A JSONException stops the
 * loop, is logged, and the response still comes back holding the records parsed before the error.
 */
package com.zaldatia.data.beans;

import com.zaldatia.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MissedCallServiceResponse {

    /**
     * Starts empty and is never replaced, so callers get an empty list, not null, when nothing was
     * parsed.
     */
    List<MissedCallRecord> missedCallRecords = new ArrayList<MissedCallRecord>();

    public static MissedCallServiceResponse parseFromString(String
                                                                    jsonResponse) {
        MissedCallServiceResponse missedCallServiceResponse = new MissedCallServiceResponse();
        try {
            JSONObject responseObject = new JSONObject(jsonResponse);

            JSONArray mcdrs = responseObject.getJSONArray("mcdr");
            for (int i = 0; i < mcdrs.length(); i++) {
                JSONObject mcr = (JSONObject) mcdrs.get(i);

                String callerId = mcr.getString("callerid");
                String timeStamp = mcr.getString("timestamp");

                MissedCallRecord missedCallRecord = new MissedCallRecord();
                missedCallRecord.setCallerId(callerId);
                // The timestamp arrives as a string, for example "1400000000" becomes 1400000000L;
                // a non-numeric value throws NumberFormatException, which this method does not
                // catch.
                missedCallRecord.setTimeStamp(Long.parseLong(timeStamp));

                missedCallServiceResponse.getMissedCallRecords().add(
                        missedCallRecord);

            }
        } catch (JSONException e) {
            // Earlier records are kept: if the third element lacks "callerid", the first two
            // records are still returned.
            Logger.e(e.getMessage(), e);
        }

        return missedCallServiceResponse;
    }

    public List<MissedCallRecord> getMissedCallRecords() {
        return missedCallRecords;
    }

    public static class MissedCallRecord {
        private String callerId;
        private Long timeStamp;

        public String getCallerId() {
            return callerId;
        }

        public void setCallerId(String callerId) {
            this.callerId = callerId;
        }

        public Long getTimeStamp() {
            return timeStamp;
        }

        public void setTimeStamp(Long timeStamp) {
            this.timeStamp = timeStamp;
        }

    }

}
