package de.norvovex.project;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;

import de.norvovex.projectile.Projectile;

/**
 * For complex or flow-specific processing related to datatypes that depend on a project. Each
 * subclass says how its document reaches the project; the access rights of the document follow
 * those of the project.
 */
public abstract class ProjectDependantImpl extends BusinessObjectImpl {

    protected Application application;

    public ProjectDependantImpl( Document bobData ) {
        super( bobData );
        // Stays null for a null document, so createRights needs a document that came with an
        // application.
        this.application = bobData == null ? null : bobData.getApplication();
    }

    /**
     * The project of the document, or null when there is none or it can't be read.
     */
    public abstract Project getProject();

    /**
     * Gives the document the access groups of its project (relatives at index 0, friends at
     * index 1 of the project's access IDs). Without a project nothing changes; the document is
     * saved only when something changed and save is true.
     */
    public void createRights( boolean save ) throws DatastoreException, ApplicationException {
        Project project = getProject();
        if ( project == null ) {
            return;
        }
        Projectile projectile = application.getComponentOfType( Projectile.class );
        Integer[] access = projectile.getAccessIDs( project.getBobData() );

        IndividualAccessRights accessRights = AccessManager.getRights( bobData, true );
        boolean changes = false;
        // Comparing with the current value keeps an unchanged document from being saved; equals
        // compares the Integer values, and each entry must be non-null.
        if ( !access[0].equals( accessRights.getRelatives() ) ) {
            accessRights.setRelatives( access[0] );
            changes = true;
        }
        if ( !access[1].equals( accessRights.getFriends() ) ) {
            accessRights.setFriends( access[1] );
            changes = true;
        }
        // With save false, any new rights are left on the rights object for the caller to save.
        if ( changes && save ) {
            bobData.save( true );
        }
    }

}
