/*
 * Orders alarm clocks by the millisecond time of the Calendar built from MainActivity.getNearDay
 * and each alarm's hour, minute and second, earliest first.
 */
package com.quavora.alarmclockextended;

import java.util.Calendar;
import java.util.Comparator;

public class AlarmClockComparator implements Comparator<AlarmClock> {
	@Override
	public int compare(AlarmClock lhs, AlarmClock rhs) {
		Calendar calendar1 = MainActivity.getAlarmCalendar(MainActivity.getNearDay(lhs), lhs.getHour(), lhs.getMinute(), lhs.getSecond());
		Calendar calendar2 = MainActivity.getAlarmCalendar(MainActivity.getNearDay(rhs), rhs.getHour(), rhs.getMinute(), rhs.getSecond());
		return Long.compare(calendar1.getTimeInMillis(), calendar2.getTimeInMillis());
	}
}
