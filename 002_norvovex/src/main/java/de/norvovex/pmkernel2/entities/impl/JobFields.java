/*
 * Collects the string keys used to name job fields as compile-time constants, so that code
 * implementing or referencing the interface shares one spelling of each key.
 */
package de.norvovex.pmkernel2.entities.impl;

/**
 * Interface fields are implicitly public, static and final, and an implementing class can use them
 * unqualified. Because the values are compile-time constants, the compiler inlines them into
 * callers, so changing one requires recompiling every user.
 */
public interface JobFields {

	public static final String FIELD_JOB = "Job";
	public static final String FIELD_PROCESS_ID = "ProcessId";
	public static final String FIELD_PROCESS = "Process";
	
	/**
	 * Each value repeats its constant's name in CamelCase without the FIELD_ prefix; for example,
	 * FIELD_BEGIN_DATE_PLANNING is "BeginDatePlanning".
	 */
	public static final String FIELD_NUMBER = "Number";
	
	public static final String FIELD_PROCESS_NUMBER = "ProcessNumber";
	public static final String FIELD_DESCRIPTION = "Description";
	public static final String FIELD_OCCUPATION = "Occupation";
	public static final String FIELD_PROJECT = "Project";
	public static final String FIELD_EXTERNAL = "External";
	public static final String FIELD_EMPLOYEE = "Employee";
	public static final String FIELD_BEGIN_DATE_PLANNING = "BeginDatePlanning";
	public static final String FIELD_END_DATE_PLANNING = "EndDatePlanning";
	public static final String FIELD_PROCESS_ESTIMATED_TIME = "ProcessEstimatedTime";
	public static final String FIELD_ESTIMATED_TIME = "EstimatedTime";
	public static final String FIELD_ACTUAL_TIME = "ActualTime";
	public static final String FIELD_TIME_TO_COMPLETION = "TimeToCompletion";
	public static final String FIELD_ASSESSABLE_TIME = "AssessableTime";
	public static final String FIELD_BILLED_TIME = "BilledTime";
	public static final String FIELD_STATE = "State";
	public static final String FIELD_PRIORITY = "Priority";
	public static final String FIELD_CLOSED = "Closed";
	public static final String FIELD_LINK = "Link";
	public static final String FIELD_FIXED = "Fixed";

	public static final String FIELD_FREE = "Free";
	public static final String FIELD_NOTE = "Note";
	/**
	 * These values keep the prefix exactly as written, so code should refer to the constants
	 * rather than retype the text.
	 */
	public static final String FIELD_MSPROJECT_ID = "MSProjectId";
	public static final String FIELD_MSPROJECT_RESSOURCE_ID = "MSProjectRessourceId";
	public static final String FIELD_MSPROJECT_DURATION = "MSProjectDuration";
	public static final String FIELD_MSPROJECT_SHARE = "MSProjectShare";
	public static final String FIELD_SORT_INDEX = "SortIndex";
	public static final String FIELD_AUTOMATED_RELEASE_FOR_TIME_TRACKER = "AutomatedReleaseForTimeTracker";
	public static final String FIELD_LAST_TIME_TRACKING = "LastTimeTracking";
	public static final String FIELD_STANDBY_MODE = "StandbyMode";
	public static final String FIELD_CLEARED_ESTIMATED_TIME = "ClearedEstimatedTime";
	public static final String FIELD_CLEARED_BEGIN_DATE_PLANNING = "ClearedBeginDatePlanning";
	public static final String FIELD_CLEARED_END_DATE_PLANNING = "ClearedEndDatePlanning";

}
