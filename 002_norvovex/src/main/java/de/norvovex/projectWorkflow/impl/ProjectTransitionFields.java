package de.norvovex.projectWorkflow.impl;

/**
 * One of the prerequisites to start a project transition is to fulfill the
 * condition of a "transition condition record". A transition condition record
 * is linked directly to a concrete transition. Just for convenience, it is
 * first possible to check the "transition rights conditions" to decide whether
 * the current user has the necessary rights to start the transition. This
 * transparent split helps to use also a pool of reusable conditions for rights.
 * When both conditions (rights and transition condition) are fulfilled, the
 * "transition allowed" flag decides whether the transition is denied or
 * allowed. It may make sense for testing purposes to completely disable the
 * (real) transition and to check only project state, project involvement
 * relation, rights, condition - but finally deny the transition for all users.
 * For the case the transition is finally not allowed, the deny reason can be
 * used to display a message to the user (in case he is not member of a specific
 * user group).
 */
public interface ProjectTransitionFields {
    /**
     * Field names in the transition document. The accessors in ProjectTransitionImpl read and
     * write through these names, so renaming one breaks stored data.
     */
    public static final String FIELD_NAME = "Name";
    /**
     * Set fields that are optional. Where a document lacks one, its getter returns a default and
     * its setter throws.
     */
    public static final String FIELD_SOURCE_META_STATES = "SourceMetaStates";
    public static final String FIELD_SOURCE_STATES = "SourceStates";
    public static final String FIELD_TARGET_META_STATES = "TargetMetaStates";
    public static final String FIELD_TARGET_STATES = "TargetStates";
    public static final String FIELD_TRANSITION_RIGHTS_CONDITIONS = "TransitionRightsConditions";
    /**
     * Stored as a link to a ConditionConfig entity.
     */
    public static final String FIELD_TRANSITION_CONDITION = "TransitionCondition";
    /**
     * Checked only after both the rights and transition conditions are met.
     */
    public static final String FIELD_TRANSITION_ALLOWED = "TransitionAllowed";
    public static final String FIELD_LOG_TRANSITION = "LogTransition";
    public static final String FIELD_DENY_REASON = "DenyReason";
    public static final String FIELD_NOTIFICATIONS = "Notifications";
    public static final String FIELD_POST_CHECK = "PostCheck";
    
}
