package de.norvovex.project;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.MoneyExchange;
import com.cyteto.v20.application.NoExchangeRateException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;

import de.norvovex.money.Currency;
import de.norvovex.projectile.Projectile;

/**
 * Positions of an invoice built from its sources (jobs, travels, contracts ...). A position line
 * (bobData) takes over the data of its source element: Source, Project, Description, Cost, the
 * number (Hours) and the external amount (AmountExternal).
 */
public abstract class Position extends ProjectDependantImpl {

    public Position( Document bobData ) {
        super( bobData );
    }

    public abstract Project getProject();

    /** Takes over a receipt: one piece at its net Amount, in the billing currency of the header. */
    protected void addReceiptData( Document receipt, Document header ) {
        // The line's Hours is 1 and its amount is the receipt's net amount, converted at the
        // receipt's Date.
        fill( receipt, receipt.getValue( "Description" ), 1,
              convertToBillingCurrency( application, receipt, header, new Receipt( receipt ).getAmountNetto(),
                                        receipt.dateTimeValue( "Date" ) ) );
    }

    /** Takes over an item sheet: its Number at its AmountTotal, in the billing currency of the header. */
    protected void addItemSheetData( Document itemSheet, Document header ) {
        fill( itemSheet, itemSheet.getValue( "Description" ), itemSheet.doubleValue( "Number" ),
              convertToBillingCurrency( application, itemSheet, header, itemSheet.doubleValue( "AmountTotal" ),
                                        itemSheet.dateTimeValue( "Date" ) ) );
    }

    /** Takes over a foreign invoice line: one piece at its Amount, in the billing currency of the header. */
    protected void addForeignInvoiceData( Document foreignInvoiceLine, Document header ) {
        fill( foreignInvoiceLine, foreignInvoiceLine.getValue( "Description" ), 1,
              convertToBillingCurrency( application, foreignInvoiceLine, header, foreignInvoiceLine.doubleValue( "Amount" ),
                                        foreignInvoiceLine.dateTimeValue( "Date" ) ) );
    }

    /** Takes over a drive: its Distance at its external cost, in the billing currency of the header. */
    protected void addDriveData( Document drive, Document header ) {
        Drive driveUtil = new Drive( drive );
        // Distance becomes the line's Hours, and index 1 of driveCost (the external cost) becomes
        // the amount, converted at DriveBegin.
        fill( drive, drive.getValue( "Route" ), drive.doubleValue( "Distance" ),
              convertToBillingCurrency( application, drive, header, driveUtil.driveCost( driveUtil.getAlternative() )[1],
                                        drive.dateTimeValue( "DriveBegin" ) ) );
    }

    /** Takes over a direct cost: one piece at its Amount. */
    protected void addDirectCostData( Document directCost ) {
        // Direct costs and items are taken over with no currency conversion.
        fill( directCost, directCost.getValue( "Description" ), 1, directCost.doubleValue( "Amount" ) );
    }

    /** Takes over an item: one piece at its SellingPrice. */
    protected void addItemData( Document item ) {
        fill( item, item.getValue( "Description" ), 1, item.doubleValue( "SellingPrice" ) );
    }

    /**
     * Takes over a ticket: its EstimatedEffort in hours at its ExternalPrice per hour, described
     * by its NameLong.
     */
    protected void addTicketData( Document ticket ) {
        double hours = ticket.doubleValue( "EstimatedEffort" );
        // Example: 5 hours at 100 per hour give an amount of 500.
        fill( ticket, ticket.getValue( "NameLong" ), hours, hours * ticket.doubleValue( "ExternalPrice" ) );
    }

    protected void fill( Document source, com.cyteto.v20.document.Value description, double number, double amount ) {
        set( "Source", new com.cyteto.v20.document.Value( source.createDocumentLink() ) );
        // Project and Cost are copied only where the source has those fields; otherwise the line
        // keeps whatever it had.
        if ( source.hasValue( "Project" ) ) {
            set( "Project", source.getValue( "Project" ) );
        }
        set( "Description", description );
        if ( source.hasValue( "Cost" ) ) {
            set( "Cost", source.getValue( "Cost" ) );
        }
        set( "Hours", new com.cyteto.v20.document.Value( number ) );
        set( "AmountExternal", new com.cyteto.v20.document.Value( amount ) );
    }

    private void set( String field, com.cyteto.v20.document.Value value ) {
        // A null value leaves the field unchanged. A null description therefore keeps the line's
        // old Description.
        if ( value != null ) {
            bobData.setValue( field, value );
        }
    }

    /**
     * Converts an amount of the source, given in the default (local) currency, into the billing
     * currency of the invoice (its Currency) at the given date. Without an invoice currency, with
     * the same currency or without an exchange rate (logged) the amount stays as it is.
     */
    public static double convertToBillingCurrency( Application application, Document source,
            Document invoice, double amount, DateTime date ) {
        // An invoice without a Currency field, or with an empty one, leaves the amount as it is.
        if ( invoice == null || !invoice.hasValue( "Currency" ) || invoice.getValue( "Currency" ).isNull() ) {
            return amount;
        }
        Projectile projectile = application.getComponentOfType( Projectile.class );
        DocumentLink currencyLink = invoice.documentLinkValue( "Currency" );
        currencyLink.setAccessControl( false );
        Currency billingCurrency = projectile.getCurrencyByLink( currencyLink );
        if ( billingCurrency == null ) {
            return amount;
        }
        String from = projectile.getDefaultCurrency().getPrintConstant();
        String to = billingCurrency.getPrintConstant();
        // The two currencies are compared by their print constants only.
        if ( from.equals( to ) ) {
            return amount;
        }
        MoneyExchange moneyExchange = projectile.getMoneyExchange();
        try {
            // Without a date, today's rate is used.
            return moneyExchange.convert( amount, from, to, date == null ? new DateTime() : date );
        } catch ( NoExchangeRateException ex ) {
            application.log( ex );
            // When no rate exists, the unconverted amount is returned after logging, as if it were
            // already in the billing currency.
            return amount;
        }
    }

    public static com.cyteto.v20.document.CollectionDocument addJobData( Document job, Document invoice,
            de.norvovex.pmkernel.cache.ComputationCache cache ) throws Exception {
        return addJobData( job, invoice, cache, (byte) 0 );
    }

    public static com.cyteto.v20.document.CollectionDocument addJobData( Document job, Document invoice,
            de.norvovex.pmkernel.cache.ComputationCache cache, byte timeMode ) throws Exception {
        return addJobData( job, invoice, cache, timeMode, null );
    }

    /**
     * Bills the job's unbilled assessable time of the invoice's period (timeMode 0 all time bits, 1
     * the unbooked, 2 the booked ones; with a confirmation line only its time bits): a stored
     * InvoiceLine of the invoice with the job as Source, its hours (Hours) at the job's
     * external price (ExternalJobPricing, AmountExternal), added to the invoice's InvoiceLines; the time bits are then
     * marked with the invoice (BillingUtils.markUnmarkTimes) and the invoice's sums recalculated
     * (BillingUtils.updateInvoice). A job without such time gives no line.
     */
    public static com.cyteto.v20.document.CollectionDocument addJobData( Document job, Document invoice,
            de.norvovex.pmkernel.cache.ComputationCache cache, byte timeMode, DocumentLink confirmationLine )
            throws Exception {
        Application application = invoice.getApplication();
        com.cyteto.v20.document.CollectionDocument lines =
            new com.cyteto.v20.document.CollectionDocumentImpl( application, false );
        DateTime[] frame = InvoiceHeader.getInvoiceDateFrame( invoice );
        com.cyteto.v20.document.template.DocumentTemplate timeBitTemplate =
            application.getTemplate( de.norvovex.pmkernel.DocumentType.TIME_BIT );
        // The filter is Boolean.TRUE only when the time bit template has a ToBeBilled field;
        // otherwise null is passed.
        Boolean onlyToBeBilled = timeBitTemplate != null && timeBitTemplate.hasValue( "ToBeBilled" ) ? Boolean.TRUE : null;
        double hours = 0;
        for ( Document timeBit : de.norvovex.pmkernel.util.BillingUtils.getTimeTrackings( job, null, frame[0], frame[1],
                Boolean.FALSE, false, onlyToBeBilled, timeMode, confirmationLine ) ) {
            hours += de.norvovex.tracking_2.util.TimeBitUtils.getAssessableTime( timeBit, false );
        }
        // With no positive hours, no line is created or stored, nothing is marked, and the
        // returned collection is empty.
        if ( hours <= 0 ) {
            return lines;
        }
        InvoiceLine line = new InvoiceLine( application.createDocument( "InvoiceLine" ) );
        line.bobData.setValue( "Invoice", new Value( invoice.createDocumentLink() ) );
        Projectile projectile = application.getComponentOfType( Projectile.class );
        double price = de.norvovex.project.pricing.ExternalJobPricing.getExternalPrice( job, projectile.getSettings(),
                invoice.dateTimeValue( "InvoiceDate" ), cache, true );
        // Example: 12.5 hours at a price of 90 give an AmountExternal of 1125. The price is taken
        // at the InvoiceDate and is not converted into the billing currency here.
        line.fill( job, job.getValue( "Description" ), hours, hours * price );
        if ( confirmationLine != null ) {
            line.bobData.setValue( "ConfirmationLine", new Value( confirmationLine ) );
        }
        // The line is stored before its link goes into InvoiceLines and before the time bits are
        // marked with it.
        line.bobData.save( true, false );
        invoice.collectionValue( "InvoiceLines" ).add( new Value( line.bobData.createDocumentLink() ) );
        de.norvovex.pmkernel.util.BillingUtils.markUnmarkTimes( line.bobData, invoice, true, true, false, true );
        // The sums are recalculated only after the new line is in InvoiceLines, so they include
        // it.
        de.norvovex.pmkernel.util.BillingUtils.updateInvoice( invoice );
        lines.addDocument( line.bobData );
        return lines;
    }

    /**
     * Bills the travel: a stored InvoiceLine of the invoice with the travel as Source, one piece at
     * its amount to be billed (Travel.getAmountToBeBilled, an individual BillAmount winning), added
     * to the invoice's InvoiceLines; the travel is marked billed (CashUp) with the invoice and line,
     * the invoice's sums recalculated. Returns the line.
     */
    public static com.cyteto.v20.document.CollectionDocument addTravelData( Document travel, Document invoice )
            throws Exception {
        Application application = invoice.getApplication();
        Projectile projectile = application.getComponentOfType( Projectile.class );
        Document config = projectile.getCustomization( "Projectile" );
        // Passenger costs are ignored only when the customization exists, has the field, and the
        // field is true.
        boolean ignorePassengerCosts = config != null && config.hasValue( "IgnorePassengerCostsBilling" )
                && config.booleanValue( "IgnorePassengerCostsBilling" );
        boolean billReceiptsIndependently = projectile.getProjectileDefault().getBillReceiptsIndependently();
        double amount = Travel.getAmountToBeBilled( application, travel, invoice, ignorePassengerCosts, true,
                                                    billReceiptsIndependently, true )[0];
        InvoiceLine line = new InvoiceLine( application.createDocument( "InvoiceLine" ) );
        line.bobData.setValue( "Invoice", new Value( invoice.createDocumentLink() ) );
        line.fill( travel, travel.getValue( "Description" ), 1,
                   convertToBillingCurrency( application, travel, invoice, amount, travel.dateTimeValue( "TimeBegin" ) ) );
        line.bobData.save( true, false );
        invoice.collectionValue( "InvoiceLines" ).add( new Value( line.bobData.createDocumentLink() ) );
        // CashUp is persisted by the save in setInvoiceInSource.
        travel.setValue( "CashUp", new Value( true ) );
        setInvoiceInSource( travel, invoice, false, line.bobData );
        de.norvovex.pmkernel.util.BillingUtils.updateInvoice( invoice );
        com.cyteto.v20.document.CollectionDocument lines =
            new com.cyteto.v20.document.CollectionDocumentImpl( application, false );
        lines.addDocument( line.bobData );
        return lines;
    }

    /**
     * Links the source of an invoice line (a travel, milestone, contract position ...) to the
     * invoice and the line: its fields Invoice and InvoiceLine, where it has them, and stores it.
     */
    public static void setInvoiceInSource( Document source, Document invoice, boolean unused,
            Document invoiceLine ) throws DatastoreException {
        // A source without these fields is left as it is, but it is always saved.
        if ( source.has( "Invoice" ) ) {
            source.setValue( "Invoice", new Value( invoice.createDocumentLink() ) );
        }
        // Without a line, an existing InvoiceLine of the source stays as it is.
        if ( source.has( "InvoiceLine" ) && invoiceLine != null ) {
            source.setValue( "InvoiceLine", new Value( invoiceLine.createDocumentLink() ) );
        }
        source.save();
    }
}
