/*
 * String constants naming a state entity's data keys. Each equals the literal key that StateImpl
 * passes to its data store, e.g. FIELD_REPORT_DATE is "ReportDate".
 */
package de.norvovex.pmkernel2.entities.impl;

public interface StateFields
{

  public final static String FIELD_ID = "ID";
  public final static String FIELD_NUMBER = "Number";
  public final static String FIELD_PROJECT = "Project";
  public final static String FIELD_REPORT_DATE = "ReportDate";
  public final static String FIELD_STATE = "State";
  public final static String FIELD_EMPLOYEE = "Employee";
  public final static String FIELD_NOTE = "Note";
  public final static String FIELD_EXPLANATION = "Explanation";
}

/*
vim:ai:ts=2:sw=2
*/
