package de.norvovex.project;

import com.cyteto.v20.document.Document;

/**
 * The use of a resource in a project (document ResourceUsage): a resource item (Type, with its
 * PriceInternal and PriceExternal per hour) used DurationOfUse hours as planned, ActualTime hours
 * as used.
 */
public class ResourceUsage extends BusinessObjectImpl {

    public ResourceUsage( Document resourceUsage ) {
        super( resourceUsage );
    }


    /**
     * The internal cost and the external price of the use { internal, external }: the hours used
     * (ActualTime) with actual, else the planned hours (DurationOfUse), times the resource item's
     * hourly prices; 0 without a resource item.
     */
    public double[] getPrices( boolean actual ) {
        double hours = bobData.doubleValue( actual ? "ActualTime" : "DurationOfUse" );
        Document item = null;
        try {
            // An empty Type link gives no item and so prices of 0. A link that cannot be followed
            // is logged and counted the same way, so the sum does not fail.
            item = bobData.getValue( "Type" ).isNull() ? null : bobData.followLink( "Type", false );
        }
        catch ( Exception ex ) {
            application.log( ex );
        }
        if ( item == null ) {
            return new double[] { 0.0, 0.0 };
        }
        // Example: 2.5 hours at 40 internal and 60 external give { 100.0, 150.0 }.
        return new double[] { hours * item.doubleValue( "PriceInternal" ), hours * item.doubleValue( "PriceExternal" ) };
    }

}
