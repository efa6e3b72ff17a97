/*
 * Migration plugin that converts the two holiday action names into their access control keys. For
 * a matching name, migrate hands the name, its key and the application to the inherited
 * accessControlList.
 */
package de.norvovex.workflow.access;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.acl.AccessControlList;
import com.cyteto.v20.access.acl.migration.AbstractMigrationPlugin;
import com.cyteto.v20.application.ActionManager;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.datastore.DatastoreException;

public class WorkflowAccessManager
    extends AbstractMigrationPlugin
    implements ProjectileWorkflowAcl, ApplicationComponent
{


  public WorkflowAccessManager(
    AccessControlList acl, ActionManager am
  ) {

    super( acl, am );

  }


  /**
   * Returns true only when the name was one of the two holiday actions. Any other name, including
   * anything meant for EDIT_INVOICE, which has no action string, returns false without changes. A
   * null actionName throws NullPointerException because equals is called on it.
   */
  public boolean migrate(
      String actionName,
      Application application
  ) throws DatastoreException, AccessException, ApplicationException {


    if ( actionName.equals( ACTION_APPLY_REMOVAL_HOLIDAY ) ) {

      accessControlList.migrate(
          ACTION_APPLY_REMOVAL_HOLIDAY, APPLY_REMOVAL_HOLIDAY, application );
      return true;

    }

    else if ( actionName.equals( ACTION_REMOVE_HOLIDAY ) ) {

      accessControlList.migrate(
          ACTION_REMOVE_HOLIDAY, REMOVE_HOLIDAY, application );
      return true;

    }

    return false;

  }

}
