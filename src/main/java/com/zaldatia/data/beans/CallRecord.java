/*
 * Holds one call log entry and maps it to a database row through getDbContentValues. The full
 * constructor passes each argument through its setter, so any logic later added to a setter also
 * applies to construction.
 */
package com.zaldatia.data.beans;

import android.content.ContentValues;

public class CallRecord {
	private String name;
	private String number;
	private long callTime;
	private long duration;
	private int direction;
	private String callStateInfo;
	private boolean seen;

	public CallRecord() {
	}

	/**
	 * The callInfo argument is stored as callStateInfo.
	 */
	public CallRecord(String name, String number, long callTime,
			long duration, int direction, String callInfo, boolean seen) {
		super();
		setName(name);
		setNumber(number);
		setCallTime(callTime);
		setDuration(duration);
		setDirection(direction);
		setCallStateInfo(callInfo);
		setSeen(seen);
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getNumber() {
		return number;
	}

	public void setCallTime(long callTime) {
		this.callTime = callTime;
	}

	public long getCallTime() {
		return callTime;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public long getDuration() {
		return duration;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public int getDirection() {
		return direction;
	}

	public void setCallStateInfo(String callStateInfo) {
		this.callStateInfo = callStateInfo;
	}

	public String getCallStateInfo() {
		return callStateInfo;
	}

	public void setSeen(boolean seen) {
		this.seen = seen;
	}

	public boolean isSeen() {
		return seen;
	}

	/**
	 * The keys are the column names. callTime is written under "date", callStateInfo under
	 * "call_info", and seen as a boolean. The values of direction are not defined here, so the int
	 * is stored as given.
	 */
	public ContentValues getDbContentValues() {
		ContentValues cvInsertContent = new ContentValues();
		cvInsertContent.put("name", getName());
		cvInsertContent.put("number", getNumber());
		cvInsertContent.put("date", getCallTime());
		cvInsertContent.put("duration", getDuration());
		cvInsertContent.put("direction", getDirection());
		cvInsertContent.put("call_info", getCallStateInfo());
		cvInsertContent.put("seen", isSeen());
		return cvInsertContent;
	}
}
