/*
 * Migrates project planning permissions that were kept as named actions into access-control keys.
 * migrate first passes the name through fixForRemigration with the old and new prefixes. It then
 * deletes the whole-calculation action, turns other ProjectPlanning_ actions into chart,
 * project-chart or plain project planning keys, and reports through its return value whether it
 * handled the name.
 */
package de.norvovex.projectPlanning.access;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.acl.AccessControlList;
import com.cyteto.v20.access.acl.migration.AbstractMigrationPlugin;
import com.cyteto.v20.application.ActionManager;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.util.StringUtils;

public class ProjectPlanningAccessManager extends AbstractMigrationPlugin implements ProjectPlanningAcl, ApplicationComponent {
/**********************************************************************
* Constructor
*********************************************************************/

public ProjectPlanningAccessManager(AccessControlList accessControlList,
                        ActionManager actionManager) {
	super(accessControlList, actionManager);
}

/**
 * Returns true when it deleted or migrated the action. It returns false for
 * ProjectPlanning_ShowNew and for any name without the ProjectPlanning_ prefix, leaving those
 * untouched.
 */
public boolean migrate(String actionName, Application application)
                   throws DatastoreException, AccessException, ApplicationException {
  actionName= fixForRemigration(actionName, "documentActions.ProjectPlanning.", "ProjectPlanning_", application);
  // This exact name is tested before the prefix branch because it also starts with
  // ProjectPlanning_; it is deleted rather than migrated.
  if(actionName.equals("ProjectPlanning_WholeCalculation")) {
    actionManager.delete(actionName);
    return true;
  } else if(actionName.startsWith("ProjectPlanning_") && !actionName.equals("ProjectPlanning_ShowNew")) {
    String subActionName= StringUtils.after(actionName, "ProjectPlanning_");
    // For example, ProjectPlanning_Chart_Gantt takes this branch, ProjectPlanning_ProjectChart_X
    // the next one, and ProjectPlanning_ForwardCalculation falls through to a plain
    // ProjectPlanningKey. The two tests cannot both match, since ProjectChart_ does not start with
    // Chart_.
    if(subActionName.startsWith("Chart_")) {
      subActionName= StringUtils.after(subActionName, "Chart_");
      accessControlList.migrate(actionName, new ProjectPlanningChartKey(subActionName), application);
    } else if(subActionName.startsWith("ProjectChart_")) {
      subActionName= StringUtils.after(subActionName, "ProjectChart_");
      accessControlList.migrate(actionName, new ProjectPlanningProjectChartKey(subActionName), application);
    } else {
      accessControlList.migrate(actionName, new ProjectPlanningKey(subActionName), application);
    }
    return true;
  }
  return false;
}
}
