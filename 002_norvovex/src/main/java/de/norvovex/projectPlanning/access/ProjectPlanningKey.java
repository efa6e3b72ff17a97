/*
 * Access key for a plain project planning action, placed directly below PROJECT_PLANNING. The
 * action name serves as both the key name and the caption lookup key in the Action bundle.
 */
package de.norvovex.projectPlanning.access;

import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

public class ProjectPlanningKey extends SimpleKey implements ProjectPlanningAcl {
/**********************************************************************
* Constructor
*********************************************************************/

public ProjectPlanningKey(String actionName) {
	super(PROJECT_PLANNING, actionName, new LocalizedString("Action", actionName));
}
}
