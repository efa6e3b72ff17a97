package de.norvovex.project;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.ValueList;

/**
 * For complex or flow-specific processing related to Offer documents. The project, employee,
 * customer, tax and date handling is that of every header (CreditNoteHeader); the lines are the
 * OfferLines.
 */
public class OfferHeader extends CreditNoteHeader {

    public OfferHeader( Document bobData ) {
        super( bobData );
    }

    /** The offered amount (OfferTotal) as actual external cost (see CreditNoteHeader.getCosts). */
    public de.norvovex.projectile.Cost getCosts() {
        return getCosts( "OfferTotal" );
    }

    /**
     * Lines that fail to load are logged and skipped; access control is off on each line link.
     */
    @Override
    public CollectionDocument getLines() {
        Application application = bobData.getApplication();
        CollectionDocument lines = new CollectionDocumentImpl( application, false );
        ValueList allLines = bobData.collectionValue( "OfferLines" );
        // The result keeps the order of OfferLines; a failing line leaves a gap but does not stop
        // the loop.
        for ( int i=0; i<allLines.size(); i++ ) {
            DocumentLink link = allLines.get(i).documentLinkValue();
            // Access control is switched off on each link before loading, so lines are read
            // whatever the current user's rights.
            link.setAccessControl( false );
            try {
                lines.addDocument( application.getDocument( link ) );
            } catch ( AccessException ex ) {
                application.log( ex );
            } catch ( DataNotFoundException ex ) {
                application.log( ex );
            }
        }
        return lines;
    }

    public static CollectionDocument findJobs( Document offer, Application application ) {
        return findOfProject( offer, "Job" );
    }

    public static CollectionDocument findBudgets( Document offer, Application application ) {
        return findOfProject( offer, "Budget" );
    }

    public static CollectionDocument findItems( Document offer, Application application ) {
        return findOfProject( offer, "Item" );
    }

    public static CollectionDocument findResourceItems( Document offer, Application application ) {
        return findOfProject( offer, "ResourceItem" );
    }

    public static CollectionDocument findResourceUsages( Document offer, Application application ) {
        return findOfProject( offer, "ResourceUsage" );
    }

    public static CollectionDocument findContracts( Document offer, Application application ) {
        return findOfProject( offer, "Contract" );
    }

    public static CollectionDocument findTickets( Document offer, Application application ) {
        return findOfProject( offer, "Ticket" );
    }

    /**
     * The stored documents of the type that belong to the offer's project or one of its
     * subprojects (read without access rights); none for an offer without a project.
     */
    private static CollectionDocument findOfProject( Document offer, String type ) {
        // An offer without a project gives an empty collection, never null.
        if ( offer.getValue( "Project" ).isNull() ) {
            return new CollectionDocumentImpl( offer.getApplication(), false );
        }
        DocumentLink link = offer.documentLinkValue( "Project" );
        link.setAccessControl( false );
        try {
            return new Project( offer.getApplication().load( link ) ).getActualOfType( true, false, type );
        } catch ( DataNotFoundException ex ) {
            offer.getApplication().log( ex );
            return new CollectionDocumentImpl( offer.getApplication(), false );
        }
    }

    /**
     * Whether the fields of the project's analysis tab (fields whose property Tab is "Analysis")
     * are filled, those excluded aside; with onlyProjects only a project classified "Project"
     * (ProjectClassification) must have them, any other passes.
     */
    public static boolean checkAnalysisFields( Document project, boolean onlyProjects, java.util.List<String> exclude ) {
        // Example: with onlyProjects and a ProjectClassification of "Subproject" or no
        // classification at all, this returns true without looking at any field.
        if ( onlyProjects && ( !project.hasValue( "ProjectClassification" )
                || !"Project".equals( project.stringValue( "ProjectClassification" ) ) ) ) {
            return true;
        }
        // Only fields carrying a Tab property of "Analysis" are checked; fields without a Tab
        // property always pass.
        for ( int i = 0; i < project.size(); i++ ) {
            String field = project.getName( i );
            com.cyteto.v20.document.Value tab = project.getProperty( field, "Tab" );
            // A value of only blanks counts as empty, and the first such field ends the check with
            // false.
            if ( tab != null && "Analysis".equals( tab.stringValue() ) && !exclude.contains( field )
                    && ( project.getValue( i ).isNull() || project.getValue( i ).stringValue().trim().isEmpty() ) ) {
                return false;
            }
        }
        return true;
    }

}
