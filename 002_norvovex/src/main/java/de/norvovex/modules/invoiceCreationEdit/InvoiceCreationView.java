/*
 * Builds the set of invoice headers for a billing time frame and, when asked to create, fills them
 * with billable lines and drops those left empty. Both constructors run createInvoices on the
 * parameter document. If the result is empty, they show an information dialog on the given view;
 * otherwise they open InvoiceEditAndPrintView with the same parameters. createInvoices takes the
 * projects picked in Projects, or all projects from the PROJECT_QUERY query when none are picked,
 * then reuses matching headers per project or creates one. includeAllCosts turns each kind of
 * billable item into invoice positions, so one failing item is only logged.
 */
package de.norvovex.modules.invoiceCreationEdit;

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
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.InvoiceLine;
import de.norvovex.project.Position;
import de.norvovex.projectile.Projectile;

public class InvoiceCreationView {

    /**
     * Name of the stored query that supplies projects. The starter's Projects select box uses it,
     * and it is the fallback source when no project is picked. It is public, static and not final,
     * so any code can reassign it.
     */
    public static String PROJECT_QUERY = "TopProjectsInvoiceCreation";

    /**
     * Always passes create as true, so missing headers are created and every header is filled with
     * lines before the edit view opens.
     */
    public InvoiceCreationView( Application application, Document data, View view )
    {

        // The returned collection only decides which screen appears; InvoiceEditAndPrintView gets
        // the parameter document, not these invoices.
        CollectionDocument invoices = createInvoices( application, data, true );

        if( invoices.getDocumentCount() < 1) {

            String message = application.getCaption( "InvoiceCreation", "No invoices found matching time frame" );

            view.showDialog( new ViewDialog( (byte) 1, message.toString(), null ) );
        }
        else {
            application.show( new InvoiceEditAndPrintView( application, data, true ) );
        }
    }

    /**
     * Same flow with the create flag passed through: with false, headers that already exist are
     * only looked up, and nothing is created, filled or deleted.
     */
    public InvoiceCreationView( Application application, Document data, View view, boolean create )
    {

        CollectionDocument invoices = createInvoices( application, data, create );

        if( invoices.getDocumentCount() < 1) {

            String message = application.getCaption( "InvoiceCreation", "No invoices found matching time frame" );

            view.showDialog( new ViewDialog( (byte) 1, message.toString(), null ) );
        }
        else {
            application.show( new InvoiceEditAndPrintView( application, data, create ) );
        }
    }

    /**
     * Returns the invoice headers for the Start/End frame in data. Precondition: data holds Start,
     * End and a Projects list; a missing Projects collection is not guarded. Projects are loaded
     * first, then each gets one header lookup. With create set, headers are also created and
     * filled, and those left without lines are deleted.
     */
    public static CollectionDocument createInvoices( Application application, Document data, boolean create)
    {

        CollectionDocument invoices = new CollectionDocument( application );

        DateTime start = data.dateValue( "Start" );
        DateTime end = data.dateValue( "End" );

        CollectionDocument projects = new CollectionDocument( application );

        ValueList projectsList = data.collectionValue( "Projects" );

        // An empty selection means all projects from the stored query rather than none.
        if( projectsList.size() > 0 ) {

            for( int p=0; p<projectsList.size(); p++ ) {

                DocumentLink link = projectsList.get( p ).documentLinkValue();
                // Access checks are switched on for this lookup, so a project the user may not see
                // raises AccessException and is skipped silently. Datastore errors are logged and
                // also skip the project.
                link.setAccessControl( true );

                try {

                    Document project = application.getDocument( link );

                    if( project != null )
                        projects.addDocument( project );
                }
                catch( DatastoreException ex ) {

                    application.log( ex );
                }
                catch( AccessException ex ) {
                    // Project is not accessible for the current user; skip it
                }
            }
        }
        else {
            // Load all projects reachable by query
            Query query = application.getQueryManager().getQuery( application.getClientId(), PROJECT_QUERY );

            // The query result is used only when its type is Project; if the query is missing or
            // of another type, projects stays empty and an empty collection is returned.
            if( query != null && query.getType().equals( "Project" ) ) {

                projects = application.performQuery( query );
            }
        }

        // Find existing invoices for the time frame, or create new ones

        for( int p=0; p<projects.getDocumentCount(); p++ ) {

            Document project = projects.getDocument( p);

            Document invoice = null;

            Query query = new Query();
            query.setDocumentType( "InvoiceHeader" );
            // Access control is off here, so existing headers are found even when the current user
            // could not open them.
            query.setAccessControl( false );

            query.add( Query.exp(  "Project",          "=", new Value( project.createDocumentLink() ) ) );
            query.add( Query.exp(  "DateBegin",        "=", new Value( start ) ) );
            query.add( Query.exp(  "DateEnd",          "=", new Value( end ) ) );
            // Groups the three status comparisons into one nested expression; a header in any
            // other status does not count as existing, so a new one may be created for the same
            // project and frame.
            query.add( new QueryExpression( false, new QueryExpression[] {
                            Query.exp( "InvoiceStatus", "=", new Value( InvoiceStatus.NO_INVOICE.toString() ) ),
                            Query.exp( "InvoiceStatus", "=", new Value( InvoiceStatus.BEING_EDITED.toString() ) ),
                            Query.exp( "InvoiceStatus", "=", new Value( InvoiceStatus.BILLED.toString() ) )
                    } )
            );

            CollectionDocument previousInvoices = application.performQuery( query );

            // Matching headers are reused and no new one is made, even when several match.
            if( previousInvoices.getDocumentCount() > 0) {

                invoices.add( previousInvoices, false );
            }
            else if( create ) {


                invoice = application.create( "InvoiceHeader" );

                invoice.setValue( "Project", project.createDocumentLink() );
                invoice.setValue( "DateBegin",   start );
                invoice.setValue( "DateEnd",   end );
                // The invoice date defaults to the end of the frame.
                invoice.setValue( "InvoiceDate",   end );

                // Save errors are only logged; the unsaved header is still added below and goes
                // through the fill-and-prune pass.
                try {
                    invoice.save( true, false );
                }
                catch( ApplicationException ex ) {
                    application.log( ex );
                }
                catch( DatastoreException ex ) {
                    application.log( ex );
                }

                invoices.addDocument( invoice );

            }
        }

        // Runs over existing and new headers alike, so reused headers also receive billable items
        // found now.
        if( create ) {

            // The index only advances when the current invoice is kept
            for( int i=0; i<invoices.getDocumentCount(); ) {

                // Example: with headers A, B, C and B without lines, i goes from 0 to 1. B is then
                // removed, so C moves to index 1 and is checked next without being skipped.
                Document invoice = invoices.getDocument( i );

                // Fill in the invoice lines

                includeAllCosts( application, invoice );

                // If no costs were found, remove incomplete invoice from the set

                try {
                    // Reload picks up the positions saved by includeAllCosts before the line count
                    // is checked.
                    invoice.reload();

                    if( invoice.getValue( "InvoiceLines" ) == null || invoice.collectionValue( "InvoiceLines" ).size() == 0 ) {

                        invoices.removeDocument( invoice );

                        // Removed from the result first, so the header is gone from the set even
                        // if deleting it then fails.
                        invoice.delete( "Shredder" );
                    }
                    else {
                        i++;
                    }
                }
                catch( Exception ex ) {

                    application.log( ex );

                    // Advances only if the failing invoice is still at index i. If it was already
                    // removed, the next invoice sits at i and must not be skipped; if it was not,
                    // advancing keeps the loop from retrying the same invoice forever.
                    if( i < invoices.getDocumentCount() && invoices.getDocument( i ) == invoice )
                        i++;
                }
            }
        }

        return invoices;
    }

    /**
     * Loads all reachable billable ingredients like job data, foreign document records etc. into the given invoice.
     */
    public static void includeAllCosts( Application application, Document invoice )
    {

        // All seven source collections are gathered from the invoice before any position is added
        // to it.
        CollectionDocument jobs              = InvoiceHeader.findInvoiceableJobs( invoice, false, true, null, null );
        CollectionDocument drives            = InvoiceHeader.showInvoiceableDrives( invoice );
        CollectionDocument foreignInvoiceLines = InvoiceHeader.showInvoiceableForeignInvoiceLines( invoice );
        CollectionDocument itemSheets        = InvoiceHeader.showInvoiceableItemSheets( invoice );
        CollectionDocument receipts          = InvoiceHeader.showInvoiceableReceipts( invoice );
        CollectionDocument travels           = InvoiceHeader.showInvoiceableTravels( invoice );
        // Payment plans are the only finder here given an extra false argument.
        CollectionDocument paymentPlans      = InvoiceHeader.showInvoiceablePaymentPlans( invoice, false );

        // Each item sits in its own try, so a failing item is logged and the rest are still added.
        for( int j=0; j < jobs.getDocumentCount(); j++ ) {

            Document job = jobs.getDocument( j );

            try {
                // The component lookup runs per job inside the try, so any failure there is logged
                // per job and that job adds nothing.
                Projectile projectile = application.getComponentOfType( Projectile.class );

                Position.addJobData( job, invoice, projectile.getComputationCache() );
            }
            catch( Exception ex ) {
                application.log( ex );
            }
        }

        for( int d=0; d < drives.getDocumentCount(); d++ ) {

            Document drive = drives.getDocument( d );

            try {
                // Drives, foreign invoice lines, item sheets, receipts and payment plans each pass
                // their own kind code to InvoiceLine. The resulting position is saved with the
                // same flags as a new header.
                InvoiceLine line = new InvoiceLine( invoice, drive, (byte) 4 );
                Document position = line.getBobData();

                position.save( true, false );
            }
            catch( Exception ex ) {
                application.log( ex );
            }
        }

        for( int f=0; f < foreignInvoiceLines.getDocumentCount(); f++ ) {

            Document forInvLine = foreignInvoiceLines.getDocument( f );

            try {
                InvoiceLine line = new InvoiceLine( invoice, forInvLine, (byte) 7 );
                Document position = line.getBobData();

                position.save( true, false );
            }
            catch( Exception ex ) {
                application.log( ex );
            }
        }

        for( int i=0; i < itemSheets.getDocumentCount(); i++ ) {

            Document itemSheet = itemSheets.getDocument( i );

            try {
                InvoiceLine line = new InvoiceLine( invoice, itemSheet, (byte) 6 );
                Document position = line.getBobData();

                position.save( true, false );
            }
            catch( Exception ex ) {
                application.log( ex );
            }
        }

        for( int r=0; r < receipts.getDocumentCount(); r++ ) {

            Document receipt = receipts.getDocument( r );

            try {
                InvoiceLine line = new InvoiceLine( invoice, receipt, (byte) 3 );
                Document position = line.getBobData();

                position.save( true, false );
            }
            catch( Exception ex ) {
                application.log( ex );
            }
        }

        for( int t=0; t < travels.getDocumentCount(); t++ ) {

            Document travel = travels.getDocument( t );

            try {
                // Travels, like jobs, go through Position rather than InvoiceLine.
                Position.addTravelData( travel, invoice );
            }
            catch( Exception ex ) {
                application.log( ex );
            }
        }
        for( int p=0; p < paymentPlans.getDocumentCount(); p++ ) {

            Document paymentPlan = paymentPlans.getDocument( p );

            try {
                InvoiceLine line = new InvoiceLine( invoice, paymentPlan, (byte) 17 );
                Document position = line.getBobData();

                position.save( true, false );
            }
            catch( Exception ex ) {
                application.log( ex );
            }
        }
    }
}
