/*
 * Maps legacy action names to access control keys while the access control list is being migrated.
 * A static table, filled once at class load, pairs each known name with a key: import-option keys
 * for project creation, the project-creation key for templates, and time-tracker and mail-merge
 * constants inherited through the implemented interfaces. migrate looks the name up. On a hit it
 * passes the name, the key and the application to the injected AccessControlList and returns true.
 * Unknown names are left alone and return false.
 */
package de.norvovex.access.acl;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.AccessControlList;
import com.cyteto.v20.access.acl.migration.AclMigrationPlugin;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.datastore.DatastoreException;

import de.norvovex.intro.access.ProjectileHypergridAcl;
import de.norvovex.modules.mailmerge.access.MailMergeAcl;
import de.norvovex.projectCreation.access.ImportOptionAccess;
import de.norvovex.projectCreation.access.ProjectCreationAcl;

import java.util.HashMap;
import java.util.Map;

public class ExplicitProjectileMigration implements AclMigrationPlugin,
        ApplicationComponent, MailMergeAcl, ProjectileHypergridAcl {

    /**
     * Shared by all instances and only written in the static block. Lookups are exact and
     * case-sensitive, so "projecttemplate" does not match "ProjectTemplate".
     */
    private static final Map<String, AccessControlKey> actionNames = new HashMap<String, AccessControlKey> ();
    static {
        //  module project creation
        actionNames.put( "ProjectCreation_Manual",   new ImportOptionAccess( "Manual" ) );
        actionNames.put( "ProjectCreation_Template", new ImportOptionAccess( "Template" ) );
        actionNames.put( "ProjectCreation_MSProject", new ImportOptionAccess( "MSProject" ) );

        //  project template
        actionNames.put( "ProjectTemplate",    ProjectCreationAcl.CREATE_PROJECT );

        actionNames.put( "TimeTrackerToday", TIME_TRACKER_TODAY);
        actionNames.put( "TimeTrackerThisWeek", TIME_TRACKER_THIS_WEEK);
        actionNames.put( "TimeTrackerLastWeek", TIME_TRACKER_LAST_WEEK);

        actionNames.put("MailMergeDesigner", MAIL_MERGE_DESIGNER);
    }

    private AccessControlList accessControlList;


    public ExplicitProjectileMigration( AccessControlList accessControlList ) {
        this.accessControlList = accessControlList;
    }


    @Override
    public boolean migrate( String actionName, Application application ) throws DatastoreException,
            AccessException, ApplicationException {
        // HashMap accepts a null key, so a null action name simply finds nothing and takes the
        // false branch instead of throwing.
        AccessControlKey key = actionNames.get( actionName );
        if ( key != null ) {
            // Any datastore, access or application exception from the list propagates to the
            // caller, and true is then not returned.
            accessControlList.migrate( actionName, key, application );
            return true;
        }
        else {
            return false;
        }
    }

}
