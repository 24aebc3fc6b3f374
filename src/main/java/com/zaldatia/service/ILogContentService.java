/*
 * Declares two insertCallLog overloads. One is keyed by a call id. The other takes an explicit
 * type, date, duration and new flag.
 */
package com.zaldatia.service;

import android.content.Context;

public interface ILogContentService {

	void insertCallLog(final Context context, String name,
			final String number, String callid);

	void insertCallLog(final Context context, final String name,
			String number, final int type, final long date,
			final long duration, final boolean isNew);

}
