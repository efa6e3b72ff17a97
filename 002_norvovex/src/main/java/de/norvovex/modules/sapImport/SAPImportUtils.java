/*
 * Imports SAP rows from the "SAP_Import" datastore into application documents: cost rows become
 * Receipt documents, revenue rows update invoice lines, and clearance rows update existing Payment
 * documents and mark invoices paid. Each import method first builds in-memory lookup maps
 * (projects by inner order id, invoices by sales order number or FI document number, already
 * imported receipts, existing payments) and then walks the import rows whose Status is not yet
 * "ok". Processed rows get Status "ok" or "fail" and are saved, so failed rows are queried again
 * on the next run while "ok" rows are skipped. importPayments only finds invoices with a non-empty
 * FI_BELNR, a field that importInvoices copies onto invoices from revenue rows.
 */
package de.norvovex.modules.sapImport;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.MathUtils;
import com.cyteto.v20.util.SimpleCompoundKey;

import de.norvovex.modules.export.util.SAPExportUtils;
import de.norvovex.pmkernel.util.BillingUtils;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.projectile.ConfigDocument;
import de.norvovex.projectile.CostManager;
import de.norvovex.projectile.Projectile;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static members; the string constants are the SAP column names read from and written
 * to the import documents.
 */
public class SAPImportUtils {

    /**
     * trimLeadingZeros strips this prefix exactly once: "00123" becomes "123", "000123" becomes
     * "0123", and "0123" is left unchanged.
     */
    private static final String LEADING_ZEROS = "00";
    /**
     * Upper bound applied by cutMessage to the exception text written into a row's StatusMessage.
     */
    private static final int MAX_CHAR = 4000;

    /**
     * Status values written back to the import rows; the import queries skip rows whose Status is
     * IMPORT_STATE_OK.
     */
    public static final String IMPORT_STATE_OK = "ok";
    public static final String IMPORT_STATE_FAIL = "fail";
    public static final String SAP_DATASTORE = "SAP_Import";

    // Cost
    public static final String COST_PROJECT_NR = "AUFNR";
    public static final String COST_FI_GJAHR = "FI_GJAHR";
    public static final String COST_RECEIPT_DESC = "SGTXT";
    public static final String COST_RECEIPT_SAPCOST = "LTEXT";
    public static final String COST_RECEIPT_AMOUNT = "HBETRAG";
    public static final String COST_RECEIPT_DATE = "BUDAT";
    public static final String COST_RECEIPT_SUPPLIER = "LF_NAME1";
    public static final String COST_RECEIPT_KTEXT = "KTEXT";
    public static final String COST_STATE = "Status";
    public static final String COST_MESSAGE = "StatusMessage";

    // Revenue
    public static final String REVENUE_PROJECT_NR = "AUFNR";
    public static final String REVENUE_INVOICE_NR = "KAUFN";
    public static final String REVENUE_INVOICE_FI_BELNR = "FI_BELNR";
    public static final String REVENUE_INVOICE_POS_NR = "KDPOS";
    public static final String REVENUE_INVOICE_DESC = "LTEXT";
    public static final String REVENUE_INVOICE_QUANT = "MENGE";
    public static final String REVENUE_INVOICE_AMOUNT = "HBETRAG";
    public static final String REVENUE_INVOICE_DATE = "BLDAT";
    public static final String REVENUE_STATE = "Status";
    public static final String REVENUE_MESSAGE = "StatusMessage";

    // Payment
    public static final String PAYMENT_INVOICE_NR = "BELNR";
    public static final String PAYMENT_STATE = "Status";
    public static final String PAYMENT_MESSAGE = "StatusMessage";
    public static final String PAYMENT_DATE = "AUGDT";

    /**
     * Receipts are matched to earlier imports by the SAP key FI_BELNR, FI_BUZEI and FI_GJAHR, so
     * rerunning updates existing receipts instead of creating duplicates. The tax document comes
     * from the configured country at the current time; every receipt gets that tax link and the
     * project cost link from CostManager.
     */
    public static void importReceipts( Application application ) {

        Document tax = null;
        Projectile projectile = application.getComponentOfType( Projectile.class );
        ConfigDocument config = projectile.getConfig();
        if( config != null ) {
            String country = config.getCountry();
            if( country != null ) {
                tax = projectile.getTax( country, application.now(), 0.0 );
            }
        }

        CostManager costManager = CostManager.getInstance();
        DocumentLink projectCost = costManager.getProjectCost( application );
        // Without a config, a country or a tax document, nothing is imported and no cost row's
        // Status is touched.
        if( tax != null ) {
            // Keyed by InnerOrderId; if two projects share an id, the one read last wins.
            Map<String, Document> projectsByOrder = new HashMap<String, Document>();

            Query projQuery = Query.create( false, "Project" );
            projQuery.add( "InnerOrderId", "!=", new Value( "" ) );
            projQuery.setSpecialProperty( "SQL_FieldRequired_1", new Value( "Project" ) );
            projQuery.setSpecialProperty( "SQL_FieldRequired_2", new Value( "Number" ) );
            projQuery.setSpecialProperty( "SQL_FieldRequired_3", new Value( "InnerOrderId" ) );
            CollectionDocument projects = application.performQuery( projQuery );
            for( int p = 0; p < projects.getDocumentCount(); p++ ) {
                Document project = projects.getDocument( p );
                projectsByOrder.put( project.stringValue( "InnerOrderId" ), project );
            }

            // Receipts that already point to a CostImport row are indexed by that row's SAP
            // document number, line item and fiscal year.
            Query recQuery = Query.create( false, "Receipt" );
            recQuery.add( "CostImport", "!=", new Value( "" ) );
            CollectionDocument importedReceipts = application.performQuery( recQuery );
            Map<SimpleCompoundKey, Document> importedReceiptsMap = new HashMap<SimpleCompoundKey, Document>();
            for( int i = 0; i < importedReceipts.getDocumentCount(); i++ ) {
                Document recDoc = importedReceipts.getDocument( i );
                try {
                    Document costImport = application.load( recDoc.documentLinkValue( "CostImport" ) );
                    SimpleCompoundKey key = new SimpleCompoundKey( costImport.getValue( "FI_BELNR" ), costImport.getValue( "FI_BUZEI" ),
                        costImport.getValue( "FI_GJAHR" ) );
                    importedReceiptsMap.put( key, recDoc );
                } catch( Exception ex ) {
                    application.log( ex );
                }
            }

            // Selects cost rows with an order number whose Status is not "ok", including rows
            // where Status is unset or empty.
            Query query = new Query();
            query.setDatastore( SAP_DATASTORE );
            query.setDocumentType( "CostImport" );
            query.setAccessControl( false );
            query.add( "AUFNR", "!=", new Value( "" ) );
            query.add( new QueryExpression( false, new QueryExpression[] { Query.exp( COST_STATE, "!=", new Value( IMPORT_STATE_OK ) ),
                Query.exp( COST_STATE, "=", new Value( Value.TYPE_STRING ) ), Query.exp( COST_STATE, "=", new Value( "" ) ) } ) );
            CollectionDocument costs = application.performQuery( query );
            for( int c = 0; c < costs.getDocumentCount(); c++ ) {
                Document cost = costs.getDocument( c );

                String projectOrderNr = cost.stringValue( COST_PROJECT_NR );
                // Normalises the SAP order number to the stored form, e.g. "00471100" becomes
                // "471100" before the project lookup.
                projectOrderNr = trimLeadingZeros( projectOrderNr );
                if( projectsByOrder.containsKey( projectOrderNr ) ) {
                    Document projectDoc = projectsByOrder.get( projectOrderNr );
                    if( projectDoc != null ) {
                        SimpleCompoundKey key = new SimpleCompoundKey( cost.getValue( "FI_BELNR" ), cost.getValue( "FI_BUZEI" ),
                            cost.getValue( "FI_GJAHR" ) );

                        // addToMap records that the receipt is new, so it is only added to the map
                        // once it has been saved.
                        Document receipt = null;
                        boolean addToMap = false;
                        if( importedReceiptsMap.containsKey( key ) ) {
                            receipt = importedReceiptsMap.get( key );
                        } else {
                            receipt = application.create( "Receipt" );
                            addToMap = true;
                        }
                        receipt.setValue( "Description", cost.getValue( COST_RECEIPT_DESC ) );
                        // Amount and AmountTotal both take the SAP amount HBETRAG unchanged.
                        receipt.setValue( "Amount", cost.getValue( COST_RECEIPT_AMOUNT ) );
                        receipt.setValue( "ValueAddedTax", new Value( tax.createDocumentLink() ) );
                        receipt.setValue( "AmountTotal", cost.getValue( COST_RECEIPT_AMOUNT ) );
                        receipt.setValue( "Project", new Value( projectDoc.createDocumentLink() ) );
                        receipt.setValue( "Cost", projectCost );
                        receipt.setValue( "SAPCost", cost.getValue( COST_RECEIPT_SAPCOST ) );
                        receipt.setValue( "LFName", cost.getValue( COST_RECEIPT_SUPPLIER ) );
                        receipt.setValue( "KText", cost.getValue( COST_RECEIPT_KTEXT ) );
                        receipt.setValue( "Date", cost.getValue( COST_RECEIPT_DATE ) );
                        // The backlink is written only when hasValue reports the field on the
                        // receipt; it is what the receipt query above uses to find this receipt on
                        // a later run.
                        if( receipt.hasValue( "CostImport" ) ) {
                            receipt.setValue( "CostImport", cost.createDocumentLink() );
                        }

                        try {
                            // The receipt is saved before the cost row is marked "ok", so a failed
                            // save leaves the row at "fail" with the exception text.
                            receipt.save( true, false );

                            cost.setValue( COST_STATE, IMPORT_STATE_OK );
                            cost.setValue( COST_MESSAGE, "" );
                            cost.save( true, false );

                            // Adding the new receipt to the map makes a second row with the same
                            // key in this batch update it instead of creating another.
                            if( addToMap ) {
                                importedReceiptsMap.put( key, receipt );
                            }
                        } catch( Exception ex ) {
                            // Errors from saving the failure status itself are swallowed; the row
                            // then keeps its previous Status and is selected again.
                            application.log( ex );
                            cost.setValue( COST_STATE, IMPORT_STATE_FAIL );
                            cost.setValue( COST_MESSAGE, cutMessage( ex.toString() ) );
                            try {
                                cost.save( true, false );
                            } catch( Exception ex2 ) {
                            }
                        }
                    }
                } else {
                    // The order number did not match any project's InnerOrderId after the zero
                    // trim.
                    cost.setValue( COST_STATE, IMPORT_STATE_FAIL );
                    cost.setValue( COST_MESSAGE, "No project found" );
                    try {
                        cost.save( true, false );
                    } catch( Exception ex2 ) {
                    }
                }
            }
        }
    }

    /**
     * Revenue rows are matched to a project by order number, to an invoice through its SAP sales
     * order number, and to an invoice line by position number. Only when the line's description,
     * amount or hours differ is the line overwritten, its pre-SAP values kept in the *OriSAP
     * fields, the invoice totals updated and the first linked Payment given the new total.
     */
    public static void importInvoices( Application application ) {

        Map<String, Document> projectsByOrder = new HashMap<String, Document>();
        Query projQuery = Query.create( false, "Project" );
        projQuery.add( "InnerOrderId", "!=", new Value( "" ) );
        projQuery.setSpecialProperty( "SQL_FieldRequired_1", new Value( "Project" ) );
        projQuery.setSpecialProperty( "SQL_FieldRequired_2", new Value( "Number" ) );
        projQuery.setSpecialProperty( "SQL_FieldRequired_3", new Value( "InnerOrderId" ) );
        CollectionDocument projects = application.performQuery( projQuery );
        for( int p = 0; p < projects.getDocumentCount(); p++ ) {
            Document project = projects.getDocument( p );
            projectsByOrder.put( project.stringValue( "InnerOrderId" ), project );
        }

        // Sales orders in the "SAP" datastore that carry both a number and an invoice link; the
        // key is the sales order number, matched against the row's KAUFN.
        Map<String, Document> invoicesByNumber = new HashMap<String, Document>();
        Query salOrdQuery = new Query();
        salOrdQuery.setDocumentType( "SalesOrder" );
        salOrdQuery.setDatastore( "SAP" );
        salOrdQuery.setAccessControl( false );
        salOrdQuery.add( "SalesOrderNumber", "!=", new Value( "" ) );
        salOrdQuery.add( "Invoice", "!=", new Value( "" ) );
        CollectionDocument salesOrders = application.perform( salOrdQuery );
        for( int s = 0; s < salesOrders.getDocumentCount(); s++ ) {
            Document salesOrder = salesOrders.getDocument( s );
            try {
                // A sales order whose invoice cannot be followed is logged and left out, so its
                // rows end with "No invoice found".
                Document invoiceDoc = salesOrder.followLink( "Invoice", false );
                if( invoiceDoc != null ) {
                    String salesOrderNumber = salesOrder.stringValue( "SalesOrderNumber" );
                    invoicesByNumber.put( salesOrderNumber, invoiceDoc );
                }
            } catch( Exception ex ) {
                application.log( ex );
            }
        }

        Query query = new Query();
        query.setDatastore( SAP_DATASTORE );
        query.setDocumentType( "RevenueImport" );
        query.setAccessControl( false );
        // Both the order number and the sales order number must be present for a revenue row to be
        // considered.
        query.add( "AUFNR", "!=", new Value( "" ) );
        query.add( "KAUFN", "!=", new Value( "" ) );
        query.add( new QueryExpression( false, new QueryExpression[] { Query.exp( REVENUE_STATE, "!=", new Value( IMPORT_STATE_OK ) ),
                Query.exp( REVENUE_STATE, "=", new Value( Value.TYPE_STRING ) ), Query.exp( REVENUE_STATE, "=", new Value( "" ) ) } ) );
        CollectionDocument revenues = application.performQuery( query );
        for( int r = 0; r < revenues.getDocumentCount(); r++ ) {
            Document revenue = revenues.getDocument( r );

            String projectOrderNr = revenue.stringValue( "AUFNR" );
            projectOrderNr = trimLeadingZeros( projectOrderNr );
            // Only membership of the project map is checked; the project itself is not used
            // further.
            if( projectsByOrder.containsKey( projectOrderNr ) ) {

                Document invoiceDoc = null;
                String invoiceNr = revenue.stringValue( "KAUFN" );
                if( invoicesByNumber.containsKey( invoiceNr ) ) {
                    invoiceDoc = invoicesByNumber.get( invoiceNr );
                }

                if( invoiceDoc != null ) {
                    Value fiBelegNr = revenue.getValue( REVENUE_INVOICE_FI_BELNR );
                    // The SAP FI document number is copied only when the invoice has none yet;
                    // importPayments later finds invoices through this field.
                    if( !J.isNull( fiBelegNr ) && J.isNull( invoiceDoc.getValue( REVENUE_INVOICE_FI_BELNR ) ) ) {
                        invoiceDoc.setValue( REVENUE_INVOICE_FI_BELNR, fiBelegNr );
                    }

                    InvoiceHeader invUtil = new InvoiceHeader( invoiceDoc );
                    CollectionDocument lines = invUtil.getLines();

                    Document invoiceLineDoc = null;
                    if( !revenue.getValue( REVENUE_INVOICE_POS_NR ).isNull() ) {
                        // The regex strips leading zeros but keeps at least one digit: "000010"
                        // becomes "10" and "000" becomes "0". The first line whose extracted
                        // position number equals it is used.
                        String importKey = revenue.stringValue( REVENUE_INVOICE_POS_NR ).replaceFirst( "^0+(?!$)", "" );
                        for( int l = 0; l < lines.getDocumentCount() && invoiceLineDoc == null; l++ ) {
                            Document line = lines.getDocument( l );
                            if( SAPExportUtils.extractInvoiceLineNumber( line.stringValue( "Position" ) ).equals( importKey ) ) {
                                invoiceLineDoc = line;
                            }
                        }
                    }
                    if( invoiceLineDoc != null ) {
                        try {
                            boolean changed = false;
                            boolean cancel = false;
                            // A BookingType above 3 marks a cancellation, so the SAP amount is
                            // negated and rounded to five decimals, e.g. 150.0 becomes -150.0.
                            if( invoiceDoc.hasValue( "BookingType" ) && !invoiceDoc.getValue( "BookingType" ).isNull() ) {
                                int type = invoiceDoc.intValue( "BookingType" );
                                if( type > 3 ) {
                                    cancel = true;
                                }
                            }
                            double amount = revenue.doubleValue( "HBETRAG" );
                            if( cancel ) {
                                amount = Value.round( amount * -1, 5 );
                            }
                            // changed becomes true when compareTo reports a difference between the
                            // line and the SAP row for description or hours, or when the amounts
                            // differ by more than 0.001.
                            if( invoiceLineDoc.getValue( "Description" ).compareTo( (byte)1, revenue.getValue( "LTEXT" ) ) ) {
                                changed = true;
                            }
                            // With the 0.001 tolerance, 100.0 and 100.0004 count as equal and
                            // alone do not trigger an update.
                            if( !MathUtils.equal( invoiceLineDoc.doubleValue( "AmountExternal" ), amount, 0.001 ) ) {
                                changed = true;
                            }
                            if( invoiceLineDoc.getValue( "Hours" ).compareTo( (byte)1, revenue.getValue( "MENGE" ) ) ) {
                                changed = true;
                            }
                            // When nothing differs, the revenue row's Status is left as it was, so
                            // the row is selected again on every run.
                            if( changed ) {
                                invoiceLineDoc.setValue( "RevenueImport", revenue.createDocumentLink() );
                                // The *OriSAP fields are filled only while empty, so they keep the
                                // values from before the first SAP overwrite and later imports do
                                // not replace them.
                                if( invoiceLineDoc.hasValue( "DescOriSAP" ) && J.isNull( invoiceLineDoc.getValue( "DescOriSAP" ) ) ) {
                                    invoiceLineDoc.setValue( "DescOriSAP", invoiceLineDoc.getValue( "Description" ) );
                                }
                                if( invoiceLineDoc.hasValue( "AmountOriSAP" ) && J.isNull( invoiceLineDoc.getValue( "AmountOriSAP" ) ) ) {
                                    invoiceLineDoc.setValue( "AmountOriSAP", invoiceLineDoc.getValue( "AmountExternal" ) );
                                }
                                if( invoiceLineDoc.hasValue( "HoursOriSAP" ) && J.isNull( invoiceLineDoc.getValue( "HoursOriSAP" ) ) ) {
                                    invoiceLineDoc.setValue( "HoursOriSAP", invoiceLineDoc.getValue( "Hours" ) );
                                }
                                invoiceLineDoc.setValue( "Description", revenue.getValue( "LTEXT" ) );
                                invoiceLineDoc.setValue( "AmountExternal", amount );
                                // Both AmountExternal and AmountExternalOriginal take the SAP
                                // amount, and TradeDiscount is zeroed.
                                invoiceLineDoc.setValue( "AmountExternalOriginal", amount );
                                invoiceLineDoc.setValue( "Hours", revenue.getValue( "MENGE" ) );
                                invoiceLineDoc.setValue( "TradeDiscount", 0.0 );
                                // If this save throws, the outer catch marks the revenue row
                                // "fail"; the status, invoice totals and payment steps below are
                                // then skipped.
                                invoiceLineDoc.save( true, false );

                                revenue.setValue( REVENUE_STATE, IMPORT_STATE_OK );
                                try {
                                    revenue.save( true, false );
                                } catch( Exception ex2 ) {
                                }

                                // Update Invoice Sums
                                BillingUtils.updateInvoice( invoiceDoc );

                                // Update Payment Totals
                                Query q = new Query();
                                // After BillingUtils.updateInvoice has run, the first Payment
                                // linked to the invoice receives its InvoiceTotal; errors here are
                                // swallowed.
                                q.setType( "Payment" );
                                q.setAccessControl( false );
                                q.add( Query.exp( "Invoice", "=", new Value( invoiceDoc.createDocumentLink() ) ) );
                                CollectionDocument pcd = application.performQuery( q );
                                if( pcd.getDocumentCount() > 0 ) {
                                    try {
                                        Document payment = pcd.getDocument( 0 );
                                        payment.setValue( "InvoiceTotals", invoiceDoc.getValue( "InvoiceTotal" ) );
                                        payment.save( true, false );
                                    } catch( Exception ex3 ) {
                                    }
                                }
                            }
                        } catch( Exception ex ) {
                            application.log( ex );
                            revenue.setValue( REVENUE_STATE, IMPORT_STATE_FAIL );
                            revenue.setValue( REVENUE_MESSAGE, cutMessage( ex.toString() ) );
                            try {
                                revenue.save( true, false );
                            } catch( Exception ex2 ) {
                            }
                        }
                    } else {
                        revenue.setValue( REVENUE_STATE, IMPORT_STATE_FAIL );
                        revenue.setValue( REVENUE_MESSAGE, "No invoice line found" );
                        try {
                            revenue.save( true, false );
                        } catch( Exception ex2 ) {
                        }
                    }
                    // The invoice is saved whatever happened to the line, which persists the
                    // FI_BELNR copied above.
                    try {
                        invoiceDoc.save( true, false );
                    } catch( Exception ex ) {
                        application.log( ex );
                    }
                } else {
                    // The row's KAUFN matched no sales order that links to an invoice.
                    revenue.setValue( REVENUE_STATE, IMPORT_STATE_FAIL );
                    revenue.setValue( REVENUE_MESSAGE, "No invoice found" );
                    try {
                        revenue.save( true, false );
                    } catch( Exception ex2 ) {
                    }
                }
            } else {
                revenue.setValue( REVENUE_STATE, IMPORT_STATE_FAIL );
                revenue.setValue( REVENUE_MESSAGE, "No project found" );
                try {
                    revenue.save( true, false );
                } catch( Exception ex2 ) {
                }
            }
        }
    }

    /**
     * Clearance rows are matched by the FI document number BELNR to invoices, and through the
     * invoice link to an existing Payment. A matched payment is set to the full invoice total with
     * no difference and the clearing date, and the invoice is flagged paid; no Payment is ever
     * created here.
     */
    public static void importPayments( Application application ) {
        // Only invoices with an FI_BELNR are indexed; with duplicate numbers, the invoice read
        // last wins.
        Map<String, Document> invoicesByNumber = new HashMap<String, Document>();
        Query invoiceQuery = Query.create( false, "InvoiceHeader" );
        invoiceQuery.add( "FI_BELNR", "!=", new Value( "" ) );
        CollectionDocument invoices = application.perform( invoiceQuery );
        for( int s = 0; s < invoices.getDocumentCount(); s++ ) {
            Document invoiceDoc = invoices.getDocument( s );
            if( invoiceDoc != null ) {
                String belNumber = invoiceDoc.stringValue( "FI_BELNR" );
                invoicesByNumber.put( belNumber, invoiceDoc );
            }
        }

        Query payQuery = Query.create( false, "Payment" );
        CollectionDocument existingPayments = application.performQuery( payQuery );
        // Keyed by the payment's Invoice link value, so lookups depend on Value equality; with
        // several payments per invoice, the one read last is used.
        Map<Value, Document> paymentInvoiceMap = new HashMap<Value, Document>();
        for( int p = 0; p < existingPayments.getDocumentCount(); p++ ) {
            Document payment = existingPayments.getDocument( p );
            paymentInvoiceMap.put( payment.getValue( "Invoice" ), payment );
        }

        Query query = new Query();
        query.setDatastore( SAP_DATASTORE );
        query.setDocumentType( "PaymentImport" );
        query.setAccessControl( false );
        query.add( "BELNR", "!=", new Value( "" ) );
        query.add( new QueryExpression( false, new QueryExpression[] { Query.exp( PAYMENT_STATE, "!=", new Value( IMPORT_STATE_OK ) ),
            Query.exp( PAYMENT_STATE, "=", new Value( Value.TYPE_STRING ) ), Query.exp( PAYMENT_STATE, "=", new Value( "" ) ) } ) );
        CollectionDocument clearances = application.performQuery( query );
        for( int r = 0; r < clearances.getDocumentCount(); r++ ) {
            Document clearance = clearances.getDocument( r );
            String invNr = clearance.stringValue( SAPImportUtils.PAYMENT_INVOICE_NR );
            if( invoicesByNumber.containsKey( invNr ) ) {
                Document invoice = invoicesByNumber.get( invNr );
                if( invoice != null ) {
                    // A fresh link Value is built from the invoice so it can be compared with the
                    // stored Invoice values of the payments.
                    Value invValue = new Value( invoice.createDocumentLink() );
                    Document paymentDoc = null;
                    if( paymentInvoiceMap.containsKey( invValue ) ) {
                        paymentDoc = paymentInvoiceMap.get( invValue );
                        // Receipt equals the invoice total and Difference is 0, which records the
                        // invoice as fully paid on the SAP clearing date AUGDT.
                        paymentDoc.setValue( "Receipt", invoice.getValue( "InvoiceTotal" ) );
                        paymentDoc.setValue( "Difference", 0.0 );
                        paymentDoc.setValue( "Date", clearance.getValue( PAYMENT_DATE ) );
                        // As with receipts, the backlink to the import row is written only when
                        // hasValue reports the field.
                        if( paymentDoc.hasValue( "PaymentImport" ) ) {
                            paymentDoc.setValue( "PaymentImport", clearance.createDocumentLink() );
                        }

                        try {
                            paymentDoc.save( true, false );
                            // If a closed payment is available from the import, close the invoice
                            if( invoice.hasValue( "InvoicePaid" ) && invoice.hasValue( "InvoicePaidYesNo" ) ) {
                                // The paid flags are set only when the invoice has both fields,
                                // and only after the payment save succeeded.
                                invoice.setValue( "InvoicePaid", true );
                                invoice.setValue( "InvoicePaidYesNo", "Yes" );
                                invoice.save( true, false );
                            }
                            // Errors saving the "ok" status are swallowed, leaving the row pending
                            // for the next run.
                            clearance.setValue( PAYMENT_STATE, IMPORT_STATE_OK );
                            try {
                                clearance.save( true, false );
                            } catch( Exception ex2 ) {
                            }
                        } catch( Exception ex ) {
                            application.log( ex );
                            clearance.setValue( PAYMENT_STATE, IMPORT_STATE_FAIL );
                            try {
                                clearance.save( true, false );
                            } catch( Exception ex2 ) {
                            }
                        }
                    } else {
                        // No Payment exists for the invoice, so the row is marked "fail" without a
                        // StatusMessage.
                        clearance.setValue( PAYMENT_STATE, IMPORT_STATE_FAIL );
                        try {
                            clearance.save( true, false );
                        } catch( Exception ex2 ) {
                        }
                    }
                }
            } else {
                // BELNR matched no invoice's FI_BELNR.
                clearance.setValue( PAYMENT_STATE, IMPORT_STATE_FAIL );
                clearance.setValue( PAYMENT_MESSAGE, "No invoice found" );
                try {
                    clearance.save( true, false );
                } catch( Exception ex2 ) {
                }
            }
        }
    }

    /**
     * Returns "" for null or whitespace-only text, otherwise at most the first MAX_CHAR
     * characters: a 5000-character message comes back as its first 4000.
     */
    private static String cutMessage( String message ) {
        String result = "";
        if( message != null && !message.trim().equals( "" ) ) {
            result = message;
            if( message.length() > MAX_CHAR ) {
                result = message.substring( 0, MAX_CHAR );
            }
        }
        return result;
    }

    /**
     * Strips the two-character LEADING_ZEROS prefix at most once, so project InnerOrderIds must be
     * stored in that shortened form to match.
     */
    private static String trimLeadingZeros( String orderId ) {
        String result = orderId;
        if( orderId.startsWith( LEADING_ZEROS ) ) {
            result = orderId.substring( LEADING_ZEROS.length() );
        }
        return result;
    }
}
