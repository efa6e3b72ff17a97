/*
 * Builds access keys beneath SET_STATUS, one per project activity name, each labelled by a
 * localized "Value.Activity" string.
 */
package de.norvovex.projectWorkflow.access;

import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

import de.norvovex.pmkernel.ProjectActivity;

public class ProjectStatusKey extends SimpleKey implements ProjectWorkflowAcl {


    public ProjectStatusKey(String activity) {
        super(SET_STATUS, activity, new LocalizedString("Value.Activity", activity));
    }

    /**
     * Yields the same key as the String constructor given activity.getName().
     */
    public ProjectStatusKey(ProjectActivity activity) {
        super(SET_STATUS, activity.getName(), new LocalizedString("Value.Activity", activity.getName()));
    }

}
