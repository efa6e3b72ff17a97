/*
 * Shared constants as byte, String and int values: level codes, period names, progress sources,
 * grouping keys and calculation types.
 */
package de.norvovex.modules.earnedValue;

public interface EarnedValueConstants {

	public final static byte PROJECT = 0;
	/**
	 * JOB is derived from PROJECT, so it is 1; changing PROJECT shifts JOB with it.
	 */
	public final static byte JOB = PROJECT + 1;
	
	
	/**
	 * Period names equal their constant names, so each value reads the same as its identifier.
	 */
	public final static String WEEKLY = "WEEKLY";
	public final static String MONTHLY = "MONTHLY";
	public final static String QUARTERLY = "QUARTERLY";
	public final static String YEARLY = "YEARLY";
	
	public final static String PROGRESS_FROM_JOB = "PROGRESS_FROM_JOB";
	public final static String PROGRESS_FROM_PROJECT = "PROGRESS_FROM_PROJECT";
	public final static String PROGRESS_FROM_PLAN = "PROGRESS_FROM_PLAN";
	public final static String PROGRESS_0_100 = "PROGRESS_0_100";
	
	public final static String GROUP_SUB_PROJECTS = "GROUP_SUB_PROJECTS";
	public final static String GROUP_JOB_PHASE = "GROUP_JOB_PHASE";
	public final static String GROUP_JOB_OCCUPATION = "GROUP_JOB_OCCUPATION";
	public final static String GROUP_JOB_EMPLOYEE = "GROUP_JOB_EMPLOYEE";
	
	// calculation type: 0 - 100%, from plan and actual
	
	public final static int CALCULATE_0_100 = 0;
	public final static int CALCULATE_PLAN_ACTUAL = 1;
	
	
}
