package de.norvovex.pmkernel.util;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;

import de.norvovex.pmkernel.InvoiceStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Utility functions used in Order Header Bl.
 */
public class OrderHeaderUtils {

	/**
	 * Calculate the rest budget and actual costs of an order line.
	 * 
	 * @param application The Application instance
	 * @param link A DocumentLink, pointing at an order line
	 * @param save save the order line after updating it
	 */
	public static void calculateRestBudgetAndCostLine( Application application,
			DocumentLink link, boolean save ) {

		// Access control is turned off on the link so the line is loaded regardless of the current
		// user's rights.
		link.setAccessControl( false );
		Document line = null;
		try {
			// An AccessException is swallowed silently and a DatastoreException is only logged;
			// either way line stays null and the overload below does nothing.
			line = application.getDocument( link );
		} catch ( AccessException ex ) {
		} catch ( DatastoreException ex ) {
			application.log( ex );
		}
		calculateRestBudgetAndCostLine( application, line, save );
	}

	/**
	 * Calculate the rest budget and actual costs of an order line.
	 * 
	 * @param application The Application instance
	 * @param line order line instance
	 * @param save save the order line after updating it
	 */
	public static void calculateRestBudgetAndCostLine( Application application,
			Document line, boolean save ) {

		// A null line, e.g. one that could not be loaded, leaves everything untouched and nothing
		// is saved.
		if ( line != null ) {

			double budget = line.doubleValue( "AmountExternal" );
			double price = line.doubleValue( "Price" );
			double hours = 0;
			double costTrackedForeignInvoiceLine = 0;

			// Sums AmountExternal of all foreign invoice lines on this order line whose invoice is
			// billed; lines of invoices in any other status do not reduce the budget.
			Query query = new Query();
			query.setDocumentType( "ForeignInvoiceLine" );
			query.setAccessControl( false );
			query.add( Query.exp( "OrderLine", "=", new Value(
					line.createDocumentLink() ) ) );
			query.add( Query.exp( "ForeignInvoiceLine.Invoice", "->",
					"ForeignInvoice" ) );
			query.add( Query.exp( "ForeignInvoice.InvoiceStatus", "=",
					new Value( InvoiceStatus.BILLED.toString() ) ) );

			CollectionDocument fils = application.performQuery( query );

			for ( int i = 0; i < fils.getDocumentCount(); i++ ) {
				Document fil = fils.getDocument( i );
				costTrackedForeignInvoiceLine += fil.doubleValue( "AmountExternal" );
			}

			// get job time
			ValueList jobs = line.collectionValue( "Jobs" );
			// Actual time is summed over both the Jobs collection and the single Job field, so a
			// job present in both is counted twice.
			for ( int j = 0; j < jobs.size(); j++ ) {
				DocumentLink jobLink = jobs.get( j ).documentLinkValue();
				Document jobDoc;
				try {
					// Jobs are read without access control; an unreadable or missing job just
					// contributes zero hours.
					jobLink.setAccessControl( false );
					jobDoc = application.getDocument( jobLink );
					if ( jobDoc != null ) {
						hours += jobDoc.doubleValue( "ActualTime" );
					}
				} catch ( AccessException ex ) {
				} catch ( DatastoreException ex ) {
					application.log( ex );
				}

			}

			if ( line.hasValue( "Job" ) && !line.getValue( "Job" ).isNull() ) {
				Document jobDoc;
				try {
					DocumentLink jobLink = line.documentLinkValue( "Job" );
					jobLink.setAccessControl( false );
					jobDoc = application.getDocument( jobLink );
					if ( jobDoc != null ) {
						hours += jobDoc.doubleValue( "ActualTime" );
					}
				} catch ( AccessException ex ) {
				} catch ( DatastoreException ex ) {
					application.log( ex );
				}

			}

			// Cost is tracked hours times the line's price, e.g. 12.5 h at 80.0 gives 1000.0.
			double cost = hours * price;

			// Remaining budget depends only on billed foreign invoices, not on tracked job time;
			// e.g. 5000 budget minus 1200 billed gives 3800.
			line.setValue( "RemainingBudget", budget
					- costTrackedForeignInvoiceLine );
			line.setValue( "CostTracked", cost );
			// CostTrackedForeInv is written only when the template has that field.
			if ( line.hasValue( "CostTrackedForeInv" ) ) {
				line.setValue( "CostTrackedForeInv",
						costTrackedForeignInvoiceLine );
			}
			if ( save ) {
				try {
					// Save failures are logged, not rethrown, so callers cannot tell whether the
					// line was stored.
					line.save( true );
				} catch ( Exception ex ) {
					application.log( ex );
				}
			}
		}

	}

	/**
	 * Update the invoiced hours on order lines related with a foreign invoice
	 * on state billed or cancelled.
	 * 
	 * @param foreignInvoice foreign invoice related with the order lines to be
	 *            updated - this value is the key link between order line and
	 *            foreign invoice lines (invoiced hours on order lines are
	 *            updated from foreign invoice lines, which share the same order
	 *            with the foreign invoice here)
	 */
	public static void updateInvoicedHours( Document foreignInvoice ) {

		// Runs only for an invoice that has an OriginalOrder, because that order is the key shared
		// with the other foreign invoice lines.
		if ( foreignInvoice != null &&
				foreignInvoice.hasValue( "OriginalOrder" ) &&
				!foreignInvoice.getValue( "OriginalOrder" ).isNull() ) {
			Application application = foreignInvoice.getApplication();
			DocumentTemplate orderLineTemp = application
					.getTemplate( "OrderLine" );
			// Does nothing unless the OrderLine template has InvoicedHours and the invoice is
			// billed or cancelled.
			if ( orderLineTemp != null &&
					orderLineTemp.hasValue( "InvoicedHours" ) &&
					( foreignInvoice.stringValue( "InvoiceStatus" ).equals(
							InvoiceStatus.BILLED.toString() ) || foreignInvoice
							.stringValue( "InvoiceStatus" ).equals(
									InvoiceStatus.CANCELLED.toString() ) ) ) {

				// Query to get the sum hours on the order lines
				Query query = new Query();
				query.setAccessControl( false );
				query.setDocumentType( "ForeignInvoiceLine" );
				query.add( Query.exp( "ForeignInvoiceLine.Invoice", "->",
						"ForeignInvoice" ) );

				// add order filter
				query.add( Query.exp( "ForeignInvoice.OriginalOrder", "=",
						foreignInvoice.getValue( "OriginalOrder" ) ) );

				// include only lines linked with order lines
				query.add( Query.exp( "ForeignInvoiceLine.OrderLine", "!=",
						new Value( "" ) ) );

				// add status filter
				List<QueryExpression> statusExp = new ArrayList<QueryExpression>();
				statusExp.add( Query.exp( "ForeignInvoice.InvoiceStatus", "=",
						new Value( InvoiceStatus.BILLED.toString() ) ) );
				statusExp.add( Query.exp( "ForeignInvoice.InvoiceStatus", "=",
						new Value( InvoiceStatus.CANCELLED.toString() ) ) );
				// Billed and cancelled invoices are OR-ed together, so order lines of cancelled
				// invoices are updated as well; hours of cancelled invoices count as zero.
				query.add( Query.or( statusExp ) );

				// iterate order lines and sum up
				Map<DocumentLink, Double> orderHoursMap = new HashMap<DocumentLink, Double>();
				CollectionDocument includedLines = application
						.performQuery( query );
				// Hours are summed per order line across all matching invoice lines of the order,
				// e.g. 3 + 4.5 on the same order line gives 7.5.
				for ( int i = 0; i < includedLines.getDocumentCount(); i++ ) {
					Document forLine = includedLines.getDocument( i );
					if ( forLine.hasValue( "OrderLine" ) &&
							!forLine.getValue( "OrderLine" ).isNull() ) {
						double hours = isBilledInvoiceLine( application, forLine ) ? forLine
								.doubleValue( "Hours" ) : 0;
						DocumentLink orderLine = forLine
								.documentLinkValue( "OrderLine" );
						Double sum = new Double( hours );
						if ( orderLine != null ) {
							if ( orderHoursMap.containsKey( orderLine ) ) {
								sum = new Double(
										sum.doubleValue()
												+ orderHoursMap
														.get( orderLine ).doubleValue() );
							}
							// DocumentLink is used as a HashMap key, so lines are merged only when
							// their links compare equal.
							orderHoursMap.put( orderLine, sum );
						}
					}
				}

				// iterate the order lines map and update the order lines
				Iterator<DocumentLink> iterator = orderHoursMap.keySet()
						.iterator();
				// Each order line is overwritten with the total, not incremented, so rerunning
				// gives the same result.
				while ( iterator.hasNext() ) {
					DocumentLink orderLineLink = iterator.next();
					orderLineLink.setAccessControl( false );
					try {
						Document orderLine = application
								.getDocument( orderLineLink );
						Double sum = orderHoursMap.get( orderLineLink );
						if ( orderLine != null && sum != null ) {
							orderLine.setValue( "InvoicedHours",
									sum.doubleValue() );
							// A failure on one order line is logged, or ignored for access errors,
							// and the loop continues with the next one.
							orderLine.save( true, false );
						}
					} catch ( DatastoreException ex ) {
						application.log( ex );
					} catch ( ApplicationException ex ) {
						application.log( ex );
					} catch ( AccessException ex ) {
					}
				}
			}
		}
	}

	private static boolean isBilledInvoiceLine( Application application,
			Document forLine ) {
		try {
			DocumentLink invoiceLink = forLine.documentLinkValue( "Invoice" );
			if ( invoiceLink == null ) {
				return false;
			}
			invoiceLink.setAccessControl( false );
			Document invoice = application.getDocument( invoiceLink );
			return invoice != null &&
					InvoiceStatus.BILLED.toString().equals(
							invoice.stringValue( "InvoiceStatus" ) );
		} catch ( AccessException ex ) {
		} catch ( DatastoreException ex ) {
			application.log( ex );
		}
		return false;
	}
}
