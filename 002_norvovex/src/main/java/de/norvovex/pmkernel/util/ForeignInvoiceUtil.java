package de.norvovex.pmkernel.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

/**
 * Calculations of foreign invoices (invoices received) and their lines.
 */
public class ForeignInvoiceUtil {

	/**
	 * Sets the DifferenceROGAmount of the foreign invoice line: its AmountInternal less the
	 * AmountInternal of the receipts of goods lines booked on it, and stores the line.
	 */
	public static void recalculateDifferenceForTheLine( Document foreignInvoiceLine, Application application )
			throws DatastoreException {

		Query query = Query.create( false, "ReceiptOfGoodsLine" );
		query.add( Query.exp( "ForeignInvoiceLine", "=", new Value( foreignInvoiceLine.createDocumentLink() ) ) );
		// With no receipt lines linked, received stays 0 and the difference is the whole
		// AmountInternal.
		double received = 0.0;
		for( Document receiptLine : application.performQuery( query ) ) {
			received += receiptLine.doubleValue( "AmountInternal" );
		}
		Value difference = new Value( foreignInvoiceLine.doubleValue( "AmountInternal" ) - received );
		// Rounding drops floating-point residue from the sum. For example, 0.1 + 0.2 gives
		// 0.30000000000000004, which would leave a tiny difference against 0.3.
		difference.round( 6 );
		foreignInvoiceLine.setValue( "DifferenceROGAmount", difference );
		// The line is saved on every call, even when the difference is unchanged.
		foreignInvoiceLine.save();
	}

}
