package com.zaldatia.providers;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The CallLog details Vopiums internal database of call history.
 * 
 */

public class CallLog {
    /**
     * Authority is used to qualify the provider.
     */
    public static final String AUTHORITY = "com.zaldatia.providers.CallHistoryContentProvider";

    /**
     * <code>INCOMING_TYPE</code> field determines an incoming call as seen in
     * the direction field.
     */
    public static final int INCOMING_TYPE = 1;

    /**
     * <code>OUTGOING_TYPE</code> field determines an outgoing call as seen in
     * the direction field.
     */
    public static final int OUTGOING_TYPE = 2;

    /**
     * <code>MISSED_TYPE</code> field determines an incoming call that was
     * missed. This fields can come as part of a direction field.
     */
    public static final int MISSED_TYPE = 3;

    /**
     * Holds the call history table values. All fields are public for easier
     * access. Normally use underscore for public variables but here sticking
     * to the convention of "_ID" for the id field.
     */
    public static final class PhoenixCallLog implements BaseColumns {
        /**
         * holds the content URI for queries on the call history table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
                + "/call_history");

        /**
         * Primary key of the table
         */
        public static final String FIELD_ID = "_id";

        /**
         * Name of the other party
         */
        public static final String FIELD_NAME = "name";

        /**
         * Number of the other party
         */
        public static final String FIELD_NUMBER = "number";

        /**
         * Direction of the call. Uses the type constants above.
         */
        public static final String FIELD_DIRECTION = "direction";

        /**
         * Duration of the call
         */
        public static final String FIELD_DURATION = "duration";

        /**
         * Additional information about the call
         */
        public static final String FIELD_CALL_INFO = "call_info";

        /**
         * The date of the call.
         */
        public static final String FIELD_DATE = "date";

        /**
         * Whether the call has been seen or not
         */
        public static final String FIELD_SEEN = "seen";

        /**
         * Number of calls, calculated by the projection.
         */
        public static final String CALCULATED_NUM_CALLS = "numcalls";

        /**
         * Projection to be used when retrieving back from the table.
         */
        public static final String[] projection = { FIELD_ID, FIELD_NAME, FIELD_NUMBER, FIELD_DIRECTION,
            FIELD_DURATION, FIELD_CALL_INFO, FIELD_DATE, FIELD_SEEN, "count(" + FIELD_NUMBER + ")"
                + " as " + CALCULATED_NUM_CALLS };

        /**
         * Projection to be used when retrieving back from the table.
         */
        public static final String[] detailsProjection = { FIELD_ID, FIELD_NAME, FIELD_NUMBER, FIELD_DIRECTION, FIELD_DURATION,
            FIELD_CALL_INFO, FIELD_DATE, FIELD_SEEN };
    }
}
