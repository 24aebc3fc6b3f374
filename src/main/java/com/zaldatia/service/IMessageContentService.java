/*
 * Declares Context-based reads and writes of stored messages. Some are keyed by a number and
 * others by an integer thread id. The query returns an Android Cursor and the insert returns a
 * Uri.
 */
package com.zaldatia.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public interface IMessageContentService {

	void insertMessageHistory(Context context, int threadId, String body,
			boolean isSent, boolean isRead, long date);

	Cursor getMessageInfo(Context context, String number);

	Uri insertMessageInfo(Context context, String target, String body, int type,
			boolean read, long date);

	void updateMessageInfo(Context context, ContentValues cv,
			int threadId);

	void deleteMessageThread(Context context, int threadId);

}
