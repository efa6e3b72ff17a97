/*
 * Names the thirteen calendar properties as string constants, one per field CalendarImpl reads and
 * writes.
 */
package de.norvovex.pmkernel2.entities.impl;

public interface CalendarFields
{
  /**
   * Each value equals the literal key CalendarImpl passes to its data object for the same
   * property, so a change here must be matched there.
   */
  public final static String FIELD_FILIALE = "Filiale";
  public final static String FIELD_DESCRIPTION = "Description";
  public final static String FIELD_WORKING_HOURS_DAY = "WorkingHoursDay";
  public final static String FIELD_WORKING_HOURS_WEEK = "WorkingHoursWeek";
  public final static String FIELD_WORKING_DAYS_WEEK = "WorkingDaysWeek";
  public final static String FIELD_VACATION_EXPIRES_DATE = "VacationExpiresDate";
  public final static String FIELD_MAX_FLEXIBLE_WORKING_HOURS = "MaxFlexibleWorkingHours";
  public final static String FIELD_MIN_FLEXIBLE_WORKING_HOURS = "MinFlexibleWorkingHours";
  public final static String FIELD_MAX_SPECIAL_TIME = "MaxSpecialTime";
  public final static String FIELD_MIN_SPECIAL_TIME = "MinSpecialTime";
  public final static String FIELD_PERIOD = "Period";
  public final static String FIELD_TIME_DIFFERENCE = "TimeDifference";
  public final static String FIELD_NOTE = "Note";
};
