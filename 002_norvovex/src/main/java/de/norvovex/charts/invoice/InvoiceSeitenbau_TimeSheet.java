/*
 * Fills a print template with the time bookings behind an invoice. For each invoice line whose
 * Source links a Job, it queries the done time tracking of that job within the invoice's date
 * frame and writes one Zeiten row per booking. It then writes the grand total. Invoice lines and
 * bookings are read with access control switched off.
 */
package de.norvovex.charts.invoice;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TemplateReplacer;

import de.norvovex.pmkernel.DocumentType;
import de.norvovex.project.InvoiceHeader;

/**
 * The time sheet of an invoice (print type 30): one row "Zeiten" per time booking of the jobs
 * the invoice lines bill, within the invoice's period, and the sum of hours (SummeStunden).
 */
public class InvoiceSeitenbau_TimeSheet {

	public static void writeData( TemplateReplacer template, Document invoice ) {
		Application application = invoice.getApplication();
		DateTime[] timeFrame = InvoiceHeader.getInvoiceDateFrame( invoice );
		double sumHours = 0;
		for ( Value line : invoice.collectionValue( "InvoiceLines" ) ) {
			Document lineDoc;
			try {
				// A line that cannot be loaded is reported through handleException and skipped,
				// and the rest of the sheet is still written.
				DocumentLink lineLink = line.documentLinkValue();
				lineLink.setAccessControl( false );
				lineDoc = application.getDocument( lineLink );
			} catch ( Exception ex ) {
				application.handleException( ex );
				continue;
			}
			if ( lineDoc.getValue( "Source" ).isNull()
				|| !"Job".equals( lineDoc.documentLinkValue( "Source" ).getType() ) ) {
				continue;
			}
			Query query = new Query();
			query.setAccessControl( false );
			query.setDocumentType( DocumentType.TIME_TRACKING_DONE );
			query.add( Query.exp( "Job", "=", lineDoc.getValue( "Source" ) ) );
			// Either bound of the invoice frame may be null, which leaves that side of the period
			// open.
			if ( timeFrame[ 0 ] != null ) {
				query.add( Query.exp( "Date", ">=", new Value( timeFrame[ 0 ] ) ) );
			}
			if ( timeFrame[ 1 ] != null ) {
				query.add( Query.exp( "Date", "<=", new Value( timeFrame[ 1 ] ) ) );
			}
			query.sort( "Date", true );
			for ( Document tracking : application.performQuery( query ) ) {
				double hours = tracking.doubleValue( "Time" );
				// Hours sum over all invoice lines, and each row prints them with two decimals:
				// 1.5 and 2.25 end up as SummeStunden 3.75.
				sumHours += hours;
				template.replacePosition( "Zeiten", "Datum", tracking.getValue( "Date" ) );
				template.replacePosition( "Zeiten", "Mitarbeiter", tracking.getLocalizedValue( "Employee" ) );
				template.replacePosition( "Zeiten", "Taetigkeit", tracking.getValue( "Description" ) );
				template.replacePosition( "Zeiten", "Stunden", StringUtils.printPrecision( hours, 2 ) );
			}
		}
		template.replace( "SummeStunden", StringUtils.printPrecision( sumHours, 2 ) );
	}

}
