package de.norvovex.project;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.util.DateTime;

import java.util.ArrayList;
import java.util.List;

/**
 * For complex or flow-specific processing related to Invoice documents. The project, employee,
 * customer, tax and date handling is that of every header (CreditNoteHeader); the lines are the
 * InvoiceLines.
 */
public class InvoiceHeader extends CreditNoteHeader {

    public InvoiceHeader( Document bobData ) {
        super( bobData );
    }

    /**
     * Lines that fail to load are logged and skipped; access control is off on each line link.
     */
    @Override
    public CollectionDocument getLines() {
        Application application = bobData.getApplication();
        CollectionDocument lines = new CollectionDocumentImpl( application, false );
        ValueList allLines = bobData.collectionValue( "InvoiceLines" );
        for ( int i=0; i<allLines.size(); i++ ) {
            DocumentLink link = allLines.get(i).documentLinkValue();
            link.setAccessControl( false );
            try {
                lines.addDocument( application.getDocument( link ) );
            } catch ( AccessException ex ) {
                application.log( ex );
            } catch ( DataNotFoundException ex ) {
                application.log( ex );
            }
        }
        return lines;
    }

    public static CollectionDocument showInvoiceableForeignInvoiceLines( Document invoice ) {
        return showInvoiceableForeignInvoiceLines( invoice, false );
    }

    /**
     * The foreign invoice lines the invoice can still take up: those of its project (with deep,
     * also of its subprojects) not yet billed (CashUp), whose foreign invoice is dated within the
     * invoice's DateBegin..DateEnd (an empty bound leaves that side open).
     */
    public static CollectionDocument showInvoiceableForeignInvoiceLines( Document invoice, boolean deep ) {
        Application application = invoice.getApplication();
        CollectionDocument result = new CollectionDocumentImpl( application, false );
        DocumentLink projectLink = invoice.documentLinkValue( "Project" );
        if ( projectLink == null ) {
            return result;
        }
        List<DocumentLink> projects = new ArrayList<DocumentLink>();
        projects.add( projectLink );
        if ( deep ) {
            try {
                Document project = application.load( projectLink );
                for ( Document sub : new Project( project ).getSubprojects( true, false ) ) {
                    projects.add( sub.createDocumentLink() );
                }
            } catch ( DataNotFoundException ex ) {
                application.log( ex );
            }
        }
        DateTime begin = invoice.dateTimeValue( "DateBegin" );
        DateTime end = invoice.dateTimeValue( "DateEnd" );
        for ( DocumentLink link : projects ) {
            Query query = Query.create( false, "ForeignInvoiceLine" );
            query.add( Query.exp( "Project", "=", new Value( link ) ) );
            for ( Document line : application.performQuery( query ) ) {
                if ( line.booleanValue( "CashUp" ) ) {
                    continue;
                }
                if ( begin != null || end != null ) {
                    Document foreignInvoice = null;
                    try {
                        foreignInvoice = line.followLink( "Invoice", false );
                    } catch ( AccessException | DataNotFoundException ex ) {
                        application.log( ex );
                    }
                    DateTime date = foreignInvoice == null ? null : foreignInvoice.dateTimeValue( "InvoiceDate" );
                    if ( date == null || ( begin != null && date.compare( begin ) < 0 )
                            || ( end != null && date.compare( end ) > 0 ) ) {
                        continue;
                    }
                }
                result.addDocument( line );
            }
        }
        return result;
    }

}
