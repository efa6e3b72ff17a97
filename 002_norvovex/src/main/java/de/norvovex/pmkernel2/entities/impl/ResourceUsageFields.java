/*
 * Holds the string names of the twelve fields of a resource usage, from ResourceUsage to Note, as
 * interface constants that serve as field-name keys in place of literal strings.
 */
package de.norvovex.pmkernel2.entities.impl;

public interface ResourceUsageFields {

  String FIELD_RESOURCE_USAGE = "ResourceUsage";

  String FIELD_DESCRIPTION = "Description";

  String FIELD_TYPE = "Type";

  String FIELD_RESOURCE_STATUS = "ResourceStatus";

  String FIELD_PROJECT = "Project";

  String FIELD_EMPLOYEE = "Employee";

  String FIELD_DATE_START = "DateStart";

  String FIELD_DATE_END = "DateEnd";

  String FIELD_DURATION_OF_USE = "DurationOfUse";

  String FIELD_ACTUAL_TIME = "ActualTime";

  String FIELD_BILLED_TIME = "BilledTime";

  String FIELD_NOTE = "Note";
}
