package de.norvovex.project;

import com.cyteto.v20.document.Document;

/**
 * For complex or flow-specific processing related to Receipt documents: a paid receipt with its
 * net Amount and its gross AmountTotal.
 */
public class Receipt extends BusinessObjectImpl {

    public Receipt( Document bobData ) {
        super( bobData );
    }

    /** The net amount (Amount). */
    public double getAmountNetto() {
        return bobData.doubleValue( "Amount" );
    }

    /** The gross amount (AmountTotal); the net amount when no gross amount is given. */
    public double getAmountBrutto() {
        // A missing or null AmountTotal falls back to net, so a receipt with Amount 100 and no
        // AmountTotal gives 100.
        if ( !bobData.hasValue( "AmountTotal" ) || bobData.getValue( "AmountTotal" ).isNull() ) {
            return getAmountNetto();
        }
        return bobData.doubleValue( "AmountTotal" );
    }

    /**
     * The VAT rate (TaxAmount, in percent) of the receipt's ValueAddedTax; 0 without one or when it
     * cannot be loaded.
     */
    public static double getVatAmount( Document receipt ) {
        // CreditNoteHeader is asked only when a tax is linked; without one the rate is 0.
        if ( !receipt.hasValue( "ValueAddedTax" ) || receipt.getValue( "ValueAddedTax" ).isNull() ) {
            return 0;
        }
        return CreditNoteHeader.getVatAmount( receipt );
    }

}
