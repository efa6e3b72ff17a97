package de.norvovex.project;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;

/**
 * Shared handling of header dependants (lines of invoices, credit notes ...).
 */
public class HeaderUtils {

    /**
     * Gives the line the owner, relatives and friends of its header. Without a header nothing
     * changes; the line is saved only when something changed and save is true.
     */
    public static void adoptHeaderRights( HeaderDependant dependant, boolean save )
        throws DatastoreException, ApplicationException {
        Header header = dependant.getHeader();
        // A line without a header, or whose header has no document, keeps its rights untouched.
        if ( header == null || header.getDocument() == null ) {
            return;
        }
        IndividualAccessRights headerRights = AccessManager.getRights( header.getDocument(), true );
        Document line = dependant.getDocument();
        IndividualAccessRights lineRights = AccessManager.getRights( line, true );
        // Tracks whether anything differs, so an unchanged line is never saved.
        boolean changes = false;
        if ( !equal( headerRights.getOwner(), lineRights.getOwner() ) ) {
            lineRights.setOwner( headerRights.getOwner() );
            changes = true;
        }
        if ( !equal( headerRights.getRelatives(), lineRights.getRelatives() ) ) {
            lineRights.setRelatives( headerRights.getRelatives() );
            changes = true;
        }
        if ( !equal( headerRights.getFriends(), lineRights.getFriends() ) ) {
            lineRights.setFriends( headerRights.getFriends() );
            changes = true;
        }
        if ( changes && save ) {
            line.save( true );
        }
    }

    /**
     * Null-aware comparison: two nulls are equal, while a null and a value are not.
     */
    private static boolean equal( Integer a, Integer b ) {
        return a == null ? b == null : a.equals( b );
    }

}
