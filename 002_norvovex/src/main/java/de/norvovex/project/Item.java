package de.norvovex.project;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;

/**
 * For processing related to Item documents (articles of the product management).
 */
public class Item extends BusinessObjectImpl {

    public Item( Document bobData ) {
        super( bobData );
    }

    /**
     * The price of the item valid at the date: the Price document of the item with the latest Date
     * not after the given date; without one, the item's own prices.
     */
    public static ItemPriceUtil getItemPrice( Document item, DateTime date ) {
        Application application = item.getApplication();
        Query query = Query.create( false, "Price" );
        query.add( Query.exp( "Item", "=", new Value( item.createDocumentLink() ) ) );
        // Starting from the item means an item without any Price document still answers with its
        // own prices.
        Document source = item;
        for ( Document price : application.performQuery( query ) ) {
            DateTime from = price.getValue( "Date" ).isNull() ? null : price.dateTimeValue( "Date" );
            // Prices dated after the date are skipped. An undated Price, or a null date, never
            // skips one.
            if ( from != null && date != null && from.compare( date ) > 0 ) {
                continue;
            }
            // The first candidate always replaces the item. After that only a dated Price later
            // than the chosen one wins, and a dated one also replaces an undated choice. With
            // Prices of day 10 and day 20 and a date of day 15, day 10 is chosen.
            if ( source == item || ( from != null && ( source.getValue( "Date" ).isNull()
                    || from.compare( source.dateTimeValue( "Date" ) ) > 0 ) ) ) {
                source = price;
            }
        }
        return new ItemPriceUtil( source );
    }

    /**
     * The prices of an item read from their source (a Price document or the item itself).
     */
    public static class ItemPriceUtil {

        private final Document source;

        public ItemPriceUtil( Document source ) {
            this.source = source;
        }

        public double getPurchasePrice() {
            return source.doubleValue( "PurchasePrice" );
        }

        public Document getSource() {
            return source;
        }
    }
}
