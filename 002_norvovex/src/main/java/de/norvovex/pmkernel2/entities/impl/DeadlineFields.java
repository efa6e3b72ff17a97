/*
 * Six string constants give the field names used for a deadline entity, capitalized as in
 * "ReportDate". Classes that implement this interface can use them without a prefix.
 */
package de.norvovex.pmkernel2.entities.impl;

/**
 * Predefined field names for Deadline entity.
 */
public interface DeadlineFields {
  
  public static final String FIELD_DEADLINE = "Deadline";
  public static final String FIELD_MILESTONE = "Milestone";
  public static final String FIELD_REPORT_DATE = "ReportDate";
  public static final String FIELD_MILESTONE_DATE = "MilestoneDate";
  public static final String FIELD_EMPLOYEE = "Employee";
  public static final String FIELD_NOTE = "Note";
  
  }
