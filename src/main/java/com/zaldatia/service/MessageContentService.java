/*
 * Reads and writes message threads in two app providers: MessageInfo holds one summary row per
 * conversation, and MessageHistory holds the messages, linked by message_id. The delete methods
 * clear both sides, history first. getMessageIdByNumber builds on getMessageInfo to find a
 * thread's id, and getUnreadMessageCount sums unread counts across threads of one type.
 */
package com.zaldatia.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.zaldatia.data.beans.MessageInformation;
import com.zaldatia.data.beans.MessageRecord;
import com.zaldatia.providers.MessageHistory;
import com.zaldatia.providers.MessageInfo;
import com.zaldatia.service.interfaces.IContactsContentService;
import com.zaldatia.service.interfaces.IMessageContentService;

public class MessageContentService implements IMessageContentService {

    private IContactsContentService contactsContentService;
    /**
     * The id is aliased from mi._id, so cursor readers can ask for a plain "_id" column.
     */
    public static final String[] unread_count_common_projection = new String[]{
            "mi._id as _id",
            "unread_count"};
    /**
     * Used by getMessageInfo, and therefore by getMessageIdByNumber, which reads its _id.
     */
    public static final String[] common_projection = new String[]{
            "mi._id as _id",
            "contact_number",
            "contact_name", "unread_count",
            "seen",
            "last_update",
            "type_messageinfo"};

    public MessageContentService(IContactsContentService contactsContentService) {
        this.contactsContentService = contactsContentService;
    }

    /**
     * Removes the thread's messages by message_id, then its summary row by _id, so no message is
     * left pointing at a deleted thread.
     */
    @Override
    public void deleteMessageThread(Context context, int messageId) {
        context.getContentResolver()
                .delete(MessageHistory.PhoenixMessageHistory.CONTENT_URI,
                        "message_id = ?",
                        new String[]{String.valueOf(messageId)});
        context.getContentResolver().delete(
                MessageInfo.PhoenixMessageInfo.CONTENT_URI,
                "_id = ?",
                new String[]{String.valueOf(messageId)});
    }

    @Override
    public void insertMessageHistory(Context context, int messageId, String number, String body,
                                     int status, boolean direction, String requestId, long dateCreated) {
        MessageRecord record = new MessageRecord(messageId, number, body, status, direction, requestId, dateCreated);
        context.getContentResolver()
                .insert(MessageHistory.PhoenixMessageHistory.CONTENT_URI,
                        record.getDbContentValues());
    }

    /**
     * Returns the provider URI of the new summary row.
     */
    @Override
    public Uri insertMessageInfo(Context context, String name, String number, int unreadCount,
                                 boolean seen, long lastUpdated, int type) {
        MessageInformation messageInfo = new MessageInformation(name, number, unreadCount, seen, lastUpdated, type);
        return context.getContentResolver().insert(
                MessageInfo.PhoenixMessageInfo.CONTENT_URI, messageInfo.getDbContentValues());
    }

    /**
     * Selects the contact's summary rows where last_update equals date_created; the caller owns
     * the cursor and must close it.
     */
    @Override
    public Cursor getMessageInfo(Context context, String number) {
        return context.getContentResolver().query(
                MessageInfo.PhoenixMessageInfo.CONTENT_URI,
                common_projection,
                "last_update=date_created AND contact_number=?",
                new String[]{
                        number
                }, null
        );
    }

    @Override
    public void updateMessageInfo(Context context, ContentValues messageContentValues, int messageInfoId) {
        context.getContentResolver().update(MessageInfo.PhoenixMessageInfo.CONTENT_URI,
                messageContentValues,
                "_id=?",
                new String[]{String.valueOf(messageInfoId)});
    }

    @Override
    public int getUnreadMessageCount(Context context) {
        // Only type 2 threads with unread_count above 0 are summed, so threads with 3 and 2 unread
        // give 5.
        Cursor cursor = context.getContentResolver().query(
                MessageInfo.PhoenixMessageInfo.CONTENT_URI, unread_count_common_projection,
                "last_update=date_created AND mi._id=message_id AND unread_count>0 AND mi.type_messageinfo=?",
                new String[]{
                        String.valueOf(2)
                }, null
        );
        int unreadCount = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    unreadCount += cursor.getInt(cursor.getColumnIndex("unread_count"));
                } while (cursor.moveToNext());
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return unreadCount;
    }

    /**
     * Clears every message and every thread summary.
     */
    @Override
    public void deleteMessageHistory(Context context) {
        context.getContentResolver().delete(
                MessageHistory.PhoenixMessageHistory.CONTENT_URI,
                null, null);
        context.getContentResolver().delete(
                MessageInfo.PhoenixMessageInfo.CONTENT_URI,
                null, null);
    }

    /**
     * Removes one message by its own _id; the thread summary and its unread count are left as they
     * are.
     */
    @Override
    public void deleteMessage(Context context, String messageId) {
        context.getContentResolver()
                .delete(MessageHistory.PhoenixMessageHistory.CONTENT_URI,
                        "_id = ?",
                        new String[]{
                                messageId
                        });
    }

    /**
     * Returns the _id of the first summary row for the number, or -1 when none matches; the cursor
     * is closed even if reading throws.
     */
    @Override
    public int getMessageIdByNumber(Context context, String number) {
        Cursor cursor = getMessageInfo(context, number);
        int id = -1;
        try {
            if (cursor != null && cursor.moveToFirst()) {
                id = cursor.getInt(cursor.getColumnIndex("_id"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return id;
    }
}
