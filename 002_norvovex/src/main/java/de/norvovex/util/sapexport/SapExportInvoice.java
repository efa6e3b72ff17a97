/*
 * Helpers for invoice export. getBilledAmount works out how much of one invoice line falls inside
 * a time window, and isFixedPriceClosingInvoice tells whether a fixed-price invoice carries the
 * final payment-plan booking. getBilledAmount chooses its method from the line's Source document:
 * it sums priced time tracking for jobs and takes the whole line amount for dated efforts in
 * range, then applies the split type. Record indexes, receipt types, split kinds and a numeric
 * constant are shared as public static fields.
 */
package de.norvovex.util.sapexport;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.pmkernel.DocumentType;
import de.norvovex.project.pricing.ExternalJobPricing;
import de.norvovex.projectile.Projectile;

public class SapExportInvoice {
	/**
	 * Equals the count of record indexes 0 to 2 defined below.
	 */
	public static int MAX_RECORDS = 3;
	
	public static int GROS_RECORD = 0;
	public static int NET_RECORD = 1;
	public static int VAT_RECORD = 2;

	public static String RECEIPT_TYPE_DR = "DR";
	public static String RECEIPT_TYPE_SA = "SA";
	public static String RECEIPT_TYPE_GV = "GV";
	
	/**
	 * Split kinds, passed as type to getBilledAmount.
	 */
	public static byte NORMAL = 0;
	public static byte SPLIT_PRIMARY_ADVANCE = 1;
	public static byte SPLIT_SECONDARY_ADVANCE = 2;
	public static byte SPLIT_RETRO = 3;
	public static byte FIXEDPRICE_SA = 4;
	
	public static int DEBTOR_COMP = 900000;
	

	/**
	 * Returns 0 for a null line. NORMAL always yields the full AmountExternal; other types depend
	 * on the Source, and SPLIT_RETRO negates whatever was computed. start and end may each be
	 * null.
	 */
	public static double getBilledAmount( Projectile projectile, Document invoiceHeader, Document invoiceLine, DateTime start, DateTime end, byte type ) {
		double billedAmount = 0;
		if ( invoiceLine == null ) {
			return billedAmount;
		}
		Application application = invoiceLine.getApplication();
		
		double lineAmount = invoiceLine.doubleValue( "AmountExternal" );

		Document source = null;
		if ( !invoiceLine.getValue( "Source" ).isNull() ) {
			try {
				// A failed load of the source is logged, and the line is then treated as having no
				// source.
				source = invoiceLine.followLink( "Source", false );
			} catch ( DatastoreException ex ) {
				application.log( ex );
			} catch ( AccessException ex ) { 
				//never happens
			}
		}
		if( type == NORMAL ) {
			billedAmount = lineAmount;
		} else if ( source == null ) {
			if ( type == SPLIT_PRIMARY_ADVANCE ) {
				billedAmount = lineAmount;
			}
		} else if( source.getType().equals( "Job" ) ) {
			
			boolean hasInvoiceHeader2 = false;
			DocumentTemplate ttTemplate = application.getTemplate( DocumentType.TIME_TRACKING_DONE );
			// When the time-tracking template has an InvoiceHeader2 field, entries linked through
			// either header field are counted.
			if ( ttTemplate.hasValue( "InvoiceHeader2" ) ) {
				hasInvoiceHeader2 = true;
			}
			
			Query query = new Query();
			query.setAccessControl( false );
			query.setDocumentType( DocumentType.TIME_TRACKING_DONE );
			query.add( Query.exp( "Job", "=", new Value( source.createDocumentLink() ) ) );
			Value invoiceLink = new Value( invoiceHeader.createDocumentLink() );
			if ( start != null ) {
				query.add( Query.exp( "Date", ">=", new Value( start ) ) );
			}
			if ( end != null ) {
				query.add( Query.exp( "Date", "<=", new Value( end ) ) );
			}
			
			if ( !hasInvoiceHeader2 ) {
				query.add( Query.exp( "InvoiceHeader", "=", invoiceLink ) );
			} else {
				QueryExpression[] exp = new QueryExpression[ 2 ];
				exp[ 0 ] = Query.exp( "InvoiceHeader", "=", invoiceLink  );
				exp[ 1 ] = Query.exp( "InvoiceHeader2", "=", invoiceLink  );
				query.add( new QueryExpression( false, exp ) );
			}

			// The job's external price is taken per entry on that entry's own date. For example, 2
			// and 3 assessable hours priced at 100 and 120 give 2*100 + 3*120 = 560. A pricing
			// failure is logged, and that entry adds 0.
			CollectionDocument includedTimes = application.performQuery( query );
			for ( int ti = 0; ti < includedTimes.getDocumentCount(); ti++ ) {
				Document ttDoc = includedTimes.getDocument( ti );
				DateTime ttDate = ttDoc.dateValue( "Date" );
				double assessableTime = ttDoc.doubleValue( "AssessableTime" );
				double price = 0.0;
				try {
					price = ExternalJobPricing.getExternalPrice( source, projectile.getSettings(), ttDate, projectile.getComputationCache(), true );
				} catch ( DatastoreException ex ) {
					application.log( ex );
				}
				billedAmount += assessableTime * price;
			}
		} else {
			DateTime effortDate = null;
			// The effort date field depends on the source type; any other type leaves the date
			// null.
			if ( source.getType().equals( "Receipt" ) || source.getType().equals( "ItemSheet" ) ) {
				effortDate = source.dateValue( "Date" );
			} else if ( source.getType().equals( "Drive" ) ) {
				effortDate = source.dateValue( "DriveBegin" );
			} else if ( source.getType().equals( "Travel" ) ) {
				effortDate = source.dateValue( "TimeBegin" );
			} else if ( source.getType().equals( "ForeignInvoiceLine" ) ) {
				effortDate = source.dateValue( "InvoiceDate" );
			}
			
			if ( effortDate != null ) {
				// With both bounds, the whole line counts if TimePeriod reports the date inside.
				// With only end, a date on or before end counts. With only start, or no bounds,
				// the amount stays 0.
				if ( start != null  &&  end != null ) {
					TimePeriod tp = new TimePeriod( start, end );
					if ( tp.isInside( effortDate ) ) {
						billedAmount = lineAmount;
					}
				} else if ( end != null ) {
					if ( effortDate.compare( end ) <= 0 ) {
						billedAmount = lineAmount;
					}
				}
			} else {
				// An undated source is billed in full only for SPLIT_PRIMARY_ADVANCE.
				if ( type == SPLIT_PRIMARY_ADVANCE ) {
					billedAmount = lineAmount;
				}
			}
		}
		
		// For example, a retro split of a line computed as 250 returns -250.
		if ( type == SPLIT_RETRO ) {
			billedAmount = billedAmount * -1;
		}
		
		return billedAmount;
	}
	
	/**
	 * Only invoices whose BillingPeriod is "Fixed" are examined. Lines are loaded without access
	 * control and scanned until one whose Source is a PaymentPlan has FinalBooking set. Load
	 * errors are thrown to the caller.
	 */
	public static boolean isFixedPriceClosingInvoice( Document invoice ) throws DataNotFoundException, AccessException {
		boolean ret = false;
		if ( invoice != null  &&  invoice.stringValue( "BillingPeriod" ).equals( "Fixed" ) ) {
			Application application = invoice.getApplication();
			ValueList invoiceLines = invoice.collectionValue( "InvoiceLines" );
			for ( int i = 0; i < invoiceLines.size() && !ret; i++ ) { 
				DocumentLink link = invoiceLines.get( i ).documentLinkValue();
				link.setAccessControl( false );
				Document invoiceLineDoc = null;
				invoiceLineDoc = application.getDocument( link );
				if ( !invoiceLineDoc.getValue( "Source" ).isNull() ) {
					DocumentLink sourceLink = invoiceLineDoc.documentLinkValue( "Source" );
					sourceLink.setAccessControl( false );
					if ( sourceLink.getType().equals( "PaymentPlan" ) ) {
						Document pp = invoiceLineDoc.followLink( "Source" );
						ret = pp.booleanValue( "FinalBooking" );
					}
				}
			}
		}
		return ret;
	}
	
}
