// Stand-in for the outside simulation engine: date helpers.
package com.anylogic.engine;

import java.util.Calendar;
import java.util.Date;

/**
 * Calendar arithmetic on dates, in the system time zone.
 */
public final class Utilities {

	public static final int YEAR = Calendar.YEAR;
	public static final int MONTH = Calendar.MONTH;
	public static final int WEEK = Calendar.WEEK_OF_YEAR;
	public static final int DAY = Calendar.DAY_OF_MONTH;
	public static final int HOUR = Calendar.HOUR_OF_DAY;
	public static final int MINUTE = Calendar.MINUTE;
	public static final int SECOND = Calendar.SECOND;

	private Utilities() {
	}

	/**
	 * Returns a new date the given amount of calendar units after (or, if negative, before) the date;
	 * month and year steps keep the day of month where the target month has it, as Calendar does.
	 */
	public static Date addToDate(Date date, int unit, int amount) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(unit, amount);
		return calendar.getTime();
	}
}
