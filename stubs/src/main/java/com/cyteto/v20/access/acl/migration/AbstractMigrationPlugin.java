// Stand-in for the platform's base of ACL migration plugins
// com.cyteto.v20.access.acl.migration.AbstractMigrationPlugin (the platform is not available here).
package com.cyteto.v20.access.acl.migration;

import com.cyteto.v20.access.acl.AccessControlList;
import com.cyteto.v20.application.ActionManager;
import com.cyteto.v20.application.Application;

public abstract class AbstractMigrationPlugin implements AclMigrationPlugin {

   protected AccessControlList accessControlList;
   protected ActionManager actionManager;

   protected AbstractMigrationPlugin( AccessControlList accessControlList, ActionManager actionManager ) {
      this.accessControlList = accessControlList;
      this.actionManager = actionManager;
   }

   /**
    * Moves the grants of an action stored under the old prefix to the name under the new prefix
    * and returns that name; other names are returned unchanged.
    */
   protected String fixForRemigration( String actionName, String oldPrefix, String newPrefix, Application application ) {
      if( !actionName.startsWith( oldPrefix ) ) {
         return actionName;
      }
      String newName = newPrefix + actionName.substring( oldPrefix.length() );
      actionManager.rename( actionName, newName );
      return newName;
   }

}
