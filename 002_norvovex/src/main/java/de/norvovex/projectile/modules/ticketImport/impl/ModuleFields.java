/*
 * Holds the string keys under which ModuleImpl stores each Module property in its data object,
 * with one key per property.
 */
package de.norvovex.projectile.modules.ticketImport.impl;

public interface ModuleFields {
/**
 * Every ModuleImpl constructor also passes FIELD_NAME to AbstractEntityImpl, and the Name value
 * doubles as the entity id through getId.
 */
public static final String FIELD_NAME= "Name";
public static final String FIELD_IN_SERVER= "InServer";
public static final String FIELD_IN_CLIENT= "InClient";
public static final String FIELD_CLASSNAME= "Classname";
public static final String FIELD_CRON_EXPRESSION= "CronExpression";
/**
 * Each key is used by the getter, setter, getNull_ and setNull_ of its property alike. Changing a
 * value here changes where all four read and write.
 */
public static final String FIELD_START_CONDITION= "StartCondition";
public static final String FIELD_DELETE_ACTION= "DeleteAction";
public static final String FIELD_EMPLOYEE_REFERENCE= "EmployeeReference";
public static final String FIELD_MODULE_REFERENCE= "ModuleReference";
public static final String FIELD_CUSTOMER_REFERENCE= "CustomerReference";
public static final String FIELD_MAPPING_TYPE= "MappingType";
public static final String FIELD_MAPPING_SEVERITY= "MappingSeverity";
public static final String FIELD_MAPPING_STATUS= "MappingStatus";
public static final String FIELD_DEFAULT_TICKET_VALUES= "DefaultTicketValues";
public static final String FIELD_FIXED_TICKET_VALUES= "FixedTicketValues";
public static final String FIELD_TICKET_FIELD_DUPLICATES= "TicketFieldDuplicates";
public static final String FIELD_TICKET_FIELD_RENAMES= "TicketFieldRenames";
public static final String FIELD_ASSIGN_JOBS= "AssignJobs";
public static final String FIELD_PROJECT_REFERENCE= "ProjectReference";
public static final String FIELD_DEFAULT_JOB_VALUES= "DefaultJobValues";
public static final String FIELD_FIXED_JOB_VALUES= "FixedJobValues";
public static final String FIELD_JOB_FIELD_DUPLICATES= "JobFieldDuplicates";
public static final String FIELD_JOB_FIELD_RENAMES= "JobFieldRenames";
}
