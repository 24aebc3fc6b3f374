/*
 * Declares the operations on the SMS content providers: reading a conversation through a Cursor,
 * inserting or updating single messages, deleting by conversation, by thread or everything,
 * writing message history, and counting unread messages. Conversations are keyed by String ids;
 * threads and messages use int ids.
 */
package com.zaldatia.service.interfaces;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Deal with sms content providers. Insertion, update, deletion and unseen and messageid.
 *
 */
public interface IMessageContentService {
	public Cursor getMessageInfo(Context ctx, String conversationId);
	public void updateMessageInfo(Context ctx, ContentValues values, int messageId);
	
	public Uri insertMessageInfo(Context ctx, String messageParts, String phoneNumber, int type, boolean isRead, long date, int threadId);
	public void deleteMessage(Context ctx, String conversationId);
	public void deleteMessageThread(Context ctx, int threadId);
	public void deleteMessageHistory(Context ctx);
	public void insertMessageHistory(Context ctx, int messageId, String number, String text, int type, boolean isUnSeen, String status, long dateSent);
	
	public int getUnreadMessageCount(Context ctx);
	
	public int getMessageIdByNumber(Context ctx, String conversationId);
}
