/*
 * Access key for a chart action in project planning. The action name serves both as the key name
 * and as the lookup key of its localized caption in the Action bundle.
 */
package de.norvovex.projectPlanning.access;

import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

public class ProjectPlanningChartKey extends SimpleKey implements ProjectPlanningAcl {
/**********************************************************************
* Constructor
*********************************************************************/

public ProjectPlanningChartKey(String actionName) {
	super(PROJECT_CHART, actionName, new LocalizedString("Action", actionName));
}
}
