package com.zaldatia.service.interfaces;

import android.content.Context;

/**
 * Deal with calllog content provider. For insert, deletion and unseen count.
 * 
 *
 */
public interface ILogContentService {
	/**
	 * With a number, removes only that number's entries; the overload without one clears all
	 * history.
	 */
	public void deleteCallHistory(Context ctx, String number);
	public void deleteCallHistory(Context ctx);
	public void insertCallLog(Context ctx, String number, String name, int callType, long duration, long date, boolean isNew);
	/**
	 * Overload taking type and date as strings.
	 */
	public void insertCallLog(Context ctx, String number, String type, String date);
	public int getMissedCallCount(Context ctx);
}
