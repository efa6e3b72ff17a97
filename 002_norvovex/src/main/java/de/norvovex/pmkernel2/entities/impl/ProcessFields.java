/*
 * Defines the field-name keys of a Process record as string constants; each string matches a
 * literal key that ProcessImpl reads and writes through its data store.
 */
package de.norvovex.pmkernel2.entities.impl;

public interface ProcessFields {

	public static final String FIELD_PROCESS_ID = "ProcessId";
	public static final String FIELD_PROCESS_NUMBER = "ProcessNumber";
	public static final String FIELD_DESCRIPTION = "Description";
	public static final String FIELD_OCCUPATION = "Occupation";
	public static final String FIELD_PROJECT = "Project";
	public static final String FIELD_EXTERNAL = "External";
	public static final String FIELD_BEGIN_DATE_PLANNING = "BeginDatePlanning";
	public static final String FIELD_END_DATE_PLANNING = "EndDatePlanning";
	/**
	 * ProcessEstimatedTime and EstimatedTime are distinct keys, and ProcessImpl reads each one as
	 * its own double.
	 */
	public static final String FIELD_PROCESS_ESTIMATED_TIME = "ProcessEstimatedTime";
	public static final String FIELD_ESTIMATED_TIME = "EstimatedTime";
	public static final String FIELD_ACTUAL_TIME = "ActualTime";
	public static final String FIELD_TIME_TO_COMPLETION = "TimeToCompletion";
	public static final String FIELD_ASSESSABLE_TIME = "AssessableTime";
	public static final String FIELD_BILLED_TIME = "BilledTime";
	/**
	 * Jobs is the only collection-valued key here.
	 */
	public static final String FIELD_JOBS = "Jobs";
}
