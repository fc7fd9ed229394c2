package net.gallelix.managecreditcardinstantly.utils;

import android.text.format.DateUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class CalendarUtils {
  public static String formatDate(Calendar calendar) {
    // Formats in UTC so a midnight-UTC value shows its own date rather than the day before in
    // zones west of UTC. Format style and locale are the platform defaults.
    DateFormat df = DateFormat.getDateInstance();
    df.setTimeZone(TimeZone.getTimeZone("UTC"));
    return df.format(calendar.getTime());
  }

  public static Calendar firstDayOfMonth() {
    Calendar calendar = today();
    calendar.set(Calendar.DAY_OF_MONTH, 1);
    return calendar;
  }

  public static void clearTime(Calendar calendar) {
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
  }

  public static Calendar today() {
    Calendar now = Calendar.getInstance();
    Calendar today = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    today.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
    clearTime(today);
    return today;
  }

  public static void setMonthClamped(Calendar date, int month) {
    int maxMonth = date.getActualMaximum(Calendar.MONTH);

    // month is 1-based: 13 becomes 12 and is then clamped to the highest 0-based month, December.
    // Values below 1 are not clamped.
    month = month - 1;

    if (month > maxMonth) {
      month = maxMonth;
    }

    // The day is set after the month and clamped to it, so 31 January moved to April gives 30
    // April, not 1 May.
    int day = date.get(Calendar.DAY_OF_MONTH);
    date.set(Calendar.DAY_OF_MONTH, 1);
    date.set(Calendar.MONTH, month);
    setDayClamped(date, day);
  }

  public static void setDayClamped(Calendar date, int day) {
    int maxDay = date.getActualMaximum(Calendar.DAY_OF_MONTH);

    // For example, day 31 in February 2023 becomes 28.
    if (day > maxDay) {
      day = maxDay;
    }

    date.set(Calendar.DAY_OF_MONTH, day);
  }

  /**
   * Returns the first date strictly after relativeTo whose month is the given 1-based month,
   * keeping the day. With null it starts from the first of the current month. Relative to 1 Mar
   * 2024, month 5 gives 1 May 2024, while month 3 is not after it and gives 1 Mar 2025.
   */
  public static Calendar getMonthRelativeTo(int month, Calendar relativeTo) {
    if (relativeTo == null) {
      relativeTo = firstDayOfMonth();
    }

    Calendar newDate = (Calendar) relativeTo.clone();
    int origMonth = newDate.get(Calendar.MONTH);

    setMonthClamped(newDate, month);

    if (!newDate.after(relativeTo)) {
      newDate.set(Calendar.MONTH, origMonth);
      newDate.add(Calendar.YEAR, 1);

      setMonthClamped(newDate, month);
    }

    return newDate;
  }

  /**
   * Returns the date with the given day on or after relativeTo, clamped to the month's length.
   * Relative to 20 Feb 2023, day 31 gives 28 Feb. Day 10 would land before it, so the original day
   * is restored, the month moves to 20 Mar and the day is set, giving 10 Mar.
   */
  public static Calendar getNextDayOfMonth(int day, Calendar relativeTo) {
    if (relativeTo == null) {
      relativeTo = today();
    }

    Calendar newDate = (Calendar) relativeTo.clone();
    int origDay = newDate.get(Calendar.DAY_OF_MONTH);

    setDayClamped(newDate, day);

    if (newDate.before(relativeTo)) {
      newDate.set(Calendar.DAY_OF_MONTH, origDay);
      newDate.add(Calendar.MONTH, 1);

      setDayClamped(newDate, day);
    }

    return newDate;
  }

  /**
   * Like getNextDayOfMonth, but the result must be strictly before relativeTo. Relative to 15 Mar
   * 2023, day 15 is not before it, so the result moves to 15 Feb, and day 31 gives 28 Feb.
   */
  public static Calendar getPreviousDayOfMonth(int day, Calendar relativeTo) {
    if (relativeTo == null) {
      relativeTo = today();
    }

    Calendar newDate = (Calendar) relativeTo.clone();
    int origDay = newDate.get(Calendar.DAY_OF_MONTH);

    setDayClamped(newDate, day);

    if (!newDate.before(relativeTo)) {
      newDate.set(Calendar.DAY_OF_MONTH, origDay);
      newDate.add(Calendar.MONTH, -1);

      setDayClamped(newDate, day);
    }

    return newDate;
  }

  public static boolean isSameMonth(Calendar first, Calendar second) {
    if (first.get(Calendar.YEAR) == second.get(Calendar.YEAR) && first.get(Calendar.MONTH) == second.get(Calendar.MONTH)) {
      return true;
    }

    return false;
  }

  public static Calendar calendarFromMillis(long time) {
    // Keeps the UTC date of time and drops the time of day.
    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    calendar.setTimeInMillis(time);
    clearTime(calendar);

    return calendar;
  }

  /**
   * Returns start minus end in whole days, positive when start is later, truncated toward zero; 10
   * Mar and 7 Mar give 3. A null end means today.
   */
  public static int daysBetween(Calendar start, Calendar end) {
    if (end == null) {
      end = today();
    }

    long startTime = start.getTimeInMillis();
    long endTime = end.getTimeInMillis();

    return (int) ((startTime - endTime) / DateUtils.DAY_IN_MILLIS);
  }
}
