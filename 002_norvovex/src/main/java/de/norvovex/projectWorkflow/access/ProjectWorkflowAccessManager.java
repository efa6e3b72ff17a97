/*
 * Turns old action names into project status keys: an action that starts with the set-activity
 * prefix is handed to the access control list, which migrates it to a ProjectStatusKey for the
 * text after the prefix.
 */
package de.norvovex.projectWorkflow.access;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.acl.AccessControlList;
import com.cyteto.v20.access.acl.migration.AbstractMigrationPlugin;
import com.cyteto.v20.application.ActionManager;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.util.StringUtils;

/**
 * Migrates project activity actions to project status access control keys.
 */
public class ProjectWorkflowAccessManager extends AbstractMigrationPlugin implements ProjectWorkflowAcl, ApplicationComponent {


    public ProjectWorkflowAccessManager(AccessControlList accessControlList, ActionManager actionManager) {
        super(accessControlList, actionManager);
    }


    /**
     * Returns true only for prefixed actions, after migrating them. A null action throws a
     * NullPointerException before anything is migrated.
     */
    public boolean migrate(String action, Application app) throws DatastoreException, AccessException, ApplicationException {

        if (action.startsWith(ACTION_SET_PROJECT_ACTIVITY_PREFIX)) {
            String activity = StringUtils.after(action, ACTION_SET_PROJECT_ACTIVITY_PREFIX);
            accessControlList.migrate(action, new ProjectStatusKey(activity), app);
            // Signals that this plugin handled the action.
            return true;
        } else {
            // unsupported action
            return false;
        }

    }

}
