/*
 * Holds the string keys used for Meeting fields, so code can refer to each field through a named
 * constant instead of repeating the literal key.
 */
package de.norvovex.pmkernel2.entities.impl;

/**
 * Mapping of field names.
 */
public interface MeetingFields {

  /**
   * Interface fields are implicitly public static final, so any class can read these as
   * MeetingFields.FIELD_ID or inherit them by implementing the interface.
   */
  String FIELD_ID = "Id";

  String FIELD_TITLE = "Title";

  String FIELD_TOPIC = "Topic";

  String FIELD_LOCATION = "Location";

  String FIELD_START = "Start";

  String FIELD_END = "End";

  String FIELD_ATTENDEES_CUSTOMER = "AttendeesCustomer";

  String FIELD_ATTENDEES_CLIENT = "AttendeesClient";

  String FIELD_ATTENDEES_PARTNER = "AttendeesPartner";

  String FIELD_PARENT_MEETING = "ParentMeeting";

  String FIELD_SUB_MEETINGS = "SubMeetings";

  String FIELD_NOTES = "Notes";

  String FIELD_TYPE = "Type";

  String FIELD_TIME = "Time";

  String FIELD_INVITED_BY = "InvitedBy";

  String FIELD_RECORDED_BY = "RecordedBy";

  String FIELD_DISTRIBUTION = "Distribution";

  String FIELD_DISTRIBUTION_CONTACTS = "DistributionContacts";

  String FIELD_ENTRIES = "Entries";

  String FIELD_PROJECTS = "Projects";

  String FIELD_PROJECT_ISSUES = "ProjectIssues";

  String FIELD_TODOS = "Todos";

  String FIELD_PROGRAMS = "Programs";

  String FIELD_PORTFOLIOS = "Portfolios";

  String FIELD_CUSTOMERS = "Customers";

  String FIELD_CLOSED = "Closed";
}
