package com.zaldatia.providers;

import com.zaldatia.data.db.DBUtility;

/**
 * The messages of every thread (MessageHistory.PhoenixMessageHistory.CONTENT_URI), over the
 * message_history table.
 */
public class MessageHistoryContentProvider extends PhoenixContentProvider {

	public MessageHistoryContentProvider() {
		super(DBUtility.TABLE_NAME_MESSAGE_HISTORY, DBUtility.TABLE_NAME_MESSAGE_HISTORY,
				MessageHistory.PhoenixMessageHistory.CONTENT_URI);
	}

	/**
	 * The message info rows are read joined to their messages, so their observers are told too.
	 */
	@Override
	void notifyChange() {
		super.notifyChange();
		getContext().getContentResolver().notifyChange(MessageInfo.PhoenixMessageInfo.CONTENT_URI, null);
	}
}
