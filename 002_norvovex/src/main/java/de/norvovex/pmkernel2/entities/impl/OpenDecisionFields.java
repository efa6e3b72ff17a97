package de.norvovex.pmkernel2.entities.impl;

/**
 * Field names of an open decision.
 */
public interface OpenDecisionFields
{

	/**
	 * A unique ID for the decision.
	 */
	public static final String FIELD_ID = "Id";

	/**
	 * A description text for the decision.
	 */
	public static final String FIELD_DESCRIPTION = "Description";

	/**
	 * Reference to an issue the decision is related to.
	 */
	public static final String FIELD_PROJECT_ISSUE = "ProjectIssue";

	/**
	 * Whether the decision is checked.
	 */
	public static final String FIELD_CHECKED = "Checked";

	/**
	 * An arbitrary name for the decision.
	 */
	public static final String FIELD_NAME = "Name";

	/**
	 * Employee that created the decision.
	 */
	public static final String FIELD_CREATED_BY = "CreatedBy";

	/**
	 * Unit that created the decision.
	 */
	public static final String FIELD_CREATED_UNIT = "CreatedUnit";

	/**
	 * Person responsible for the next step.
	 */
	public static final String FIELD_NEXT_STEP_BY = "NextStepBy";

	/**
	 * Optional unit for the next step of the decision.
	 */
	public static final String FIELD_NEXT_STEP_UNIT = "NextStepUnit";

	/**
	 * Creation date of the decision.
	 */
	public static final String FIELD_CREATED_AT = "CreatedAt";

	/**
	 * Optional date for follow up.
	 */
	public static final String FIELD_FOLLOW_UP_DATE = "FollowUpDate";

	/**
	 * List of ToDos the decision depends on.
	 */
	public static final String FIELD_TO_DOS = "ToDos";

	/**
	 * The one who will be making the decision.
	 */
	public static final String FIELD_DECIDER = "Decider";

	/**
	 * Current or final state of the decision.
	 */
	public static final String FIELD_STATE = "State";

	/**
	 * The date the decision was made.
	 */
	public static final String FIELD_DECISION_DATE = "DecisionDate";

	/**
	 * Whether this alternative was selected.
	 */
	public static final String FIELD_SELECTED_DECISION = "SelectedDecision";

	/**
	 * Whether the decision was reported.
	 */
	public static final String FIELD_REPORTED = "Reported";

	/**
	 * A place for arbitrary notes.
	 */
	public static final String FIELD_NOTE = "Note";

	/**
	 * Optional place for notes.
	 */
	public static final String FIELD_TEXT1 = "Text1";

	/**
	 * Optional place for notes.
	 */
	public static final String FIELD_TEXT2 = "Text2";


}
