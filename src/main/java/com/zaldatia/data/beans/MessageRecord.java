/*
 * Holds one message's fields and turns them into a ContentValues row for database storage. The
 * constructor sends each argument through its setter, and getDbContentValues then maps seven
 * fields onto fixed column names. The from field is set only through setFrom and is not written
 * into the row.
 */
package com.zaldatia.data.beans;

import android.content.ContentValues;

public class MessageRecord {

    private int messageId;
    private String messageHeading;
    private String messageText;
    private int type;
    private boolean direction;
    private String messageLink;
    private long time;
    private String from;

    /**
     * Sets seven of the eight fields; from stays null until setFrom is called.
     */
    public MessageRecord(int messageId, String messageHeading,
                         String messageText, int type, boolean direction, String messageLink,
                         long time) {
        setMessageId(messageId);
        setMessageHeading(messageHeading);
        setMessageText(messageText);
        setType(type);
        setDirection(direction);
        setMessageLink(messageLink);
        setTime(time);

    }

    /**
     * Heading and link have private accessors, so outside code can set them only through the
     * constructor and read them only through the row from getDbContentValues.
     */
    private void setMessageHeading(String messageHeading) {
        this.messageHeading = messageHeading;
    }

    private String getMessageHeading() {
        return messageHeading;
    }

    private void setMessageLink(String messageLink) {
        this.messageLink = messageLink;
    }

    private String getMessageLink() {
        return messageLink;
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public int getMessageId() {
        return messageId;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int isType() {
        return type;
    }

    public void setDirection(boolean direction) {
        this.direction = direction;
    }

    public boolean isDirection() {
        return direction;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getFrom() {
        return from;
    }

    /**
     * Builds a new ContentValues on each call with the keys message_id, message_heading,
     * message_text, type, direction, message_link and date_created; the from value is left out.
     */
    public ContentValues getDbContentValues() {
        ContentValues messageRecordValues = new ContentValues();
        messageRecordValues.put("message_id", getMessageId());
        messageRecordValues.put("message_heading", getMessageHeading());
        messageRecordValues.put("message_text", getMessageText());
        messageRecordValues.put("type", isType());
        // direction is put as a Boolean value, not as text.
        messageRecordValues.put("direction", isDirection());
        messageRecordValues.put("message_link", getMessageLink());
        // The time value passed to the constructor is stored under the date_created column.
        messageRecordValues.put("date_created", getTime());

        return messageRecordValues;
    }

}
