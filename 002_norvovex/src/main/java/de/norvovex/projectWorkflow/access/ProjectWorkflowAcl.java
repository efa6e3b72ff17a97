/*
 * Declares the key chain PM, PROJECT_WORKFLOW, SET_STATUS and the action name prefix that
 * migration looks for.
 */
package de.norvovex.projectWorkflow.access;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

import de.norvovex.pmkernel2.access.PmAcl;

public interface ProjectWorkflowAcl extends PmAcl {

    static final AccessControlKey PROJECT_WORKFLOW = new SimpleKey(
            PM, "projectWorkflow",
            new LocalizedString("ACL", "Base for project workflow functionality"));


    static final AccessControlKey SET_STATUS = new SimpleKey(
            PROJECT_WORKFLOW, "setStatus",
            new LocalizedString("ACL", "Set project status"));

    /**
     * Matched at the start of old action names. The rest of the name is taken as the activity.
     */
    static final String ACTION_SET_PROJECT_ACTIVITY_PREFIX = "SetProjectActivity_";

}
