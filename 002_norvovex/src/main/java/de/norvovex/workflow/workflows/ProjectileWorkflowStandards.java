/*
 * Collects string keys that workflows use to store and read context variables, start arguments and
 * dialog fields. Lookups match these strings exactly, spaces and case included. Values like
 * "travel gros amount" must therefore stay unchanged wherever data was already persisted under
 * them. Fields of an interface are implicitly public static final, so implementing or referencing
 * classes share one set of values.
 */
package de.norvovex.workflow.workflows;

public interface ProjectileWorkflowStandards {

  // --- some generic entries

  final String START_DATE_VAR = "startDate";
  final String END_DATE_VAR = "endDate";

  /**
   * ProjectTimetrackingConfirmation stores and reads the period bounds as DateTime values under
   * BEGIN_VAR and END_VAR. It also passes them under these keys to the general timetracking
   * confirmation.
   */
  final String BEGIN_VAR = "begin";
  final String END_VAR = "end";
  final String ABSENCE_TYPE_VAR = "absenceType";
  final String ABSENCE_NUMBER_VAR = "absenceDays";
  final String HOLIDAYS_REMAINING = "remainingHoliday";
  /**
   * Holds a document link wrapped in a Value, both in the context and in the start arguments of
   * the follow-up workflow.
   */
  final String EMPLOYEE_LINK_VAR = "employeeLink";
  final String CALLING_EMPLOYEE_VAR = "callingEmployeeLink";
  final String JOB_LINK_VAR = "jobLink";

  final String OFFICIAL_TRAVEL_LINK_VAR = "officialTravel";
  final String TRAVEL_LINK_VAR = "travel";
  /**
   * Equals the literal "document" that the receipt and sales pipeline workflows use as their field
   * name. The two stay interchangeable only while the strings match.
   */
  final String DOCUMENT_LINK_VAR = "document";

  final String FOR_INV_LINE_LINK_VAR = "foreignInvoiceLine";

  final String TRAVEL_APPLICATIONLINK_VAR = "travelApplication";
  final String TRAVEL_APPLICATIONBEGIN_VAR = "travelApplicationBegin";
  final String TRAVEL_APPLICATIONEND_VAR = "travelApplicationEnd";
  final String PURPOSE_VAR = "Purpose";
  final String DESTINATION_VAR = "Destination";
  final String TRAVEL_RESOURCE_VAR = "TravelResource";
  final String TRAVEL_HEADER_VAR = "TravelHeader";
  final String TRAVEL_GROS_VAR = "travel gros amount";
  final String DOCUMENT_NET_VAR = "document net amount";

  /**
   * Read as a document link and compared with each time bit's project or top project during
   * approval.
   */
  final String PROJECT_LINK_VAR = "project";
  final String TOPPROJECT_LINK_VAR = "top project";
  final String TIME_ENTRY_LINK_VAR = "timeEntry";

  final String INVITER_LINK_VAR = "inviterLink";
  final String SOURCE_STATE = "sourceState";
  final String TARGET_STATE = "targetState";

  final String OFFER_LINK_VAR = "offer";
  final String INVOICE_LINK_VAR = "invoice";

  final String EXTRA_FIELD1 = "EF1";
  final String EXTRA_FIELD2 = "EF2";
  final String EXTRA_FIELD3 = "EF3";

  // --- "time sheets"
  final String MANDATORY_LEAVE = "mandatory_leave";
  final String OVERTIME = "overtime";
  final String OVERTIME_SUM = "overtime sum";

  final String TRANSFER_TIME = "transfer time";
  final String PAYOUT_TIME = "payout time";
  final String FORFEIT_TIME = "forfeit time";

  final String TARGET_WORKING_TIME = "TargetWorkingTime";
  final String ACTUAL_WORKING_TIME = "ActualWorkingTime";
  final String ACTUAL_WORKING_TIME_FOR_CAPACITY = "ActualWorkingTimeForCapacity";
  final String CAPACITY = "Capacity";
  final String WORKSPLACE = "Worksplace";
  final String TYPE = "SupplementType";
  final String SUPPLEMENT_LINK = "Supplement";
  final String FLEX_TIME = "flex time";

  // --- "business addons"
  final String USE_SPECIAL_AGB = "UseSpecialAGB";
  final String CHANGE_SUBS = "ChangeSubs";
  final String CHANGE_PARENTS = "ChangeParents";
  final String STATE_ON_REJECTION = "StateOnRejection";
  final String DOCUMENT_COMMENT = "DocumentComment";

}
