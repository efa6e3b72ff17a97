package de.norvovex.projectWorkflow.impl;

import com.cyteto.v20.condition.ConditionConfig;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.entity.base.DocumentNamedDataSupport;
import com.cyteto.v20.entity.base.NamedDataSupport;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.projectWorkflow.ProjectTransition;
import de.norvovex.projectWorkflow.ProjectWorkflowConfigRealmType;

import java.util.Collection;

/**
 * A transition from a project state to a new project state. This config does not
 * actually change the state of the project!
 */
public class ProjectTransitionImpl extends AbstractEntityImpl implements ProjectTransition, ProjectTransitionFields {


    /**
     * Every constructor uses FIELD_NAME as the naming field, which ties the entity's identity to
     * getName.
     */
    public ProjectTransitionImpl(EntityRealm realm, NamedDataSupport impl) {
        super(realm, ProjectWorkflowConfigRealmType.PROJECT_TRANSITION, impl, FIELD_NAME);
    }


    public ProjectTransitionImpl(EntityRealm realm, Document doc) {
        // The realm must be an AbstractEntityRealm, or the cast throws ClassCastException.
        super(realm, ProjectWorkflowConfigRealmType.PROJECT_TRANSITION, new DocumentNamedDataSupport((AbstractEntityRealm) realm, doc), FIELD_NAME);
    }


    /**
     * Constructor to build an object that is not in the datastore.
     */
    public ProjectTransitionImpl(EntityRealm realm) {
        // Data lives only in memory until it is stored.
        super(realm, ProjectWorkflowConfigRealmType.PROJECT_TRANSITION, new SimpleNamedDataSupport(), FIELD_NAME);
    }


    public ProjectTransitionImpl(EntityRealm realm, AbstractEntityImpl byImpl) {
        // Shares the other entity's data and does not copy it.
        super(realm, ProjectWorkflowConfigRealmType.PROJECT_TRANSITION, byImpl.getData(), FIELD_NAME);
    }


    public ProjectTransitionImpl(ProjectTransition master, ProjectTransition child) {
        // Both arguments must be ProjectTransitionImpl, or the casts throw ClassCastException.
        super((ProjectTransitionImpl) master, (ProjectTransitionImpl) child);
    }


    /**
     * Gets a unique name for this project transition. This name is cryptic and should not be
     * shown to end users. Instead, it is just used internally to identify a unique project
     * transition in a super-ordinated workflow config.
     * <br><br>@return A unique name.
     */
    public String getName() {
        return data.stringValue(FIELD_NAME);
    }


    /**
     * Sets a unique name for this project transition. This name is cryptic and should not be
     * shown to end users. Instead, it is just used internally to identify a unique project
     * transition in a super-ordinated workflow config.
     */
    public void setName(String value) {
        data.setValue(FIELD_NAME, value);
    }

    
    /**
     * Determines whether the field 'Name' is not set. A field that is not set (null)
     * is different from the content of the field being just an empty string. See also setNull_...()
     * method.
     */
    public boolean getNull_Name() {
        return data.getNull(FIELD_NAME);
    }

    
    /**
     * Sets the field 'Name' to be empty (null) instead of setting it to an empty string.
     * To distinguish between null-value and empty string, see getNull_...() method.
     */
    public void setNull_Name() {
        data.setNull(FIELD_NAME);
    }


    /**
     * Gets the source meta states for the transition. The transition can be
     * executed on projects with the given meta states. If no meta states are
     * given, the transition can be executed in every project state (but still 
     * subject to the source states).
     */
    public Collection getSourceMetaStates() {
        // Optional field. A document without it gives the shared default collection instead of
        // failing.
        if (data.has(FIELD_SOURCE_META_STATES)) {
                return data.collectionValue(FIELD_SOURCE_META_STATES);
        } else {
            return DEFAULT_SourceMetaStates;
        }
    }


    /**
     * Sets the source meta states for the transition. The transition can be
     * executed on projects with the given meta states. If no meta states are
     * given, the transition can be executed in every project state (but still 
     * subject to the source states).
     */
    public void setSourceMetaStates(Collection values) {
        // Unlike setNotifications, this writes only when the document defines the field; otherwise
        // it throws and names the entity's caption.
        if (data.has(FIELD_SOURCE_META_STATES)) {
            data.setValue(FIELD_SOURCE_META_STATES, values);
        } else {
           throw new RuntimeException("Cannot set value in field '"
                    + FIELD_SOURCE_META_STATES + "'."
                    + "Field does not exist in '"
                    + getCaption(true)
                    + "'");
        }
    }

    
    /**
     * Determines whether the field 'SourceMetaStates' is not set. A field that is not set (null)
     * is different from the content of the field being just an empty string. See also setNull_...()
     * method.
     */
    public boolean getNull_SourceMetaStates() {
        // A field the document does not define counts as unset.
        if (data.has(FIELD_SOURCE_META_STATES)) {
            return data.getNull(FIELD_SOURCE_META_STATES);
        } else {
            return true;
        }
    }

    
    /**
     * Sets the field 'SourceMetaStates' to be empty (null) instead of setting it to an empty string.
     * To distinguish between null-value and empty string, see getNull_...() method.
     */
    public void setNull_SourceMetaStates() {
        // Does not check whether the field exists, unlike the setter and getNull.
        data.setNull(FIELD_SOURCE_META_STATES);
    }


    /**
     * Gets the specific source states for the transition. The transition can be
     * executed on projects with the given state. If no meta states are
     * given, the transition can be executed in every meta state(but still 
     * subject to the source meta states).
     */
    public Collection getSourceStates() {
        // Falls back to the default when the document has no such field.
        if (data.has(FIELD_SOURCE_STATES)) {
                return data.collectionValue(FIELD_SOURCE_STATES);
        } else {
            return DEFAULT_SourceStates;
        }
    }


    /**
     * Sets the specific source states for the transition. The transition can be
     * executed on projects with the given state. If no meta states are
     * given, the transition can be executed in every meta state(but still 
     * subject to the source meta states).
     */
    public void setSourceStates(Collection values) {
        // Throws when the document does not define the field.
        if (data.has(FIELD_SOURCE_STATES)) {
            data.setValue(FIELD_SOURCE_STATES, values);
        } else {
           throw new RuntimeException("Cannot set value in field '"
                    + FIELD_SOURCE_STATES + "'."
                    + "Field does not exist in '"
                    + getCaption(true)
                    + "'");
        }
    }

    
    /**
     * Determines whether the field 'SourceStates' is not set. A field that is not set (null)
     * is different from the content of the field being just an empty string. See also setNull_...()
     * method.
     */
    public boolean getNull_SourceStates() {
        // A field the document does not define counts as unset.
        if (data.has(FIELD_SOURCE_STATES)) {
            return data.getNull(FIELD_SOURCE_STATES);
        } else {
            return true;
        }
    }

    
    /**
     * Sets the field 'SourceStates' to be empty (null) instead of setting it to an empty string.
     * To distinguish between null-value and empty string, see getNull_...() method.
     */
    public void setNull_SourceStates() {
        // Does not check whether the field exists.
        data.setNull(FIELD_SOURCE_STATES);
    }


    /**
     * Gets the target meta states for the transition. The transition can be
     * executed only if the project is mapped to one of the given meta states.
     * Note that it is <em>not</em> required that all meta states are reached
     * at once! That is, it is perfectly fine to have just one transition, 
     * e.g. for pending, although the pending status belongs to several
     * meta states. Moreover, if no meta states are
     * given, the transition can end in every project state (but still 
     * subject to the target transitions).
     */
    public Collection getTargetMetaStates() {
        // Falls back to the default when the document has no such field.
        if (data.has(FIELD_TARGET_META_STATES)) {
                return data.collectionValue(FIELD_TARGET_META_STATES);
        } else {
            return DEFAULT_TargetMetaStates;
        }
    }


    /**
     * Sets the target meta states for the transition. The transition can be
     * executed only if the project is mapped to one of the given meta states.
     * Note that it is <em>not</em> required that all meta states are reached
     * at once! That is, it is perfectly fine to have just one transition, 
     * e.g. for pending, although the pending status belongs to several
     * meta states. Moreover, if no meta states are
     * given, the transition can end in every project state (but still 
     * subject to the target transitions).
     */
    public void setTargetMetaStates(Collection values) {
        // Throws when the document does not define the field.
        if (data.has(FIELD_TARGET_META_STATES)) {
            data.setValue(FIELD_TARGET_META_STATES, values);
        } else {
           throw new RuntimeException("Cannot set value in field '"
                    + FIELD_TARGET_META_STATES + "'."
                    + "Field does not exist in '"
                    + getCaption(true)
                    + "'");
        }
    }

    
    /**
     * Determines whether the field 'TargetMetaStates' is not set. A field that is not set (null)
     * is different from the content of the field being just an empty string. See also setNull_...()
     * method.
     */
    public boolean getNull_TargetMetaStates() {
        // A field the document does not define counts as unset.
        if (data.has(FIELD_TARGET_META_STATES)) {
            return data.getNull(FIELD_TARGET_META_STATES);
        } else {
            return true;
        }
    }

    
    /**
     * Sets the field 'TargetMetaStates' to be empty (null) instead of setting it to an empty string.
     * To distinguish between null-value and empty string, see getNull_...() method.
     */
    public void setNull_TargetMetaStates() {
        // Does not check whether the field exists.
        data.setNull(FIELD_TARGET_META_STATES);
    }


    /**
     * Gets the target states for the transition. The transition can be
     * executed only if the project is mapped to one of the given states.
     * In case of specific target states, a meta state will automatically 
     * be chosen for the first target state, if no meta states are given.This
     * will be used in the logically concluding transition where a project
     * transitions to done. Moreover, in case meta states are given, these
     * are checked against the given target state, it it is set.
     */
    public Collection getTargetStates() {
        // Falls back to the default when the document has no such field.
        if (data.has(FIELD_TARGET_STATES)) {
                return data.collectionValue(FIELD_TARGET_STATES);
        } else {
            return DEFAULT_TargetStates;
        }
    }


    /**
     * Sets the target states for the transition. The transition can be
     * executed only if the project is mapped to one of the given states.
     * In case of specific target states, a meta state will automatically 
     * be chosen for the first target state, if no meta states are given.This
     * will be used in the logically concluding transition where a project
     * transitions to done. Moreover, in case meta states are given, these
     * are checked against the given target state, it it is set.
     */
    public void setTargetStates(Collection values) {
        // Throws when the document does not define the field.
        if (data.has(FIELD_TARGET_STATES)) {
            data.setValue(FIELD_TARGET_STATES, values);
        } else {
           throw new RuntimeException("Cannot set value in field '"
                    + FIELD_TARGET_STATES + "'."
                    + "Field does not exist in '"
                    + getCaption(true)
                    + "'");
        }
    }

    
    /**
     * Determines whether the field 'TargetStates' is not set. A field that is not set (null)
     * is different from the content of the field being just an empty string. See also setNull_...()
     * method.
     */
    public boolean getNull_TargetStates() {
        // A field the document does not define counts as unset.
        if (data.has(FIELD_TARGET_STATES)) {
            return data.getNull(FIELD_TARGET_STATES);
        } else {
            return true;
        }
    }

    
    /**
     * Sets the field 'TargetStates' to be empty (null) instead of setting it to an empty string.
     * To distinguish between null-value and empty string, see getNull_...() method.
     */
    public void setNull_TargetStates() {
        // Does not check whether the field exists.
        data.setNull(FIELD_TARGET_STATES);
    }


    /**
     * Gets the conditions for checking the given users rights, that is, role.
     * This condition will be evaluated with context ConditionContext.TransitionRightsCondition.
     * Rights should not be checked in the transition condition.
     */
    public Collection getTransitionRightsConditions() {
        // Falls back to the default when the document has no such field.
        if (data.has(FIELD_TRANSITION_RIGHTS_CONDITIONS)) {
                return data.collectionValue(FIELD_TRANSITION_RIGHTS_CONDITIONS);
        } else {
            return DEFAULT_TransitionRightsConditions;
        }
    }


    /**
     * Sets the conditions for checking the given users rights, that is, role.
     * This condition will be evaluated with context ConditionContext.TransitionRightsCondition.
     * Rights should not be checked in the transition condition.
     */
    public void setTransitionRightsConditions(Collection values) {
        // Throws when the document does not define the field.
        if (data.has(FIELD_TRANSITION_RIGHTS_CONDITIONS)) {
            data.setValue(FIELD_TRANSITION_RIGHTS_CONDITIONS, values);
        } else {
           throw new RuntimeException("Cannot set value in field '"
                    + FIELD_TRANSITION_RIGHTS_CONDITIONS + "'."
                    + "Field does not exist in '"
                    + getCaption(true)
                    + "'");
        }
    }

    
    /**
     * Determines whether the field 'TransitionRightsConditions' is not set. A field that is not set (null)
     * is different from the content of the field being just an empty string. See also setNull_...()
     * method.
     */
    public boolean getNull_TransitionRightsConditions() {
        // A field the document does not define counts as unset.
        if (data.has(FIELD_TRANSITION_RIGHTS_CONDITIONS)) {
            return data.getNull(FIELD_TRANSITION_RIGHTS_CONDITIONS);
        } else {
            return true;
        }
    }

    
    /**
     * Sets the field 'TransitionRightsConditions' to be empty (null) instead of setting it to an empty string.
     * To distinguish between null-value and empty string, see getNull_...() method.
     */
    public void setNull_TransitionRightsConditions() {
        // Does not check whether the field exists.
        data.setNull(FIELD_TRANSITION_RIGHTS_CONDITIONS);
    }


    /**
     * Gets the condition for checking whether a transition from source state
     * to target state is allowed for a given project.
     * This condition is evaluated with context ConditionContext.TransitionCondition. 
     * That is, it should check project constellation properties, such as
     * budget, allocation, or project properties, such as maturity, etc.
     */
    public ConditionConfig getTransitionCondition() throws DataNotFoundException {
        // Resolves the link, which throws DataNotFoundException when the target cannot be found.
        // The cast expects a ConditionConfig.
        return (ConditionConfig) data.entityValue(FIELD_TRANSITION_CONDITION);
    }


    /**
     * Sets the condition for checking whether a transition from source state
     * to target state is allowed for a given project.
     * This condition is evaluated with context ConditionContext.TransitionCondition. 
     * That is, it should check project constellation properties, such as
     * budget, allocation, or project properties, such as maturity, etc.
     */
    public void setTransitionCondition(ConditionConfig value) {
        data.setValue(FIELD_TRANSITION_CONDITION, value);
    }


    /**
     * Determines whether the field 'TransitionCondition' is not set. A field that is not set (null)
     * is different from the content of the field being just an empty string. See also setNull_...()
     * method.
     */
    public boolean getNull_TransitionCondition() {
        // Check this before calling the getter to avoid a failed lookup.
        return data.getNull(FIELD_TRANSITION_CONDITION);
    }


    /**
     * Sets the field 'TransitionCondition' to be empty (null) instead of setting it to an empty string.
     * To distinguish between null-value and empty string, see getNull_...() method.
     */
    public void setNull_TransitionCondition() {
        data.setNull(FIELD_TRANSITION_CONDITION);
    }


    /*
     * Determines whether the transition is allowed anyway. may be useful for
     * test purposes. This flag can be used to completely disable a transition
     * for all users.
     */
    public boolean getTransitionAllowed() {
        // When the field is null, the result depends on how the data layer reads a missing
        // boolean; use getNull_TransitionAllowed to tell them apart.
        return data.booleanValue(FIELD_TRANSITION_ALLOWED);
    }


    /*
     * Determines whether the transition is allowed anyway. may be useful for
     * test purposes. This flag can be used to completely disable a transition
     * for all users.
     */
    public void setTransitionAllowed(boolean value) {
        data.setValue(FIELD_TRANSITION_ALLOWED, value);
    }


    /**
     * Determines whether the field 'TransitionAllowed' is not set. A field that is not set (null)
     * is different from the content of the field being just an empty string. See also setNull_...()
     * method.
     */
    public boolean getNull_TransitionAllowed() {
        return data.getNull(FIELD_TRANSITION_ALLOWED);
    }

    
    /**
     * Sets the field 'TransitionAllowed' to be empty (null) instead of setting it to an empty string.
     * To distinguish between null-value and empty string, see getNull_...() method.
     */
    public void setNull_TransitionAllowed() {
        data.setNull(FIELD_TRANSITION_ALLOWED);
    }


    /*
     * Determines whether the transition is logged. If a transition is logged,
     * respective tokens are generated that can be reviewed by administrators,
     * though not by normal users. The normal end users view can thereby be kept
     * clean from technical details.
     */
    public boolean getLogTransition() {
        // A null field reads as whatever booleanValue returns for null; check
        // getNull_LogTransition to tell them apart.
        return data.booleanValue(FIELD_LOG_TRANSITION);
    }


    /*
     * Determines whether the transition is logged. If a transition is logged,
     * respective tokens are generated that can be reviewed by administrators,
     * though not by normal users. The normal end users view can thereby be kept
     * clean from technical details.
     */
    public void setLogTransition(boolean value) {
        data.setValue(FIELD_LOG_TRANSITION, value);
    }


    /**
     * Determines whether the field 'LogTransition' is not set. A field that is not set (null)
     * is different from the content of the field being just an empty string. See also setNull_...()
     * method.
     */
    public boolean getNull_LogTransition() {
        return data.getNull(FIELD_LOG_TRANSITION);
    }

    
    /**
     * Sets the field 'LogTransition' to be empty (null) instead of setting it to an empty string.
     * To distinguish between null-value and empty string, see getNull_...() method.
     */
    public void setNull_LogTransition() {
        data.setNull(FIELD_LOG_TRANSITION);
    }


    /*
     * Gets the reason why a given transition is denied, such as "project
     * budget too high", "required rights missing", etc. The deny reason will be
     * shown in the client UI to the user.
     */
    public String getDenyReason() {
        return data.stringValue(FIELD_DENY_REASON);
    }


    /*
     * Sets the reason why a given transition is denied, such as "project
     * budget too high", "required rights missing", etc. The deny reason will be
     * shown in the client UI to the user.
     */
    public void setDenyReason(String value) {
        data.setValue(FIELD_DENY_REASON, value);
    }


    /**
     * Determines whether the field 'DenyReason' is not set. A field that is not set (null)
     * is different from the content of the field being just an empty string. See also setNull_...()
     * method.
     */
    public boolean getNull_DenyReason() {
        return data.getNull(FIELD_DENY_REASON);
    }

    
    /**
     * Sets the field 'DenyReason' to be empty (null) instead of setting it to an empty string.
     * To distinguish between null-value and empty string, see getNull_...() method.
     */
    public void setNull_DenyReason() {
        data.setNull(FIELD_DENY_REASON);
    }


    /*
     * Gets notifications directly attached to the project transition that will
     * be sent in addition to the generic project status notification. These
     * transition-specific notifications can be used if a stakeholder for the
     * transition differs from the global stakeholders for a final (or
     * interesting) state.
     * <br>
     * <br>
     * A notifications must have defined a JEL that will bepre-evaluated by the
     * notification core. Mandatory variables for the notifications (as receiver
     * or receiverLink) will be set according to the default collaborators of
     * the meta state that is denoted by the (then given) target state. A
     * notification without given target state must define receiver conditions
     * or links if a notification consumer is necessary. A complete arrangement
     * of test user notification is also possible
     * <br>
     * <br>
     * All notifications from NotificationCenter must be derived from
     * NotificationBase whose OntologyLanguage is augmented with additional
     * notification variables, such as the RoleAssignmentSet of a
     * SimpleWorkflow. The JEL can access all properties and exposed methods of
     * Document, Notification, and all added additional objects.
     */
    public Collection getNotifications() {
        // No existence check or default here, unlike the state and rights fields.
        return data.collectionValue(FIELD_NOTIFICATIONS);
    }


    /*
     * Sets notifications directly attached to the project transition that will
     * be sent in addition to the generic project status notification. These
     * transition-specific notifications can be used if a stakeholder for the
     * transition differs from the global stakeholders for a final (or
     * interesting) state.
     * <br>
     * <br>
     * A notifications must have defined a JEL that will bepre-evaluated by the
     * notification core. Mandatory variables for the notifications (as receiver
     * or receiverLink) will be set according to the default collaborators of
     * the meta state that is denoted by the (then given) target state. A
     * notification without given target state must define receiver conditions
     * or links if a notification consumer is necessary. A complete arrangement
     * of test user notification is also possible
     * <br>
     * <br>
     * All notifications from NotificationCenter must be derived from
     * NotificationBase whose OntologyLanguage is augmented with additional
     * notification variables, such as the RoleAssignmentSet of a
     * SimpleWorkflow. The JEL can access all properties and exposed methods of
     * Document, Notification, and all added additional objects.
     */
    public void setNotifications(Collection values) {
        // Writes without checking that the field exists.
        data.setValue(FIELD_NOTIFICATIONS, values);
    }


    /**
     * Determines whether the field 'Notifications' is not set. A field that is not set (null)
     * is different from the content of the field being just an empty string. See also setNull_...()
     * method.
     */
    public boolean getNull_Notifications() {
        return data.getNull(FIELD_NOTIFICATIONS);
    }

    
    /**
     * Sets the field 'Notifications' to be empty (null) instead of setting it to an empty string.
     * To distinguish between null-value and empty string, see getNull_...() method.
     */
    public void setNull_Notifications() {
        data.setNull(FIELD_NOTIFICATIONS);
    }


    /*
     * Determines whether a post-execution consistency check is performed on
     * this project transition. For example, on winning project transition,
     * condition can be checked. A non-compliance will set the state on pending
     * pre-sale. If the project is in a "normal" pending state, it will be
     * switched to the first normal pending state.
     */
    public boolean getPostCheck() {
        // A null field reads as whatever booleanValue returns for null; check getNull_PostCheck to
        // tell them apart.
        return data.booleanValue(FIELD_POST_CHECK);
    }


    /*
     * Determines whether a post-execution consistency check is performed on
     * this project transition. For example, on winning project transition,
     * condition can be checked. A non-compliance will set the state on pending
     * pre-sale. If the project is in a "normal" pending state, it will be
     * switched to the first normal pending state.
     */
    public void setPostCheck(boolean value) {
        data.setValue(FIELD_POST_CHECK, value);
    }


    /**
     * Determines whether the field 'PostCheck' is not set. A field that is not set (null)
     * is different from the content of the field being just an empty string. See also setNull_...()
     * method.
     */
    public boolean getNull_PostCheck() {
        return data.getNull(FIELD_POST_CHECK);
    }

    
    /**
     * Sets the field 'PostCheck' to be empty (null) instead of setting it to an empty string.
     * To distinguish between null-value and empty string, see getNull_...() method.
     */
    public void setNull_PostCheck() {
        data.setNull(FIELD_POST_CHECK);
    }


    /**
     * The id is the transition name, so renaming a transition changes its identity within the
     * workflow config.
     */
    public String getId() {
        return getName();
    }


    /**
     * Same as setName; the two cannot differ.
     */
    public void setId(String value) {
        setName(value);
    }




}
