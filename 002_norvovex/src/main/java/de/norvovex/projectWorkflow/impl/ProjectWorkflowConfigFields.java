/*
 * Declares thirty-nine string constants and nothing else, each naming one field of a project
 * workflow configuration by its stored spelling. Code that implements or references the interface
 * can use these names instead of repeating literal strings.
 */
package de.norvovex.projectWorkflow.impl;

/**
 * Interface fields are implicitly public, static and final, so the explicit modifiers change
 * nothing, and any implementing class can use the constants unqualified.
 */
public interface ProjectWorkflowConfigFields {

	/**
	 * The values are capitalized, unlike the lowercase names that ProjectTransitionSnapshot.has()
	 * accepts, so passing a constant such as FIELD_NAME there gives false because the comparison
	 * is case-sensitive.
	 */
	public final static String FIELD_NAME = "Name";
	public final static String FIELD_PASSIVE_STATES = "PassiveStates";
	public final static String FIELD_DESIGN_STATES = "DesignStates";
	public final static String FIELD_ACTIVE_STATES = "ActiveStates";
	public final static String FIELD_CLOSED_STATES = "ClosedStates";
	public final static String FIELD_INFORM_WHEN_RELEASED_TO_PLANNING = "InformWhenReleasedToPlanning";
	public final static String FIELD_INFORM_ON_RESOURCE_CLEARANCE = "InformOnResourceClearance";
	public final static String FIELD_START_WORKFLOW_ON_RESOURCE_CLEARANCE = "StartWorkflowOnResourceClearance";
	public final static String FIELD_RELEVANT_ABSENCES = "RelevantAbsences";
	public final static String FIELD_SHOW_BUTTON_ABSENT_TIMES_SHEET = "ShowButtonAbsentTimesSheet";
	public final static String FIELD_TRANSITIONS = "Transitions";
	public final static String FIELD_TRANSITION_WORKFLOWS = "TransitionWorkflows";
	public final static String FIELD_ABSENCE_APPLICATION_IN_PAST = "AbsenceApplicationInPast";
	public final static String FIELD_ABSENCE_APPLICATION_IN_PAST_WARNING = "AbsenceApplicationInPastWarning";
	public final static String FIELD_ABSENCE_APPLICATION_AGAIN = "AbsenceApplicationAgain";
	/**
	 * These three names differ only in their digit suffix, so each needs its own constant.
	 */
	public final static String FIELD_APPLICATION_EXTRA_FIELD1 = "ApplicationExtraField1";
	public final static String FIELD_APPLICATION_EXTRA_FIELD2 = "ApplicationExtraField2";
	public final static String FIELD_APPLICATION_EXTRA_FIELD3 = "ApplicationExtraField3";
	public final static String FIELD_NOTIFY_IN_SUBPROJECTS = "NotifyInSubprojects";
	public final static String FIELD_SEND_ABSENT_SHEET_TO_GROUP = "SendAbsentSheetToGroup";
	public final static String FIELD_SHOW_ABSENT_SHEET_IN_BALLOT_VIEW = "ShowAbsentSheetInBallotView";
	public final static String FIELD_SHOW_REMAINING_HOLIDAY_BALLOT_VIEW = "ShowRemainingHolidayBallotView";
	public final static String FIELD_COMMENT_REQUIRED_ABSENCE_TYPE = "CommentRequiredAbsenceType";
	public final static String FIELD_SHOW_TOP_PROJECT = "ShowTopProject";
	public final static String FIELD_MANDATORY_LEAVE_DAYS = "MandatoryLeaveDays";
	public final static String FIELD_MAIL_TYPE_ON_ASSIGNMENT_PROJECT_MANAGER = "MailTypeOnAssignmentProjectManager";
	public final static String FIELD_ABSENCE_APPLICATION_RAV = "AbsenceApplicationRav";
	public final static String FIELD_ABSENCE_COMMENT = "AbsenceComment";
	public final static String FIELD_SHOW_BOOKINGS = "ShowBookings";
	public final static String FIELD_HIDE_CHART_PARAMETER_DIALOG = "HideChartParameterDialog";
	public final static String FIELD_COMMENT_FIELD = "CommentField";
	public final static String FIELD_SELECT_TO_DELETE_ABSENCES = "SelectToDeleteAbsences";
	public final static String FIELD_ABSENCE_APPLICATION_MAX_DAYS = "AbsenceApplicationMaxDays";
	public final static String FIELD_TRACK_EMPLOYEE_PRESENCES_MAX_DAYS = "TrackEmployeePresencesMaxDays";
	public final static String FIELD_ALLOW_BACK_TO_PASSIVE = "AllowBackToPassive";
	/**
	 * The value keeps the underscore, so it is not the constant name camel-cased:
	 * FIELD_PROBABILITY_ADVANCE stands for "Probability_Advance", not "ProbabilityAdvance"; the
	 * next two constants follow the same pattern.
	 */
	public final static String FIELD_PROBABILITY_ADVANCE = "Probability_Advance";
	public final static String FIELD_PROBABILITY_ACTIVE = "Probability_Active";
	public final static String FIELD_PROBABILITY_LOST = "Probability_Lost";
	public final static String FIELD_VACATION_ENTITLEMENT_ONLY_CURRENT_YEAR = "VacationEntitlementOnlyCurrentYear";

}
