package com.zaldatia.providers;

import com.zaldatia.data.db.DBUtility;

/**
 * The app's own call history (CallLog.PhoenixCallLog.CONTENT_URI), over the call_history table.
 */
public class CallHistoryContentProvider extends PhoenixContentProvider {

	public CallHistoryContentProvider() {
		super(DBUtility.TABLE_NAME_CALL_HISTORY, DBUtility.TABLE_NAME_CALL_HISTORY,
				CallLog.PhoenixCallLog.CONTENT_URI);
	}
}
