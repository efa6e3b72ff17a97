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
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.util.BillingUtils;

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

    /** The invoiced amount (InvoiceTotal) as actual external cost (see CreditNoteHeader.getCosts). */
    public de.norvovex.projectile.Cost getCosts() {
        return getCosts( "InvoiceTotal" );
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

    /**
     * Searches only the project's own unbilled lines, with no ToBeBilled or Checked filter.
     */
    public static CollectionDocument showInvoiceableForeignInvoiceLines( Document invoice ) {
        return showInvoiceableForeignInvoiceLines( invoice, false );
    }

    public static CollectionDocument showInvoiceableForeignInvoiceLines( Document invoice, boolean deep,
            boolean includeBilled, boolean includeNotToBeBilled ) {
        // includeUnchecked defaults to true here, so Checked is not filtered.
        return showInvoiceableForeignInvoiceLines( invoice, deep, includeBilled, includeNotToBeBilled, true );
    }

    /**
     * The foreign invoice lines of the invoice's project (with deep, also of its subprojects) dated
     * within the invoice's period, as showInvoiceableForeignInvoiceLines( invoice, deep ) finds them;
     * with includeBilled also those already billed (CashUp); without includeNotToBeBilled only
     * those to be billed (ToBeBilled); without includeUnchecked only checked ones (Checked).
     */
    public static CollectionDocument showInvoiceableForeignInvoiceLines( Document invoice, boolean deep,
            boolean includeBilled, boolean includeNotToBeBilled, boolean includeUnchecked ) {
        Application application = invoice.getApplication();
        CollectionDocument result = new CollectionDocumentImpl( application, false );
        for ( Document line : foreignInvoiceLines( invoice, deep, includeBilled ) ) {
            // A line without a ToBeBilled field counts as not to be billed and is dropped by this
            // filter.
            if ( !includeNotToBeBilled && !( line.hasValue( "ToBeBilled" ) && line.booleanValue( "ToBeBilled" ) ) ) {
                continue;
            }
            // A line without a Checked field counts as unchecked.
            if ( !includeUnchecked && !( line.hasValue( "Checked" ) && line.booleanValue( "Checked" ) ) ) {
                continue;
            }
            result.addDocument( line );
        }
        return result;
    }

    public static CollectionDocument findInvoiceableJobs( Document invoice, boolean includeAllJobs,
            boolean includeOnlyExpenseJobs, View view, ComputationCache cache ) {
        // timeMode 0 counts all time bits.
        return findInvoiceableJobs( invoice, includeAllJobs, includeOnlyExpenseJobs, view, cache, (byte)0 );
    }

    /**
     * The jobs of the invoice's project that still have unbilled assessable time in the invoice's
     * period (BillingUtils.getUnbilledTime; timeMode 0 all time bits, 1 the unbooked, 2 the booked
     * ones); with includeAllJobs every job of the project. With includeOnlyExpenseJobs none of a
     * fixed price project (TypeCommision Festpreis).
     */
    public static CollectionDocument findInvoiceableJobs( Document invoice, boolean includeAllJobs,
            boolean includeOnlyExpenseJobs, View view, ComputationCache cache, byte timeMode ) {
        Application application = invoice.getApplication();
        CollectionDocument result = new CollectionDocumentImpl( application, false );
        Document project = getProject( invoice );
        if ( project == null ) {
            return result;
        }
        if ( includeOnlyExpenseJobs && "Festpreis".equals( project.stringValue( "TypeCommision" ) ) ) {
            return result;
        }
        com.cyteto.v20.document.template.DocumentTemplate timeBitTemplate =
            application.getTemplate( de.norvovex.pmkernel.DocumentType.TIME_BIT );
        // ToBeBilled is filtered only where the time bit template has that field; otherwise null
        // is passed in its place.
        Boolean onlyToBeBilled = timeBitTemplate != null && timeBitTemplate.hasValue( "ToBeBilled" ) ? Boolean.TRUE : null;
        // Either bound may be null, which leaves that side of the period open.
        DateTime[] frame = getInvoiceDateFrame( invoice );
        for ( Document job : new Project( project ).getJobs( false, false ) ) {
            // includeAllJobs skips the unbilled time computation entirely.
            if ( includeAllJobs || BillingUtils.getUnbilledTime( job, null, frame[0], frame[1], false, null, false,
                                                                  onlyToBeBilled, timeMode ) > 0 ) {
                result.addDocument( job );
            }
        }
        return result;
    }

    /**
     * The budgets of the invoice's project (with deep, also of its subprojects) not yet billed
     * (CashUp) that begin (DateBegin) within the invoice's period.
     */
    public static CollectionDocument showInvoiceableBudgets( Document invoice, boolean deep ) {
        return showInvoiceable( invoice, "Budget", "DateBegin", deep );
    }

    /**
     * The foreign invoice lines the invoice can still take up: those of its project (with deep,
     * also of its subprojects) not yet billed (CashUp), whose foreign invoice is dated within the
     * invoice's DateBegin..DateEnd (an empty bound leaves that side open).
     */
    public static CollectionDocument showInvoiceableForeignInvoiceLines( Document invoice, boolean deep ) {
        return foreignInvoiceLines( invoice, deep, false );
    }

    /**
     * Unlike showInvoiceable, the date tested is the InvoiceDate of each line's foreign invoice,
     * not a date on the line itself.
     */
    private static CollectionDocument foreignInvoiceLines( Document invoice, boolean deep, boolean includeBilled ) {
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
                // If the project cannot be loaded, its subprojects are skipped and only its own
                // lines are searched.
                application.log( ex );
            }
        }
        DateTime begin = invoice.dateTimeValue( "DateBegin" );
        DateTime end = invoice.dateTimeValue( "DateEnd" );
        for ( DocumentLink link : projects ) {
            Query query = Query.create( false, "ForeignInvoiceLine" );
            query.add( Query.exp( "Project", "=", new Value( link ) ) );
            for ( Document line : application.performQuery( query ) ) {
                if ( !includeBilled && line.booleanValue( "CashUp" ) ) {
                    continue;
                }
                // With both bounds empty, no foreign invoice is read and every line passes.
                if ( begin != null || end != null ) {
                    Document foreignInvoice = null;
                    try {
                        foreignInvoice = line.followLink( "Invoice", false );
                    } catch ( AccessException | DataNotFoundException ex ) {
                        application.log( ex );
                    }
                    DateTime date = foreignInvoice == null ? null : foreignInvoice.dateTimeValue( "InvoiceDate" );
                    // With a bound set, a line whose foreign invoice is unreadable or undated is
                    // left out. Both bounds are inclusive.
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

    /**
     * The jobs of the invoice's project to bill as planned (the invoice takes their planned
     * instead of their tracked time): those with an estimated time (EstimatedTime).
     */
    public static CollectionDocument showJobsAsPlanned( Document invoice, View view ) {
        CollectionDocument result = new CollectionDocumentImpl( invoice.getApplication(), false );
        Document project = getProject( invoice );
        if ( project != null ) {
            for ( Document job : new Project( project ).getJobs( false, false ) ) {
                // A zero or missing EstimatedTime excludes the job.
                if ( job.doubleValue( "EstimatedTime" ) > 0 ) {
                    result.addDocument( job );
                }
            }
        }
        return result;
    }

    /** The resource items of the invoice's project not yet billed, dated within its period. */
    public static CollectionDocument showInvoiceableResources( Document invoice ) {
        return showInvoiceable( invoice, "ResourceItem", "Date", false );
    }

    /** The anticipated invoices of the invoice's project not yet billed, dated within its period. */
    public static CollectionDocument showInvoiceableAnticipatedInvoices( Document invoice ) {
        return showInvoiceable( invoice, "AnticipatedInvoice", "Date", false );
    }

    /**
     * The receipt of goods lines of the invoice's project (with deep also of its subprojects) not
     * yet billed, dated within its period.
     */
    public static CollectionDocument showInvoiceableReceiptOfGoodsLines( Document invoice, boolean deep ) {
        return showInvoiceable( invoice, "ReceiptOfGoodsLine", "Date", deep );
    }

    /**
     * The invoice's project and its subprojects billed at a fixed price (TypeCommision Festpreis)
     * and not billed yet (CashUp).
     */
    public static CollectionDocument showFixPriceProjects( Document invoice ) {
        CollectionDocument result = new CollectionDocumentImpl( invoice.getApplication(), false );
        Document project = getProject( invoice );
        if ( project == null ) {
            return result;
        }
        List<Document> projects = new ArrayList<Document>();
        projects.add( project );
        // The invoice's own project is tested alongside its subprojects.
        for ( Document sub : new Project( project ).getSubprojects( true, false ) ) {
            projects.add( sub );
        }
        for ( Document candidate : projects ) {
            if ( "Festpreis".equals( candidate.stringValue( "TypeCommision" ) ) && !candidate.booleanValue( "CashUp" ) ) {
                result.addDocument( candidate );
            }
        }
        return result;
    }

    /** The tickets of the invoice's project not yet taken up by an invoice (InvoiceHeader). */
    public static CollectionDocument showInvoiceableTickets( Document invoice ) {
        Application application = invoice.getApplication();
        CollectionDocument result = new CollectionDocumentImpl( application, false );
        if ( invoice.getValue( "Project" ).isNull() ) {
            return result;
        }
        Query query = Query.create( false, "Ticket" );
        query.add( Query.exp( "Project", "=", invoice.getValue( "Project" ) ) );
        for ( Document ticket : application.performQuery( query ) ) {
            // A ticket already linked to an invoice header is skipped.
            if ( ticket.getValue( "InvoiceHeader" ).isNull() ) {
                result.addDocument( ticket );
            }
        }
        return result;
    }

    /**
     * The amount a closing invoice of the document's project (Project) bills: the project's fixed
     * price (Project.getProjectFixPrice) less the InvoiceAmount of its invoices billed so far.
     */
    public static double calculateClosing( Document document ) {
        Document project = getProject( document );
        if ( project == null ) {
            return 0.0;
        }
        double amount = Project.getProjectFixPrice( project );
        // Only invoices with status BILLED reduce the amount. Example: fixed price 10000, billed
        // 4000 and 3500, closing 2500. The result goes negative when more than the fixed price was
        // billed.
        Query query = Query.create( false, "InvoiceHeader" );
        query.add( Query.exp( "Project", "=", document.getValue( "Project" ) ) );
        query.add( Query.exp( "InvoiceStatus", "=", new Value( de.norvovex.pmkernel.InvoiceStatus.BILLED.toString() ) ) );
        for ( Document billed : document.getApplication().performQuery( query ) ) {
            amount -= billed.doubleValue( "InvoiceAmount" );
        }
        return amount;
    }

    /**
     * Adds the closing line to the invoice: one stored InvoiceLine of the project (Source) billing
     * the closing amount (calculateClosing); the invoice is stored with it.
     */
    public static void createClosing( Document invoice ) throws Exception {
        Application application = invoice.getApplication();
        // The line is saved before its link goes into InvoiceLines, and the invoice is saved last,
        // so the link added refers to a stored line.
        Document line = application.createDocument( "InvoiceLine" );
        line.setValue( "Invoice", new Value( invoice.createDocumentLink() ) );
        line.setValue( "Source", invoice.getValue( "Project" ) );
        line.setValue( "Project", invoice.getValue( "Project" ) );
        line.setValue( "Description", new Value( application.getCaption( "InvoiceLine", "Closing" ) ) );
        line.setValue( "Hours", new Value( 1.0 ) );
        line.setValue( "AmountExternal", new Value( calculateClosing( invoice ) ) );
        line.save( true, false );
        invoice.collectionValue( "InvoiceLines" ).add( new Value( line.createDocumentLink() ) );
        invoice.save( true, false );
    }

    /**
     * Splits the invoice among the recipients of its project (InvoiceRecipient): the invoice goes
     * to the first recipient, each further one gets a new header (collected in newInvoices) with
     * copies of the lines; every header takes its recipient's Customer, ValueAddedTax and
     * DLVNumber, the lines their share (Percentage) of the amounts, and the new ones the invoice
     * as CollectiveInvoice. Returns an error message (nothing is split) when the shares do not add
     * up to 100 percent, else "".
     */
    public static String splitInvoice( Document invoice, Application application, java.util.Vector<Document> newInvoices )
        throws Exception {
        Query query = Query.create( false, "InvoiceRecipient" );
        query.add( Query.exp( "Project", "=", invoice.getValue( "Project" ) ) );
        CollectionDocument recipients = application.performQuery( query );
        double total = 0;
        for ( Document recipient : recipients ) {
            total += recipient.doubleValue( "Percentage" );
        }
        // Shares are summed in percent. No recipient at all, or a sum more than 0.001 away from
        // 100, rejects the split before anything is changed.
        if ( recipients.getDocumentCount() == 0 || Math.abs( total - 100.0 ) > 0.001 ) {
            return "The shares of the invoice recipients do not add up to 100 percent";
        }
        // The lines are read once, before any of them is changed, and reused for every recipient.
        CollectionDocument lines = new InvoiceHeader( invoice ).getLines();
        // This runs from the last recipient down to the first. Copies for recipients r > 0 scale
        // the original line's AmountExternal, which must still be unscaled, so the original
        // invoice (r = 0) is scaled last.
        for ( int r = recipients.getDocumentCount() - 1; r >= 0; r-- ) {
            Document recipient = recipients.getDocument( r );
            double share = recipient.doubleValue( "Percentage" ) / 100.0;
            Document header = invoice;
            if ( r > 0 ) {
                header = application.createDocument( "InvoiceHeader" );
                for ( String field : invoice.names() ) {
                    // The copy takes every field except the line collection, which is filled with
                    // the copies below, and the field named like the document type.
                    if ( !"InvoiceLines".equals( field ) && !field.equals( invoice.getType() ) ) {
                        header.setValue( field, invoice.getValue( field ) );
                    }
                }
                header.setValue( "CollectiveInvoice", new Value( invoice.createDocumentLink() ) );
                // The new header is stored before its line copies are made; they take its link as
                // Invoice.
                header.save( true, false );
            }
            // These three fields come from the recipient for every header, the original invoice
            // included.
            for ( String field : new String[] { "Customer", "ValueAddedTax", "DLVNumber" } ) {
                header.setValue( field, recipient.getValue( field ) );
            }
            for ( Document line : lines ) {
                Document target = line;
                if ( r > 0 ) {
                    target = application.createDocument( "InvoiceLine" );
                    for ( String field : line.names() ) {
                        if ( !field.equals( line.getType() ) ) {
                            target.setValue( field, line.getValue( field ) );
                        }
                    }
                    // The copy points to its new header instead of the original invoice.
                    target.setValue( "Invoice", new Value( header.createDocumentLink() ) );
                }
                // Example: shares 60 (first recipient) and 40 on a line of 1000. The new header's
                // copy gets 400, then the original line gets 600.
                target.setValue( "AmountExternal", new Value( line.doubleValue( "AmountExternal" ) * share ) );
                target.save( true, false );
                // The original lines already sit in the invoice's InvoiceLines; only the copies
                // are added.
                if ( r > 0 ) {
                    header.collectionValue( "InvoiceLines" ).add( new Value( target.createDocumentLink() ) );
                }
            }
            header.save( true, false );
            if ( r > 0 ) {
                // Only the new headers are reported back; the original invoice is not.
                newInvoices.add( header );
            }
        }
        return "";
    }

    /** The ProjectBudget of the invoice's project; 0 without a project. */
    public static double getProjectBudget( Document invoice ) {
        Document project = getProject( invoice );
        return project == null ? 0 : project.doubleValue( "ProjectBudget" );
    }

    /** The sum of the Amount of the confirmations of the invoice's project; 0 without any. */
    public static double getConfirmationAmount( Document invoice ) {
        double amount = 0;
        if ( invoice.getValue( "Project" ).isNull() ) {
            return amount;
        }
        Query query = Query.create( false, "ConfirmationHeader" );
        query.add( "Project", "=", invoice.getValue( "Project" ) );
        for ( Document confirmation : invoice.getApplication().performQuery( query ) ) {
            amount += confirmation.doubleValue( "Amount" );
        }
        return amount;
    }

    /**
     * Any failure to read the project is logged and treated as no project.
     */
    private static Document getProject( Document invoice ) {
        if ( invoice.getValue( "Project" ).isNull() ) {
            return null;
        }
        try {
            return invoice.getApplication().getDocument( invoice.documentLinkValue( "Project" ) );
        } catch ( Exception ex ) {
            invoice.getApplication().log( ex );
            return null;
        }
    }

    /**
     * The condition for the invoices dated (InvoiceDate) begin..end (both included; null: open at
     * that end); null when both are open.
     */
    public static com.cyteto.v20.datastore.QueryExpression dateLimitExpressionInvoice( DateTime begin, DateTime end ) {
        // Null means no date condition at all, so callers must handle a null expression.
        if ( begin == null && end == null ) {
            return null;
        }
        if ( begin == null ) {
            return com.cyteto.v20.datastore.Query.exp( "InvoiceDate", "<=", new Value( end ) );
        }
        if ( end == null ) {
            return com.cyteto.v20.datastore.Query.exp( "InvoiceDate", ">=", new Value( begin ) );
        }
        return com.cyteto.v20.datastore.Query.and( com.cyteto.v20.datastore.Query.exp( "InvoiceDate", ">=", new Value( begin ) ),
            com.cyteto.v20.datastore.Query.exp( "InvoiceDate", "<=", new Value( end ) ) );
    }

    /**
     * The billing period of the invoice: { DateBegin, DateEnd }; an empty bound is null (open).
     */
    public static DateTime[] getInvoiceDateFrame( Document invoice ) {
        return new DateTime[] { invoice.dateTimeValue( "DateBegin" ), invoice.dateTimeValue( "DateEnd" ) };
    }

    /**
     * The collective invoice this header was split from (CollectiveInvoice); the header itself when
     * it is no part of a split or the collective invoice cannot be read.
     */
    public static Document getOriginalInvoice( Application application, Document invoice ) {
        if ( invoice.hasValue( "CollectiveInvoice" ) && !invoice.getValue( "CollectiveInvoice" ).isNull() ) {
            DocumentLink link = invoice.documentLinkValue( "CollectiveInvoice" );
            // Reads the collective invoice regardless of the current user's rights. A missing one
            // is logged and the header itself is returned.
            link.setAccessControl( false );
            try {
                return application.load( link );
            } catch ( DataNotFoundException ex ) {
                application.log( ex );
            }
        }
        return invoice;
    }

    /**
     * The share (0..1) of a header split from a collective invoice: the Percentage of the project's
     * invoice recipient for the header's customer. 0 when the header is no part of a split or no
     * recipient matches.
     */
    public static double getInvoiceSplitPercentage( Document invoice ) {
        if ( !invoice.hasValue( "CollectiveInvoice" ) || invoice.getValue( "CollectiveInvoice" ).isNull() ) {
            return 0;
        }
        Query query = Query.create( false, "InvoiceRecipient" );
        query.add( Query.exp( "Project", "=", invoice.getValue( "Project" ) ) );
        query.add( Query.exp( "Customer", "=", invoice.getValue( "Customer" ) ) );
        CollectionDocument recipients = invoice.getApplication().performQuery( query );
        if ( recipients.getDocumentCount() == 0 ) {
            return 0;
        }
        // Only the first matching recipient counts. Example: Percentage 40 gives 0.4.
        return recipients.getDocument( 0 ).doubleValue( "Percentage" ) / 100.0;
    }

    /**
     * The trade discount (rebate) line of the invoice: the first of its lines whose Source links
     * to a customer; null when it has none.
     */
    public static Document getTradeDiscountPosition( Document invoice ) {
        for ( Document line : new InvoiceHeader( invoice ).getLines() ) {
            Value source = line.getValue( "Source" );
            // Only a Source linking to a Customer document marks the discount line, and the first
            // one found wins.
            if ( source != null && !source.isNull() && "Customer".equals( source.documentLinkValue().getType() ) ) {
                return line;
            }
        }
        return null;
    }

    public static CollectionDocument showInvoiceableReceipts( Document invoice ) {
        return showInvoiceableReceipts( invoice, false );
    }

    public static CollectionDocument showInvoiceableReceipts( Document invoice, boolean deep ) {
        return showInvoiceable( invoice, "Receipt", "Date", deep );
    }

    public static CollectionDocument showInvoiceableDrives( Document invoice ) {
        return showInvoiceableDrives( invoice, false );
    }

    public static CollectionDocument showInvoiceableDrives( Document invoice, boolean deep ) {
        return showInvoiceable( invoice, "Drive", "Date", deep );
    }

    public static CollectionDocument showInvoiceableItemSheets( Document invoice ) {
        return showInvoiceableItemSheets( invoice, false );
    }

    public static CollectionDocument showInvoiceableItemSheets( Document invoice, boolean deep ) {
        return showInvoiceable( invoice, "ItemSheet", "Date", deep );
    }

    public static CollectionDocument showInvoiceableTravels( Document invoice ) {
        return showInvoiceableTravels( invoice, false );
    }

    /**
     * Travels not yet billed whose billing type is other than none (TravelUtils.BILLING_NONE).
     */
    public static CollectionDocument showInvoiceableTravels( Document invoice, boolean deep ) {
        // Defaults: no ToBeBilled or check filter, and travels of billing type none are left out.
        return showInvoiceableTravels( invoice, deep, true, true, false );
    }

    /**
     * Travels not yet billed as above; without includeNotToBeBilled only those to be billed
     * (ToBeBilled), without includeUnchecked only checked and confirmed ones (TravelChecked),
     * with includeBillingNone also those of billing type none.
     */
    public static CollectionDocument showInvoiceableTravels( Document invoice, boolean deep,
            boolean includeNotToBeBilled, boolean includeUnchecked, boolean includeBillingNone ) {
        CollectionDocument result = new CollectionDocumentImpl( invoice.getApplication(), false );
        // Travels are dated by TimeBegin.
        for ( Document travel : showInvoiceable( invoice, "Travel", "TimeBegin", deep ) ) {
            if ( !includeBillingNone && "none".equals( travel.stringValue( "BillingType" ) ) ) {
                continue;
            }
            if ( !includeNotToBeBilled && !( travel.hasValue( "ToBeBilled" ) && travel.booleanValue( "ToBeBilled" ) ) ) {
                continue;
            }
            // Any TravelChecked value other than CHECKED_AND_CONFIRMED, an empty one included,
            // fails the check.
            if ( !includeUnchecked && !de.norvovex.pmkernel2.constants.TravelStatus.CHECKED_AND_CONFIRMED.toString()
                    .equals( travel.stringValue( "TravelChecked" ) ) ) {
                continue;
            }
            result.addDocument( travel );
        }
        return result;
    }

    /** The payment plans of the invoice's project (with deep also of its subprojects) not yet billed, dated within the invoice's period. */
    public static CollectionDocument showInvoiceablePaymentPlans( Document invoice, boolean deep ) {
        return showInvoiceable( invoice, "PaymentPlan", "Date", deep );
    }

    /**
     * The documents of the type that the invoice can still take up: those of its project (with
     * deep, also of its subprojects) not yet billed (CashUp), dated (dateField) within the
     * invoice's DateBegin..DateEnd (an empty bound leaves that side open).
     */
    private static CollectionDocument showInvoiceable( Document invoice, String type, String dateField, boolean deep ) {
        Application application = invoice.getApplication();
        CollectionDocument result = new CollectionDocumentImpl( application, false );
        DocumentLink projectLink = invoice.documentLinkValue( "Project" );
        if ( projectLink == null || projectLink.isNull() ) {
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
                // If the project cannot be loaded, its subprojects are skipped and only its own
                // documents are searched.
                application.log( ex );
            }
        }
        DateTime[] frame = getInvoiceDateFrame( invoice );
        for ( DocumentLink link : projects ) {
            Query query = Query.create( false, type );
            query.add( Query.exp( "Project", "=", new Value( link ) ) );
            for ( Document document : application.performQuery( query ) ) {
                if ( document.booleanValue( "CashUp" ) ) {
                    continue;
                }
                DateTime date = document.dateTimeValue( dateField );
                // With a bound set, a document without a date is left out. Both bounds are
                // inclusive, and with both empty every date passes.
                if ( ( frame[0] != null || frame[1] != null ) && ( date == null
                        || ( frame[0] != null && date.compare( frame[0] ) < 0 )
                        || ( frame[1] != null && date.compare( frame[1] ) > 0 ) ) ) {
                    continue;
                }
                result.addDocument( document );
            }
        }
        return result;
    }

}
