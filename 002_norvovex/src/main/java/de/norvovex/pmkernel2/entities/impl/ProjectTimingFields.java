/*
 * Eight String constants naming the fields of a project timing. Each one equals the literal
 * ProjectTimingImpl passes to its data support for the same field.
 */
package de.norvovex.pmkernel2.entities.impl;

public interface ProjectTimingFields {
    
	String FIELD_JOB_A = "JobA";	
	String FIELD_JOB_B = "JobB";	
	String FIELD_PROJECT = "Project";	
	String FIELD_PROJECT_ORDER = "ProjectOrder";	
	String FIELD_MIN_TIME = "MinTime";	
	String FIELD_MAX_TIME = "MaxTime";	
	String FIELD_DAYS_PER_WEEK = "DaysPerWeek";	
	String FIELD_NOTE = "Note";	

}
