package com.zaldatia.providers;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The MessageInfo details Vopiums internal database of recent message
 * interactions.
 * <p>
 * A message info may represent:
 * <ul>
 * <li>A chat conversation</li>
 * <li>An SMS</li>
 * <li>A service message</li>
 * </ul>
 * </p>
 * 
 */
public class MessageInfo {
    /**
     * Authority is used to qualify the provider.
     */
    public static final String AUTHORITY = "com.zaldatia.providers.MessageInfoContentProvider";

	/**
     * Represents an invalid type.
     */
    public static final int TYPE_INVALID = -1;

    /**
     * Represents a chat conversation. 
     */
    public static final int TYPE_CHAT = 0;

    /**
     * Represents a SMS.
     */
    public static final int TYPE_SMS = 1;

    /**
     * Represents a message that has come from the service.
     */
	public static final int TYPE_SERVICE_MESSAGE = 2;     

	
	
    /**
     * Holds the message info values. 
     * All fields are public for easier access. Normally use underscore for
     * public variables but here sticking to the convention of "_ID" for the id
     * field.
     */
	public static final class PhoenixMessageInfo implements BaseColumns {
		
        /**
         * holds the content URI for queries on the message info table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/message_info");

        /**
         * Primary key of the table
         */
		public static final String FIELD_ID = "_id";

        /**
         * The contact's name.
         */
		public static final String FIELD_CONTACT_NAME = "contact_name";
		
        /**
         * The contact's number.
         */
		public static final String FIELD_CONTACT_NUMBER = "contact_number";
		
        /**
         * The timestamp when the message info was last updated
         */
        public static final String FIELD_LAST_UPDATE = "last_update";

        /**
         * Type of the message info.
         */
		public static final String FIELD_TYPE = "type_messageinfo";

		/**
		 * Number of messages that are from the contact but are currently unread.
		 */
        public static final String FIELD_UNREAD_COUNT = "unread_count";

        /**
         * Whether the message info has been seen or not
         */
		public static final String FIELD_SEEN = "seen";
		
        /**
         * Projection to be used when retrieving back from the table.
         */
		public static final String[] projection = {
			FIELD_ID, FIELD_CONTACT_NAME, FIELD_CONTACT_NUMBER, FIELD_UNREAD_COUNT, FIELD_SEEN, FIELD_LAST_UPDATE, FIELD_TYPE
		}; 
	}
}
