package de.norvovex.project;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

/**
 * A period cost (document PeriodCosts): a gross Amount over DateBegin..DateEnd, split into
 * positions (PeriodCostPositions: AmountPart and the value added tax VAT of each part).
 */
public class PeriodicCost extends BusinessObjectImpl {

    public PeriodicCost( Document periodCost ) {
        super( periodCost );
    }


    /**
     * The net total of the cost: each position's part without its value added tax (TaxAmount in
     * percent of the VAT document); without positions the whole Amount, net of the cost's own
     * VAT when it has one.
     */
    public double calculateNettoTotals() {
        ValueList positions = bobData.hasValue( "PeriodCostPositions" ) ? bobData.collectionValue( "PeriodCostPositions" ) : null;
        if ( positions == null || positions.size() == 0 ) {
            return netto( bobData.doubleValue( "Amount" ), bobData );
        }
        double total = 0.0;
        for ( int i = 0; i < positions.size(); i++ ) {
            Document position = document( positions.get( i ).documentLinkValue() );
            if ( position != null ) {
                // Positions that fail to load are skipped, so the total can fall short of the net
                // Amount.
                total += netto( position.doubleValue( "AmountPart" ), position );
            }
        }
        return total;
    }


    private double netto( double gross, Document holder ) {
        if ( !holder.hasValue( "VAT" ) || holder.getValue( "VAT" ).isNull() ) {
            return gross;
        }
        Value vat = holder.getValue( "VAT" );
        // A VAT that is not a document link, or a tax document that fails to load, counts as 0
        // percent, and gross is then returned unchanged.
        Document tax = vat.getType() == Value.TYPE_DOCUMENT_LINK ? document( vat.documentLinkValue() ) : null;
        double percent = tax == null ? 0.0 : tax.doubleValue( "TaxAmount" );
        // Example: a gross of 238 at a TaxAmount of 19 gives 238 / 1.19 = 200.
        return gross / ( 1.0 + percent / 100.0 );
    }


    private Document document( DocumentLink link ) {
        // Access control is turned off on the given link itself before loading.
        link.setAccessControl( false );
        try {
            return application.getDocument( link );
        }
        catch ( Exception ex ) {
            application.log( ex );
            return null;
        }
    }

}
