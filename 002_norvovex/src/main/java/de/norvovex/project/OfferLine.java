package de.norvovex.project;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;

import de.norvovex.pmkernel.cache.ComputationCache;

import java.util.Map;

/**
 * For complex or flow-specific processing related to OfferLine documents: the positions of an
 * offer (field Offer).
 */
public class OfferLine extends Position {

    public OfferLine( Document bobData ) {
        super( bobData );
    }

    /**
     * Creates a new OfferLine of the offer and fills it from the source chosen by typ: 0 a job
     * (its EstimatedTime at its ExternalPrice), 1 a budget (its BudgetExtern), 2 an item (its
     * Number at its AmountTotal), 3 a resource usage and 6 a contract (their
     * CurrentAssessableCost), 5 a ticket (its EstimatedEffort at its ExternalPrice). The line is
     * not stored.
     */
    public OfferLine( Document offer, Document source, byte typ, ComputationCache cache ) throws Exception {
        super( newLine( offer ) );
        // Any other typ, such as 4, leaves the line with only its Offer link set.
        if ( typ == 0 ) {
            // Example: 8 hours at an ExternalPrice of 90 give a quantity of 8 and an amount of
            // 720.
            double hours = source.doubleValue( "EstimatedTime" );
            fill( source, source.getValue( "Description" ), hours, hours * source.doubleValue( "ExternalPrice" ) );
        } else if ( typ == 1 ) {
            // Budgets, resource usages and contracts each become one unit priced at their total.
            fill( source, source.getValue( "Description" ), 1, source.doubleValue( "BudgetExtern" ) );
        } else if ( typ == 2 ) {
            fill( source, source.getValue( "Description" ), source.doubleValue( "Number" ), source.doubleValue( "AmountTotal" ) );
        } else if ( typ == 3 || typ == 6 ) {
            fill( source, source.getValue( "Description" ), 1, source.doubleValue( "CurrentAssessableCost" ) );
        } else if ( typ == 5 ) {
            addTicketData( source );
        }
    }

    /**
     * Creates a new OfferLine of the offer for a resource item: the estimated time summed per
     * resource item (resourceMap, by the item's link) at the item's ExternalPrice. The line is not
     * stored.
     */
    public OfferLine( Document offer, Document resourceItem, Map resourceMap ) throws Exception {
        super( newLine( offer ) );
        Object hours = resourceMap.get( resourceItem.createDocumentLink() );
        // A resource item missing from the map, or mapped to something that is not a number, gets
        // 0 hours and an amount of 0.
        double time = hours instanceof Number ? ( (Number) hours ).doubleValue() : 0;
        fill( resourceItem, resourceItem.getValue( "Description" ), time, time * resourceItem.doubleValue( "ExternalPrice" ) );
    }

    private static Document newLine( Document offer ) throws Exception {
        Document line = offer.getApplication().createDocument( "OfferLine" );
        // getProject follows Offer.Project, so this link is what ties the new line to a project.
        line.setValue( "Offer", new DocumentLink( offer ) );
        return line;
    }

    @Override
    public Project getProject() {
        try {
            return new Project( bobData.followLinks( "Offer.Project", false, false, true, false ) );
        } catch ( AccessException ex ) {
            // fall through
        } catch ( DataNotFoundException ex ) {
            throw new RuntimeException( "Broken link from '" + bobData + "' via Offer.Project" );
        }
        return null;
    }

}
