/*
 * Translates stored access rights for old intro action names into feature keys under the classic
 * intro base key. The access control list given to the constructor receives every migration.
 * migrate checks the name against two groups. Bare names become a key of the same name. Names
 * carrying the "Intro_" prefix become a key named by the part after that prefix. It returns true
 * when it migrated the name and false for any other name, so the caller can tell which names this
 * plugin handled.
 */
package de.norvovex.intro.access;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.acl.AccessControlList;
import com.cyteto.v20.access.acl.migration.AclMigrationPlugin;
import com.cyteto.v20.application.ActionManager;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.StringUtils;

public class ClassicIntroAccessManager implements ClassicIntroAcl, ApplicationComponent, AclMigrationPlugin {

    /**
     * Set once in the constructor and used by every migrate call.
     */
    private AccessControlList accessControlList;

    public ClassicIntroAccessManager( AccessControlList accessControlList, ActionManager actionManager ) {
    
        this.accessControlList = accessControlList;
    
    }

    /**
     * @see com.cyteto.v20.access.acl.migration.AclMigrationPlugin#migrate(java.lang.String, com.cyteto.v20.application.Application)
     */
    public boolean migrate( String actionName, Application application ) throws DatastoreException, AccessException, ApplicationException {
        // actionName must not be null, since equals is called on it. ShowProjectReportDialog is in
        // neither group, so it falls through to false.
        if ( actionName.equals( ACTION_SHOW_CHART ) ||
             actionName.equals( ACTION_SHOW_NEW ) ||
             actionName.equals( ACTION_SHOW_NEW_PROJECT ) ||
             actionName.equals( ACTION_SHOW_SEARCH ) ||
             actionName.equals( ACTION_SHOW_TIME_TRACKER ) ) {
            // The key's caption is the action name itself from the "Intro" bundle, not the "ACL"
            // caption used by the matching constant in ClassicIntroAcl.
            accessControlList.migrate( actionName, new ClassicIntroFeatureKey( actionName, new LocalizedString( "Intro", actionName ) ), application );
            return true;
        } else if ( actionName.equals( "Intro_" + ACTION_SHOW_TRAVEL_CREATION ) ||
                    actionName.equals( "Intro_" + ACTION_SHOW_REPORT_DAILY_TRACKED_TIME ) ||
                    actionName.equals( "Intro_" + ACTION_SHOW_HOLIDAY_APPLICATION ) ) {
            // The condition above guarantees the prefix is present. For example,
            // "Intro_ShowHolidayApplication" gives "ShowHolidayApplication", the name used by
            // SHOW_HOLIDAY_APPLICATION.
            String newName = StringUtils.after( actionName, "Intro_" );
            accessControlList.migrate( actionName, new ClassicIntroFeatureKey( newName, new LocalizedString( "Intro", newName ) ), application );
            return true;        
        } else 
            return false;
    }
    
}
