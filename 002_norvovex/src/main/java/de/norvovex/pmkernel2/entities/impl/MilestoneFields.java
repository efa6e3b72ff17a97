/*
 * Names the keys under which MilestoneImpl reads and writes each milestone field in its
 * NamedDataSupport. FIELD_MILESTONE is also handed to the superclass constructor, and getId and
 * setId work through it.
 */
package de.norvovex.pmkernel2.entities.impl;

public interface MilestoneFields {

	public final static String FIELD_MILESTONE = "Milestone";
	public final static String FIELD_NUMBER = "Number";
	public final static String FIELD_DESCRIPTION = "Description";
	public final static String FIELD_PROJECT = "Project";
	public final static String FIELD_DATE = "Date";
	public final static String FIELD_EMPLOYEE = "Employee";
	public final static String FIELD_DEFINITION_DATE = "DefinitionDate";
	public final static String FIELD_NOTE = "Note";
	public final static String FIELD_DEADLINES = "Deadlines";
	public final static String FIELD_MSPROJECT_ID = "MSProjectId";
	public final static String FIELD_SORT_INDEX = "SortIndex";
	public final static String FIELD_FIXED = "Fixed";

}
