// Stand-in for the platform's ACL migration plugin interface
// com.cyteto.v20.access.acl.migration.AclMigrationPlugin (the platform is not available here).
package com.cyteto.v20.access.acl.migration;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;

/**
 * Moves permissions stored under an old action name over to an access control key.
 */
public interface AclMigrationPlugin {

   /**
    * True if the plugin knows the action name and has moved its permissions.
    */
   public boolean migrate( String actionName, Application application ) throws DatastoreException, AccessException, ApplicationException;

}
