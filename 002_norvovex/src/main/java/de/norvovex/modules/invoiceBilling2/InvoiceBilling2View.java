package de.norvovex.modules.invoiceBilling2;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.ContractStatus;
import de.norvovex.project.Contract;
import de.norvovex.project.InvoiceLine;

import java.util.Calendar;

/**
 * The InvoiceBilling2 View shows the contracts and tickets that can be used
 * to produce invoices.
 *
 */
public class InvoiceBilling2View {

    /**
     * Kept so the ticket invoice helpers can create documents and run queries after the
     * constructor returns.
     */
    Application application;

    /**
     * Constructor.
     * @param v - View underneath the created view.
     */
    public InvoiceBilling2View( Application application, Document data, View v ) {

        // Save application data.
        this.application = application;

        // Prepare collection documents by finding contracts and tickets.
        CollectionDocument contracts = findContracts( application, data );
        // Both lookups run before any invoice is created, so the message shown at the end reflects
        // what was found, not what was actually saved.
        CollectionDocument tickets = findTickets( application, data );
        boolean NoInvoicesCreated = true;

        // One contract or one ticket found is enough to report new invoices, even if creating them
        // later fails and is only logged.
        if ( contracts.getDocumentCount() >= 1 || tickets.getDocumentCount() >= 1 ) {
            NoInvoicesCreated = false;
        }

        // Create the invoices.
        createInvoiceHeaders( contracts, tickets, v );

        // The starters put ShowInvoiceEdit into the data document before building this view;
        // without that value this call has nothing to read.
        if ( data.getValue("ShowInvoiceEdit").booleanValue() ) {

            // Create InvoiceEdit view and show list of
            // invoices with status No Invoice.
            try {
                // A failure to open the edit list is logged so that the creation message below is
                // still shown.
                application.performAction( "java:de.norvovex.modules.invoiceBilling2.InvoiceEdit2ViewStarter" );

            } catch ( Exception e ) {

                application.log( e );
            }
        }

        if( NoInvoicesCreated ) {

            String message = application.getCaption( "InvoiceCreation", "No new invoices created" );
            application.getCurrentView().showInfo( message.toString() );
        } else {

            String message = application.getCaption( "InvoiceCreation", "New invoices created" );
            application.getCurrentView().showInfo( message.toString() );
        }
    }


    /**
     * Find each active periodic contract with the status accepted, if necessary.
     * There are fetched the contracts who had no invoice yet.
     * @param application - application that serves.
     * @param data of invoice creation view.
     * @return collection document with found contracts.
     */
    public static CollectionDocument findContracts( Application application, Document data ) {

        // This empty collection is replaced by the query result further down.
        CollectionDocument contracts = new CollectionDocument( application );

        DocumentTemplate contractTemplate = application.getTemplate( "Contract" );

        Query query = new Query();
        query.setDocumentType( "Contract" );
        query.add( Query.exp( "Status", "=", new Value("Active") ) );
        query.add( Query.exp( "PaymentMode", "=", new Value("Periodic") ) );

        // The accepted-status filter is added only when the Contract template has a ContractStatus
        // field whose InvoicesForActiveContractsOnly property is set and true.
        if ( contractTemplate.hasValue( "ContractStatus" ) ) {

            Value invoicesForActiveContractsOnly = contractTemplate.getField( "ContractStatus" ).getProperty("InvoicesForActiveContractsOnly");

            if ( invoicesForActiveContractsOnly != null && ! invoicesForActiveContractsOnly.isNull() && invoicesForActiveContractsOnly.booleanValue() ) {

                query.add( Query.exp( "ContractStatus", "=", new Value( ContractStatus.ACCEPTED.toString() ) ) );
            }
        }

        // The queried documents are filtered in place, so the returned collection holds only
        // contracts for which an invoice can be created.
        contracts = application.perform( query );
        boolean isCreatable = false;
        Contract contractCheck = null;

        for ( Document contract : contracts ) {

            contractCheck = new Contract( contract );
            isCreatable = contractCheck.checkInvoiceIsCreatable( contract, application );

            if ( ! isCreatable ) {

                // Removal happens while the same collection is being iterated.
                contracts.removeDocument( contract );
            }
        }

        return contracts;
    }


    /**
     * Find all tickets who had not ben billed yet and have the status
     * Ready for invoicing.
     * @param application - application that serves.
     * @param data - data of invoice creation view.
     * @return collection document with found tickets.
     */
    public static CollectionDocument findTickets( Application application, Document data ) {

        CollectionDocument tickets = new CollectionDocument( application );

        Query query = new Query();
        query.setDocumentType( "Ticket" );
        query.add( Query.exp( "Status", "=", new Value("Ready for invoicing" ) ) );
        // An empty InvoiceHeader value selects tickets that are not yet linked to an invoice
        // header.
        query.add( Query.exp( "InvoiceHeader", "=", new Value("") ) );

        tickets = application.perform( query );

        return tickets;
    }


    /**
     * Create invoices for a collection of single contracts and one for
     * a collection of tickets for one project and customer.
     * @param contracts - of the project and customer.
     * @param tickets - and projects for billing.
     * @param v - view to show dialogs.
     */
    private void createInvoiceHeaders( CollectionDocument contracts, CollectionDocument tickets, View v ) {

        // Returns when neither collection holds anything.
        if ( contracts.getDocumentCount() < 1 && tickets.getDocumentCount() < 1 ) {

            return;
        }

        // Create invoice for each contract.
        if ( contracts.getDocumentCount() >= 1 ) {

            for ( Document contract : contracts ) {

                // Each contract gets its own invoice, created through Contract with the view for
                // dialogs.
                Contract.createInvoice( contract, true, false, v );
            }
        }

        // Create invoice for each different project.
        createTicketInvoices( tickets );
    }


    /**
     * Create the invoices for tickets for each different projects.
     * @param tickets - to create an invoice.
     */
    private void createTicketInvoices( CollectionDocument tickets ) {

        // Groups tickets by the Project of the first ticket in the collection; createTicketInvoice
        // then removes that group and calls back here, so each pass handles one project until the
        // collection is empty.
        if ( tickets.getDocumentCount() >= 1 ) {

            CollectionDocument projectTickets = new CollectionDocument( application );

            Value project;
            Value projectEquel;
            Value customer;
            Document ticket = tickets.get( 0 );

            // When the first ticket has no project, it is dropped and the tickets after it are
            // processed.
            if ( J.notNull( ticket.getValue( "Project" ) ) ) {

                project = ticket.getValue( "Project" );
                customer = ticket.getValue( "Customer" );

                for ( Document ticketSameProject : tickets ) {

                    projectEquel = ticketSameProject.getValue( "Project" );

                    if ( project.equals( projectEquel ) ) {

                        projectTickets.addDocument( ticketSameProject );
                    }
                }

                // The customer is taken from the first ticket only, even if other tickets of the
                // same project carry a different customer.
                createTicketInvoice( tickets, projectTickets, project, customer );
            } else {

                tickets.removeDocument( ticket );
                createTicketInvoices( tickets );
            }
        }
    }


    /**
     * Creates an invoice date.
     * @return date for invoices.
     */
    private DateTime createInvoiceDate() {

        // Returns the last day of the previous month; Calendar months run from 0, so in January
        // (0) the month becomes December of the year before.
        DateTime date = new DateTime();
        Calendar calendar = date.getCalendar();

        // Evaluate date.
        int myMonth = date.get( Calendar.MONTH );
        int year = date.get( Calendar.YEAR );

        // Evaluate year.
        if ( myMonth <= 0 ) {

            myMonth = 12;
            year = year - 1;
        }

        // The calendar is moved to the target month first, so that getActualMaximum below returns
        // that month's length, for example 29 for February in a leap year.
        calendar.set( Calendar.DATE, 1 );
        calendar.set( Calendar.MONTH, myMonth - 1 );
        calendar.set( Calendar.YEAR, year );

        date.set( Calendar.DATE, 1 );
        date.set( Calendar.MONTH, myMonth - 1 );
        date.set( Calendar.YEAR, year );

        // Set value of day to the last day of month.
        date.set( Calendar.DATE, calendar.getActualMaximum( Calendar.DATE ) );

        return date;
    }


    /**
     * Iterate each ticket and take an invoice position. Put each
     * position in an invoice header document.
     *
     * @param tickets - to create an invoice.
     * @param projectTickets - all tickets belonging to the same project.
     * @param project - the project of the given tickets.
     * @param customer - the customer of the given tickets.
     */
    private void createTicketInvoice( CollectionDocument tickets, CollectionDocument projectTickets,
                                      Value project, Value customer ) {

        // Every created line is collected here and numbered and linked only after the header has
        // been saved.
        CollectionDocument positions = new CollectionDocument( application );

        // neuen Rechnungskopf erzeugen
        Document invoice = application.createDocument("InvoiceHeader");
        InvoiceLine line = null;

        try {

            // invoice header wird mit project value Projekt bestückt
            invoice.setValue( "Project", project);

            // prüfen ob die Eigenschaft IDSInvoice gesetzt ist. Darauf hin werden die Felder vorbestückt.
            Value iDSInvoice = invoice.getProperty("IDSInvoice");

            // Prefilling the address, cost center and invoice date happens only when the
            // InvoiceHeader property IDSInvoice is present and true.
            if ( iDSInvoice != null && iDSInvoice.booleanValue() ) {

                // gibt es schon Rechnungsempfänger-Anschrift bzw.Adresstyp Rechnungsanschrift
                // wenn ja, wird ein Link zu dieser Anschrift auf die Rechnung gelegt

                CollectionDocument address = new CollectionDocument(application);

                if ( J.notNull( customer ) ) {

                    Query query = new Query();
                    query.setDocumentType( "Address" );
                    query.add( Query.exp( "Customer", "=", customer ) );
                    query.add( Query.exp( "AddressType", "=", new Value( "Fakturaanschrift" ) ) );

                    address = application.perform( query );

                    // When several billing addresses match, the first one returned is linked.
                    if ( address.getDocumentCount() > 0 ) {
                        invoice.setValue( "InvoiceAddress", address.getDocumentLink( 0 ) );
                    }
                }

                if ( invoice.hasValue( "CostCenter" ) ) {

                    invoice.setValue( "CostCenter", "00000052" );
                    invoice.setValue( "InvoiceDate", createInvoiceDate() );
                 }
            }

            // The header is saved before any line is created, so that each line can link to a
            // stored invoice.
            invoice.save( true );

            // Join each invoice position to its invoice document.
            for ( Document projectTicket : projectTickets ) {

                // ggf. Positionen anlegen und in der Document list merken
                line = new InvoiceLine( invoice, projectTicket, (byte) 18 );

                // Lines are only collected here; they are saved in the loop below.
                if ( J.notNull( line ) ) {

                    positions.addDocument( line.getDocument() );
                }

                // Ticket wird bei der übergebenen collection gelöscht.
                tickets.removeDocument( projectTicket );
            }

            // Save all found and created positions document and
            // connect the invoice document.
            for ( int p = 0 ; p < positions.getDocumentCount() ; p++ ) {

                // A state of 0 is treated as a line that has not been saved yet; lines in any
                // other state are left as they are.
                Document position = positions.getDocument( p );

                // Only positions that are not saved yet.
                if ( position.getState() == 0 ) {

                    position.autoNumber( "Position" );
                    position.setValue( "Invoice", new DocumentLink( invoice ) );
                    position.save( true );
                }
            }
        } catch ( DatastoreException e ) {

            // Errors are logged and not rethrown, so a failing project does not stop the invoices
            // for the other projects.
            application.log(e);

        } catch ( ApplicationException e ) {

            application.log(e);

        } catch ( Exception e ) {

            application.log( e );
        }

        for ( Document projectTicket : projectTickets ) {

            tickets.removeDocument( projectTicket );
        }

        // Create an invoice with the remaining tickets with projects.
        createTicketInvoices( tickets );
    }
}
