/*
 * Holds a summary of one contact's message thread and maps it to a database row through
 * getDbContentValues. The constructor passes each argument through its setter, so construction and
 * later updates share the same path.
 */
package com.zaldatia.data.beans;

import android.content.ContentValues;

public class MessageInformation {
	private String name;
	private String number;
	private int unreadCount;
	private boolean seen;
	private long lastUpdate;
	private int type;

	public MessageInformation(String name, String number, int unreadCount,
			boolean seen, long lastUpdateTime, int type) {
		super();
		setName(name);
		setNumber(number);
		setUnreadCount(unreadCount);
		setSeen(seen);
		setLastUpdate(lastUpdateTime);
		setType(type);
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getNumber() {
		return number;
	}

	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	public void setSeen(boolean seen) {
		this.seen = seen;
	}

	public boolean isSeen() {
		return seen;
	}

	public void setLastUpdate(long lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public long getLastUpdate() {
		return lastUpdate;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	/**
	 * The column names differ from the field names: name goes to "contact_name", number to
	 * "contact_number", lastUpdate to "last_update" and type to "type_messageinfo". seen is stored
	 * as a boolean.
	 */
	public ContentValues getDbContentValues() {
		ContentValues cvInsertContent = new ContentValues();
		cvInsertContent.put("contact_name", getName());
		cvInsertContent.put("contact_number", getNumber());
		cvInsertContent.put("seen", isSeen());
		cvInsertContent.put("unread_count", getUnreadCount());
		cvInsertContent.put("last_update", getLastUpdate());
		cvInsertContent.put("type_messageinfo", getType());
		return cvInsertContent;
	}
}
