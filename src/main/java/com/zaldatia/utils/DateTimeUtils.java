/*
 * Computes midnight boundaries for yesterday, today, tomorrow and the day after, once, when the
 * object is constructed. These are exposed through getters, so they go stale if the instance
 * outlives the day. The class also compares two dates by calendar day and formats a second count
 * as HH:MM:SS.
 */
package com.zaldatia.utils;

import java.util.Calendar;
import java.util.Date;

public class DateTimeUtils {

	private final int ID_TODAY=0;
	private final int ID_YESTERDAY=1;
	private final int ID_TOMORROW=2;
	private final int ID_DAYAFTERTOMORROW=3;

	/**
	 * Ordered today, yesterday, tomorrow, day after tomorrow, matching the ID_ constants.
	 */
	private Date[] dateBoundaries;

	public DateTimeUtils() {
		dateBoundaries=getDateObjects();
	}
	
	public Date getDateBoundaryDayAfterTomorrow() {
		return dateBoundaries[ID_DAYAFTERTOMORROW];
	}

	public Date getDateBoundaryTomorrow() {
		return dateBoundaries[ID_TOMORROW];
	}

	public Date getDateBoundaryToday() {
		return dateBoundaries[ID_TODAY];
	}

	public Date getDateBoundaryYesterday() {
		return dateBoundaries[ID_YESTERDAY];
	}
	private Date[] getDateObjects() {
		Calendar cal = Calendar.getInstance();
		Date[] dateObjectArray= null;

		cal.setTime(new Date());
		// Hour, minute and second are zeroed so each boundary is local midnight.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.clear(Calendar.HOUR);
		cal.clear(Calendar.MINUTE);
		cal.clear(Calendar.SECOND);

		Date dateToday=cal.getTime();
		// The calendar walks from today: -1 day gives yesterday, +2 gives tomorrow, +1 more gives
		// the day after tomorrow.
		cal.add(Calendar.DATE, -1);
		Date dateYesterday=cal.getTime();

		cal.add(Calendar.DATE, 2);
		Date dateTommorrow=cal.getTime();

		cal.add(Calendar.DATE, 1);
		Date dateDayAfterTommorrow=cal.getTime();
		dateObjectArray= new Date[]{dateToday,dateYesterday,dateTommorrow,dateDayAfterTommorrow};
		return dateObjectArray;
	}

	/**
	 * Compares day of month, month and year in the default time zone, so two times on the same
	 * local date match whatever their hours.
	 */
	public boolean isSameDay(Date currentCallDate,Date previousCallDate){

		Calendar currentDateCal = Calendar.getInstance();
		Calendar previousDateCal = Calendar.getInstance();

		currentDateCal.setTime(currentCallDate);
		previousDateCal.setTime(previousCallDate);

		return currentDateCal.get(Calendar.DAY_OF_MONTH) == previousDateCal.get(Calendar.DAY_OF_MONTH)															&&currentDateCal.get(Calendar.MONTH) == previousDateCal.get(Calendar.MONTH)		
														&& currentDateCal.get(Calendar.YEAR) == previousDateCal.get(Calendar.YEAR);
	}
	
	/**
	 * Example: 3725 seconds gives 62 minutes and 5 seconds, then 1 hour and 2 minutes, so the
	 * result is "01:02:05". Hours are not capped, so 100 hours prints as "100:00:00".
	 */
	public String formatDuration(long seconds) {
		String strDuration = "";
		long hour = 0, minute = 0;
		if (seconds >= 60) {
			minute = seconds / 60;
			seconds = seconds - (minute * 60);
		}
		if (minute >= 60) {
			hour = minute / 60;
			minute = minute - (hour * 60);
		}

		strDuration = hour < 10 ? ("0" + hour) : (hour + "");
		strDuration += ":";
		strDuration += minute < 10 ? ("0" + minute) : (minute + "");
		strDuration += ":";
		strDuration += seconds < 10 ? ("0" + seconds) : (seconds + "");
		return strDuration;
	}
}
