/*
 * Byte codes shared across the project planning module: view modes, the presentation targets
 * chosen in PresentCalculationResult, and chart identifiers.
 */
package de.norvovex.projectPlanning;

/**
 * Collection of constants for the applications of the projectPlanning module
 */
public interface ProjectPlanningConstants {

	static final byte VIEWMODE_GANTT = 0;
	static final byte VIEWMODE_TIME_PLANNING = 1;

	/**
	 * Values of the version passed to PresentCalculationResult; perform dispatches on exactly
	 * these three.
	 */
	static final byte MAINVIEW = 0;
	static final byte PROJECTTABLE = 1;
	static final byte GUI5 = 2;

	/**
	 * The chart codes skip 8 to 10, so code that relies on a contiguous range of values would meet
	 * gaps.
	 */
	static final byte CHART_STRUCTURE_CHART = 1;
	static final byte CHART_CRITICAL_PATH_PLANNING = 2;
	static final byte CHART_PRODUCING_CHART_2 = 3;
	static final byte CHART_CAPACITY_CHART_2 = 4;
	static final byte CHART_CALENDAR_OVERVIEW_CHART_2 = 5;
	static final byte CHART_GANTT_DELTA = 6;
	static final byte CHART_EARNED_VALUE_CHART = 7;
	static final byte CHART_PROJECT_OVERVIEW = 11;
	static final byte CHART_PROJECT_DELTA = 12;
	static final byte CHART_JOB_DELTA = 13;
	static final byte CHART_MTA = 14;
	static final byte CHART_COMPLETION_LEVEL = 15;
	static final byte CHART_EMPLOYEE_OCCUPATION = 16;
	static final byte CHART_UTILIZATION = 17;
	static final byte CHART_TIMESHEET_DSK = 18;
	static final byte CHART_TIMESHEET_DSK2 = 19;
	static final byte CHART_TIMESHEET_DSK3 = 20;
	static final byte CHART_TIMESHEET_DSK4 = 21;
	static final byte CHART_PROJECT_UTILIZATION = 22;
	static final byte CHART_GANTT_VIEW = 23;
	static final byte CHART_PROCESS_DELTA = 24;
	static final byte CHART_EARNED_VALUE_CHART2 = 25;
	static final byte CHART_DAILY_TRACKED = 26;
	static final byte CHART_PROJECT_MONTHLY = 27;
	/**
	 * Interface fields are implicitly public static final, so this one is a constant like the
	 * rest.
	 */
	final byte CHART_CAPACITY_CHART_4 = 28;

}
