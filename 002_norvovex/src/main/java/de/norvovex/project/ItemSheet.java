package de.norvovex.project;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;

/**
 * For processing related to ItemSheet documents (items booked on a project).
 */
public class ItemSheet extends BusinessObjectImpl {

    public ItemSheet( Document bobData ) {
        super( bobData );
    }

    /**
     * The internal price of the booking: the purchase price of its item times the quantity
     * (Number * Number2 * Number3). 0 without an item.
     */
    public double getPriceInternal() throws DatastoreException, AccessException {
        Document item = bobData.followLink( "Item" );
        if ( item == null ) {
            return 0.0;
        }
        // The quantity is the product of all three numbers, so any of them at 0 gives 0. For
        // example, 2 × 3 × 1.5 = 9 pieces at purchase price 10 give 90.
        double number = bobData.doubleValue( "Number" ) * bobData.doubleValue( "Number2" )
                * bobData.doubleValue( "Number3" );
        return item.doubleValue( "PurchasePrice" ) * number;
    }

    /**
     * The external price of the booking: the selling price of its item times the quantity
     * (Number * Number2 * Number3). 0 without an item.
     */
    public double getPriceExternal() throws DatastoreException, AccessException {
        Document item = bobData.followLink( "Item" );
        if ( item == null ) {
            return 0.0;
        }
        // This is the same quantity as getPriceInternal; only the item's price field differs.
        double number = bobData.doubleValue( "Number" ) * bobData.doubleValue( "Number2" )
                * bobData.doubleValue( "Number3" );
        return item.doubleValue( "SellingPrice" ) * number;
    }
}
