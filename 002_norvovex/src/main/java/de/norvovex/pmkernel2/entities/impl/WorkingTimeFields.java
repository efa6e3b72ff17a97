/*
 * Names the eleven data keys of a working-time record as string constants: employee, date,
 * presence and sub type, duration, times, mode, and four note fields.
 */
package de.norvovex.pmkernel2.entities.impl;

/**
 * Daten zur Arbeitszeit, Zeitdauer und Art der Arbeitszeit (Hauptart und Unterart.)
 * 
 */
public
interface WorkingTimeFields
{

  public static final String FIELD_EMPLOYEE = "Employee";

  public static final String FIELD_DATE = "Date";

  public static final String FIELD_PRESENCE = "Presence";

  public static final String FIELD_SUB_TYPE = "SubType";

  public static final String FIELD_DURATION = "Duration";

  public static final String FIELD_TIMES = "Times";

  public static final String FIELD_MODE = "Mode";

  public static final String FIELD_NOTE = "Note";

  /**
   * Each of the four notes has its own key, so the internal and further variants are stored
   * separately from Note.
   */
  public static final String FIELD_INTERNAL_NOTE = "InternalNote";

  public static final String FIELD_FURTHER_NOTE = "FurtherNote";

  public static final String FIELD_FURTHER_INTERNAL_NOTE = "FurtherInternalNote";

}
