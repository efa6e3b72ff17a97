/*
 * Access key for a project chart action, built like the other key classes. The action name doubles
 * as the key name and as the caption lookup key in the Action bundle.
 */
package de.norvovex.projectPlanning.access;

import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

public class ProjectPlanningProjectChartKey extends SimpleKey implements ProjectPlanningAcl {
/**********************************************************************
* Constructor
*********************************************************************/

public ProjectPlanningProjectChartKey(String actionName) {
	super(CHART, actionName, new LocalizedString("Action", actionName));
}
}
