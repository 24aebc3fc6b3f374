package com.zaldatia.providers;

import com.zaldatia.data.db.DBUtility;

/**
 * The message threads (MessageInfo.PhoenixMessageInfo.CONTENT_URI), written to the message_info
 * table. Queries read each thread as "mi" joined to its messages, so that callers can select the
 * thread by its latest message (last_update=date_created) and ask for "mi._id as _id".
 */
public class MessageInfoContentProvider extends PhoenixContentProvider {

	public MessageInfoContentProvider() {
		super(DBUtility.TABLE_NAME_MESSAGE_INFO, DBUtility.TABLE_NAME_MESSAGE_INFO + " mi JOIN "
				+ DBUtility.TABLE_NAME_MESSAGE_HISTORY + " ON (mi._id = "
				+ DBUtility.TABLE_NAME_MESSAGE_HISTORY + ".message_id)",
				MessageInfo.PhoenixMessageInfo.CONTENT_URI);
	}
}
