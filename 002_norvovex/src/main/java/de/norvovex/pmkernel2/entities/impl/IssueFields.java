/*
 * Gathers the stored field names of an issue entity as string constants, so code that reads or
 * writes an issue's fields by name can share one spelling for each field.
 */
package de.norvovex.pmkernel2.entities.impl;

public interface IssueFields {

    public static final String FIELD_ID = "Id";
    public static final String FIELD_CALL = "Call";
    public static final String FIELD_NAME = "Name";
    public static final String FIELD_PRIORITY = "Priority";
    public static final String FIELD_STATE = "State";
    public static final String FIELD_DEADLINE = "Deadline";
    public static final String FIELD_NOTE = "Note";
    public static final String FIELD_TICKET = "Ticket";
    public static final String FIELD_RESPONSIBLE = "Responsible";
    public static final String FIELD_MESSAGES = "Messages";

}
