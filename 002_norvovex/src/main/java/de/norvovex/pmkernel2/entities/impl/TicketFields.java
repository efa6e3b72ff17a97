/*
 * Declares string constants that name ticket fields. As interface fields they are implicitly
 * public, static and final, so a class can refer to them by interface name or inherit them by
 * implementing the interface. Each value is the constant's words in CamelCase, so FIELD_NAME_LONG
 * is "NameLong".
 */
package de.norvovex.pmkernel2.entities.impl;

public interface TicketFields
{
    String FIELD_ID = "Id";
    String FIELD_MODULE_HEAD = "ModuleHead";
    String FIELD_NAME = "Name";
    String FIELD_NAME_LONG = "NameLong";
    String FIELD_DESCRIPTION = "Description";
    /**
     * Description2 to Description4 are separate keys, each distinct from Description.
     */
    String FIELD_DESCRIPTION2 = "Description2";
    String FIELD_DESCRIPTION3 = "Description3";
    String FIELD_DESCRIPTION4 = "Description4";
    String FIELD_CUSTOMER_DESCRIPTION = "CustomerDescription";
    String FIELD_IS_PUBLIC = "IsPublic";
    String FIELD_IS_PUBLIC2 = "IsPublic2";
    /**
     * Keyword and Keywords differ only by the trailing s and name different fields.
     */
    String FIELD_KEYWORD = "Keyword";
    String FIELD_KEYWORDS = "Keywords";
    String FIELD_TYPE = "Type";
    String FIELD_FOUND_BY = "FoundBy";
    String FIELD_FOUND_DATE = "FoundDate";
    String FIELD_SEVERITY = "Severity";
    String FIELD_STATUS = "Status";
    String FIELD_FOUND_VERSION_DATE = "FoundVersionDate";
    String FIELD_FOUND_VERSION = "FoundVersion";
    /**
     * Split over two lines, but the value is one string.
     */
    String FIELD_FIRST_OCCURRENCE_VERSION_DATE =
                    "FirstOccurrenceVersionDate";
    String FIELD_FIRST_OCCURRENCE_VERSION = "FirstOccurrenceVersion";
    String FIELD_FIXED_VERSION_DATE = "FixedVersionDate";
    String FIELD_FIXED_VERSION = "FixedVersion";
    /**
     * The plural keys Developers and Testers are distinct from the singular Developer and Tester
     * below.
     */
    String FIELD_DEVELOPERS = "Developers";
    String FIELD_TESTERS = "Testers";
    String FIELD_DESIGNERS = "Designers";
    String FIELD_DEVELOPER = "Developer";
    String FIELD_TESTER = "Tester";
    String FIELD_ESTIMATED_EFFORT = "EstimatedEffort";
    String FIELD_ESTIMATED_COSTS = "EstimatedCosts";
    String FIELD_BENEFIT = "Benefit";
    String FIELD_PROJECTS = "Projects";
    String FIELD_JOBS = "Jobs";
    String FIELD_RELATED_TICKETS = "RelatedTickets";
    String FIELD_IS_STANDARD_FEATURE = "IsStandardFeature";
    String FIELD_CUSTOMER = "Customer";
    String FIELD_SCHEDULED_FROM = "ScheduledFrom";
    String FIELD_SCHEDULED_TO = "ScheduledTo";
}
