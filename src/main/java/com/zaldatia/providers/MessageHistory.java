package com.zaldatia.providers;

import android.net.Uri;
import android.provider.BaseColumns;

public class MessageHistory {

    /**
     * Authority is used to qualify the provider.
     */
    public static final String AUTHORITY = "com.zaldatia.providers.MessageHistoryContentProvider";

    /**
     * <code>DIRECTION_SEND</code> field determines a message that was sent.
     */
    public static final int DIRECTION_SEND = 0;

    /**
     * <code>DIRECTION_RECEIVED</code> field determines a message that was
     * received.
     */
    public static final int DIRECTION_RECEIVED = 1;

    /**
     * Holds the message history table values. All fields are public for easier
     * access. Normally use underscore for public variables but here sticking to
     * the convention of "_ID" for the id field.
     * 
     * 
     */
    public static final class PhoenixMessageHistory implements BaseColumns {
        /**
         * holds the content URI for queries on the message history table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
                + "/message_history");

        /**
         * Primary key of the table
         */
        public static final String FIELD_ID = "_id";

        /**
         * The id of the message
         */
        public static final String FIELD_MESSAGE_ID = "message_id";

        /**
         * The heading of the message
         */
        public static final String FIELD_MESSAGE_HEADING = "message_heading";

        /**
         * The message text associated with this message.
         */
        public static final String FIELD_MESSAGE_TEXT = "message_text";

        /**
         * the type of message; chat or sms or from service
         */
        public static final String FIELD_TYPE = "type";

        /**
         * the direction of the message; from me or to me
         */
        public static final String FIELD_DIRECTION = "direction";

        /**
         * The url associated with the message
         */
        public static final String FIELD_MESSAGE_LINK = "message_link";

        /**
         * The timestamp when the message was created
         */
        public static final String FIELD_DATE_CREATED = "date_created";

        /**
         * Projection to be used when retrieving back from the table.
         */
        public static final String[] detailsProjection = { FIELD_ID, FIELD_MESSAGE_ID,
                FIELD_MESSAGE_HEADING, FIELD_MESSAGE_TEXT, FIELD_TYPE, FIELD_DIRECTION,
                FIELD_MESSAGE_LINK, FIELD_DATE_CREATED };
    }

}
