/*
 * Turns invoice data into booking records for an export run, one call per export event. im3
 * handles the invoice export: on event 3 with an InvoiceHeader source it runs setExportValues,
 * which stores derived values in the ExportContext. On event 1 it fills each target record (gros,
 * net or VAT position) with amount, sign, booking key, booking account, receipt type and invoice
 * numbers. im3State fills the two-position records of a second export from a percentage of an
 * offer amount. The ExportContext carries state between calls, under keys such as
 * "RoundingDifference", "Positions", "SACancelNumber", "SANumber" and "ClosingVat", so a header's
 * event 3 must run before the event 1 records of its lines.
 */
package de.norvovex.modules.billex;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.scripting.bsh.ContextParameters;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.autonumber.AutoNumber;
import com.cyteto.v20.util.autonumber.AutoNumbers;
import com.cyteto.v20.util.autonumber.FormatException;
import com.cyteto.v20.util.autonumber.NumberExceededException;

import de.norvovex.modules.export.ExportContext;
import de.norvovex.modules.export.ExportInteraction;
import de.norvovex.modules.export.util.ExportUtils;
import de.norvovex.modules.sapExport.AccountsColumn;
import de.norvovex.modules.sapExport.SapExportModule;
import de.norvovex.projectile.ConfigDocument;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.sapexport.SapExportInvoice;

import org.apache.log4j.Logger;

/**
 * Static-only helper with no instance state; everything that must survive from one call to the
 * next is kept in the ExportContext of the interaction.
 */
@SuppressWarnings("ucd")
public class BillexCustomUtilsIM3 {

    /**
     * Compared with the context's "ProjectType" value when im3 and im3State choose booking
     * accounts; the event 3 check in im3 compares against the same literal instead of this field.
     */
    public static String PROJECTTYPE_TuM = "Aufwand";
    /**
     * A context "ProjectType" equal to this value keeps zero or negative gros records, keeps VAT
     * amounts on zero-total invoices and selects the non-TuM account branches.
     */
    public static String PROJECTTYPE_FIXEDPRICE = "Festpreis";

    /**
     * Receives the error lines written when a required target field is missing in event 1.
     */
    private static Logger logger = Logger.getLogger( "im3" );

    /**
     * Entry point for the invoice export. Reads event, source, target, export flag and context
     * from the ExportInteraction in the parameters and reports through interaction.setResult:
     * failures set 2, mostly with a reason; declined records set 3 without one. Any Exception or
     * Error thrown inside is caught at the end and also becomes result 2.
     */
    public static void im3( ContextParameters parameter ) {
        Application a = parameter.getApplication();
        ExportInteraction interaction = (ExportInteraction)parameter
                .getSource();
        try {
            byte event = interaction.getEvent();
            Document source = interaction.getSource();
            Document target = interaction.getTarget();
            boolean export = interaction.getExport();
            ExportContext context = interaction.getContext();
            // Defaults to SapExportInvoice.NORMAL when the context has no "Type" or holds null
            // there; the type later steers receipt type, billing dates, amount calculation and
            // numbering.
            int type = SapExportInvoice.NORMAL;
            DateTime start = null;
            DateTime end = null;
            CollectionDocument previousInvoices = null;
            boolean isCreditMemoProcedureView = false;
            // Each context property is read defensively: a missing property and a property holding
            // a null value both leave the default in place.
            if( context != null ) {
                if( context.getProperty( "Type" ) != null ) {
                    Value tmpValue = context.getProperty( "Type" );
                    if( !tmpValue.isNull() ) {
                        type = tmpValue.intValue();
                    }
                }
                if( context.getProperty( "DateBegin" ) != null ) {
                    Value tmpValue = context.getProperty( "DateBegin" );
                    if( !tmpValue.isNull() ) {
                        start = tmpValue.dateTimeValue();
                    }
                }
                if( context.getProperty( "DateEnd" ) != null ) {
                    Value tmpValue = context.getProperty( "DateEnd" );
                    if( !tmpValue.isNull() ) {
                        end = tmpValue.dateTimeValue();
                    }
                }
                // Wraps the context collection so its documents can be fetched by index; their
                // billed amounts are added to non-gros records further down.
                if( context.getProperty( "PreviousInvoices" ) != null
                        && !context.getProperty( "PreviousInvoices" ).isNull() ) {
                    previousInvoices = new CollectionDocument(
                        a,
                        "pi",
                        context.getProperty( "PreviousInvoices" ).collectionValue() );
                }
                if( context.getProperty( "IsCreditMemoProcedureView" ) != null
                        && !context.getProperty( "IsCreditMemoProcedureView" )
                                .isNull() ) {
                    isCreditMemoProcedureView = context
                            .getProperty( "IsCreditMemoProcedureView" )
                            .booleanValue();
                }
            }

            // Stays empty when the target has no usable "TargetName", so none of the names below
            // match and position remains -1.
            String targetTypeName = "";

            if( target != null
                    && target.getProperty( "TargetName" ) != null
                    && !target.getProperty( "TargetName" ).isNull() ) {
                targetTypeName = target.getProperty( "TargetName" ).stringValue();
            }

            // The target record name gives 0 for gros, 1 for net and 2 for VAT. The switches below
            // and the "position == 2" checks use these literal numbers, while other checks use the
            // SapExportInvoice record constants.
            int position = -1;

            if( source != null && target != null ) {
                // Runs before the event is checked, so calls for event 3 and event 4 also store
                // the source link in the target's "InvoiceLine" field.
                target.setValue( "InvoiceLine", source.createDocumentLink() );
                if( targetTypeName.equals( "InvoicePositionGros" ) ) {
                    position = 0;
                } else if( targetTypeName.equals( "InvoicePositionNet" ) ) {
                    position = 1;
                } else if( targetTypeName.equals( "InvoicePositionVAT" ) ) {
                    position = 2;
                }
            }

            // Any event other than 1, 3 and 4 passes all three checks and leaves the try block, so
            // it does nothing beyond the link set above.
            if( event == 4 ) {
                return;
            }

            // Header step. A failure in setExportValues is logged and sets result 2 but does not
            // return, so the project type check below still runs and can replace the result with
            // 3.
            if( event == 3 ) {
                if( source != null
                        && source.getType().equals( "InvoiceHeader" )
                        && context != null ) {
                    // setze alle bereits im Konfigurationsdokument enthaltenen
                    // Werte
                    try {
                        setExportValues( source, context, export );
                    } catch( Exception ex ) {
                        source.getApplication().log( ex );
                        interaction.setResult( (byte)2 );
                    }

                    // Only the two literal project types leave the result untouched. A missing
                    // "ProjectType" property, or any other value, gives result 3.
                    if( context.getProperty( "ProjectType" ) != null
                            && (context
                                    .getProperty( "ProjectType" )
                                    .stringValue()
                                    .equals( "Aufwand" ) || context
                                    .getProperty( "ProjectType" )
                                    .stringValue()
                                    .equals( "Festpreis" )) ) {
                        return;
                    } else {
                        interaction.setResult( (byte)3 );
                    }
                }
                return;
            }

            // Ab hier Werte für jede Zeile der billex.in Datei setzen
            if( event == 1 ) {
                // All three of source, target and context are required; if any is null the else
                // branch returns without touching the result.
                if( source != null && target != null && context != null ) {
                    Projectile prj = a
                            .getComponentOfType( Projectile.class );
                    // cancel is the negation of the export flag. It flips amount signs and picks
                    // booking keys, credit note suffixes, cancellation numbers and the FixedPrice
                    // text.
                    boolean cancel = !export;

                    // Prüfen, ob alle notwendigen Felder valide sind
                    if( target.getValue( "CountryCode" ).isNull() ) {
                        interaction.setResult( (byte)2 );
                        interaction.setResultReason( "Country code is null" );
                        logger.error( "Failed: invoice "
                                + source.stringValue( "Invoice" )
                                + " : "
                                + "Country code is null" );
                        return;
                    }

                    if( target.getValue( "DebtorAccount" ).isNull() ) {
                        interaction.setResult( (byte)2 );
                        interaction.setResultReason( "Debtor number is null" );
                        logger.error( "Failed: invoice "
                                + source.stringValue( "Invoice" )
                                + " : "
                                + "Debtor number is null" );
                        return;
                    }

                    if( target.getValue( "CurrencySymbol" )
                            .isNull() ) {
                        interaction.setResult( (byte)2 );
                        interaction.setResultReason( "Currency symbol is null" );
                        logger.error( "Failed: invoice "
                                + source.stringValue( "Invoice" )
                                + " : "
                                + "Currency symbol is null" );
                        return;
                    }

                    if( target.getValue( "BookingCycle" )
                            .isNull() ) {
                        interaction.setResult( (byte)2 );
                        interaction.setResultReason( "Booking cycle is null" );
                        logger.error( "Failed: invoice "
                                + source.stringValue( "Invoice" )
                                + " : "
                                + "Booking cycle is null" );
                        return;
                    }

                    if( target.getValue( "Vat" ).isNull() ) {
                        interaction.setResult( (byte)2 );
                        interaction.setResultReason( "Vat is null" );
                        logger.error( "Failed: invoice "
                                + source.stringValue( "Invoice" )
                                + " : "
                                + "Vat is null" );
                        return;
                    }

                    // versuche die zum Datensatz gehörende Rechnung zu finden
                    Document invoice = null;
                    // An InvoiceHeader source is its own invoice; any other source must link to
                    // one through "Invoice". An AccessException is ignored and a
                    // DatastoreException is logged, and both leave invoice null, which ends in "No
                    // invoice found".
                    if( source.getType().equals( "InvoiceHeader" ) ) {
                        invoice = source;
                    } else {
                        if( !source.getValue( "Invoice" )
                                .isNull() ) {
                            try {
                                invoice = source.followLink(
                                    "Invoice",
                                    false );
                            } catch( AccessException ae ) {
                            } catch( DatastoreException de ) {
                                a.log( de );
                            }
                        }
                    }

                    boolean isFixedPriceClosingInvoice = false;
                    if( invoice == null ) {
                        interaction.setResult( (byte)2 );
                        interaction.setResultReason( "No invoice found" );
                        return;
                    } else {
                        // Worked out once and reused below to skip net and VAT records, to require
                        // ClosingVat, to choose net accounts and to choose the FixedPrice text.
                        isFixedPriceClosingInvoice = SapExportInvoice
                                .isFixedPriceClosingInvoice( invoice );
                        // FIXEDPRICE_SA takes both dates from the context. Every other type takes
                        // only the billing date, from the invoice's "DateBilled", and leaves
                        // InvoiceDate as it is.
                        if( type == SapExportInvoice.FIXEDPRICE_SA ) {
                            target.setValue( "BillingDate",
                                new Value( context
                                        .getProperty( "BillingDate" ) ) );
                            target.setValue( "InvoiceDate",
                                new Value( context
                                        .getProperty( "InvoiceDate" ) ) );
                        } else {
                            target.setValue( "BillingDate",
                                new Value( invoice
                                        .getValue( "DateBilled" ) ) );
                        }
                    }

                    // bei Festpreis-Schlussrechnungen nur den Gros-Satz
                    // erzeugen
                    if( isFixedPriceClosingInvoice
                            && (position == SapExportInvoice.NET_RECORD || position == SapExportInvoice.VAT_RECORD) ) {
                        // Net and VAT records of a fixed price closing invoice end here with
                        // result 3, before ClosingVat is even checked.
                        interaction.setResult( (byte)3 );
                        return;
                    }

                    // bei Festpreis-Schlussrechnungen muss der Vat im Kontext
                    // gesetzt sein
                    if( isFixedPriceClosingInvoice
                            && J.isNull( context
                                    .getProperty( "ClosingVat" ) ) ) {
                        interaction.setResult( (byte)2 );
                        interaction
                                .setResultReason( "Vat of closing invoice is null" );
                        return;
                    }
                    // Applies to every record while the context holds a non-null ClosingVat, not
                    // only to closing invoices; setExportValues fills it for closing invoices.
                    if( !J.isNull( context
                            .getProperty( "ClosingVat" ) ) ) {
                        target.setValue(
                            "Vat",
                            context.getProperty( "ClosingVat" ) );
                    }

                    // feststellen, ob Prebilled oder CreditMemo bevor weitere
                    // Berechnungen für diesen Datensatz stattfinden

                    // prebilled
                    boolean prebilled = false;
                    // A missing field (hasValue false) and a null value both count as false;
                    // CreditMemoProcedure and CreditEntryReceived below follow the same rule.
                    if( invoice != null
                            && invoice
                                    .hasValue( "Prebilled" )
                            && !invoice
                                    .getValue( "Prebilled" )
                                    .isNull() ) {
                        if( invoice
                                .booleanValue( "Prebilled" ) ) {
                            prebilled = true;
                        }
                    }

                    // creditMemoProcedure
                    boolean creditMemoProcedure = false;
                    if( invoice != null
                            && invoice
                                    .hasValue( "CreditMemoProcedure" )
                            && !invoice
                                    .getValue( "CreditMemoProcedure" )
                                    .isNull() ) {
                        if( invoice
                                .booleanValue( "CreditMemoProcedure" ) ) {
                            creditMemoProcedure = true;
                        }
                    }
                    boolean creditEntryReceived = false;
                    if( invoice != null
                            && invoice
                                    .hasValue( "CreditEntryReceived" )
                            && !invoice
                                    .getValue( "CreditEntryReceived" )
                                    .isNull() ) {

                        creditEntryReceived = invoice
                                .booleanValue( "CreditEntryReceived" );
                    }

                    boolean chargingPreliminaryInvoice = false;
                    // Read only from InvoiceLine sources. Setting PreliminaryInvoice on the target
                    // here lets the later account choice, which reads the target's
                    // PreliminaryInvoice, also see lines that charge a preliminary invoice.
                    if( source.getType().equals( "InvoiceLine" )
                            && !source.getValue(
                                    "ChargingPreliminaryInvoice" )
                                    .isNull() ) {
                        chargingPreliminaryInvoice = source.booleanValue(
                            "ChargingPreliminaryInvoice" );
                        if( chargingPreliminaryInvoice ) {
                            target.setValue( "PreliminaryInvoice",
                                new Value( true ) );
                        }
                    }

                    // Meldungsart bestimmen: DR, SA oder GV
                    String receiptType = SapExportInvoice.RECEIPT_TYPE_DR;
                    // Prebilled invoices and three split or fixed price types switch from DR to
                    // SA. The credit memo procedure then overrides this: SA until the credit entry
                    // is received, then GV, except for a cancellation in the credit memo procedure
                    // view, which stays SA. Example: creditMemoProcedure true, creditEntryReceived
                    // true, export true, so cancel is false and the type is GV.
                    if( prebilled
                            || type == SapExportInvoice.SPLIT_SECONDARY_ADVANCE
                            || type == SapExportInvoice.SPLIT_RETRO
                            || type == SapExportInvoice.FIXEDPRICE_SA ) {
                        receiptType = SapExportInvoice.RECEIPT_TYPE_SA;
                    }
                    if( creditMemoProcedure ) {
                        if( !creditEntryReceived ) {
                            receiptType = SapExportInvoice.RECEIPT_TYPE_SA;
                        } else {
                            if( isCreditMemoProcedureView && cancel ) {
                                receiptType = SapExportInvoice.RECEIPT_TYPE_SA;
                            } else {
                                receiptType = SapExportInvoice.RECEIPT_TYPE_GV;
                            }
                        }
                    }

                    // SA Rechnungen sind ohne Grosrecord
                    if( receiptType == SapExportInvoice.RECEIPT_TYPE_SA
                            && position == SapExportInvoice.GROS_RECORD ) {
                        // SA gros records end here with result 3, so the SA branches further down
                        // only see positions 1 and 2.
                        interaction.setResult( (byte)3 );
                        return;
                    }

                    // Falls back to 1 when the target has no exchange rate; the same rate converts
                    // net, gros and the source totals below.
                    double exchangeRate = 1D;
                    if( !target.getValue( "ExchangeRate" )
                            .isNull() ) {
                        exchangeRate = target.doubleValue(
                            "ExchangeRate" );
                    }

                    double netAmount = 0;
                    // The gros record uses the invoice total. For position 1, 2 and -1 the amount
                    // comes from SapExportInvoice.getBilledAmount for the source within the start
                    // and end dates.
                    if( position == SapExportInvoice.GROS_RECORD ) {
                        // summe über alle invoicelines wenn es ein Gros-Satz
                        // ist
                        netAmount = invoice
                                .doubleValue( "InvoiceTotal" );

                        // Nullrechnungen nur bei Festpreis weiter verarbeiten
                        if( netAmount <= 0D
                                && !context
                                        .getProperty( "ProjectType" )
                                        .stringValue()
                                        .equals(
                                            PROJECTTYPE_FIXEDPRICE ) ) {
                            // A zero or negative gros total is declined with result 3 unless the
                            // project type is the fixed price one.
                            interaction.setResult( (byte)3 );
                            return;
                        }

                    } else {

                        // getBilledAmount is handed NORMAL instead of FIXEDPRICE_SA, so a fixed
                        // price SA run bills the same way as a normal invoice.
                        byte typeForBilling = (byte)type;
                        if( type == SapExportInvoice.FIXEDPRICE_SA ) {
                            typeForBilling = SapExportInvoice.NORMAL;
                        }

                        // unterschiedlicher Nettobetrag wenn es nicht um den
                        // Grosrecord geht
                        netAmount = SapExportInvoice.getBilledAmount(
                            prj,
                            invoice,
                            source,
                            start,
                            end,
                            typeForBilling );

                    }
                    // Each previous invoice adds its billed amount for the same source, always
                    // computed with type SPLIT_SECONDARY_ADVANCE; gros records are left out
                    // because they already use the full invoice total.
                    if( previousInvoices != null
                            && position != SapExportInvoice.GROS_RECORD ) {
                        // Beträge der vorherigen Rechnungen hinzurechnen
                        for( int i = 0; i < previousInvoices
                                .getDocumentCount(); i++ ) {
                            netAmount = netAmount
                                    + SapExportInvoice
                                            .getBilledAmount(
                                                prj,
                                                previousInvoices.get( i ),
                                                source,
                                                start,
                                                end,
                                                SapExportInvoice.SPLIT_SECONDARY_ADVANCE );
                        }
                    }
                    // Wenn es um eine Folgerechnung handelt, ist ein Betrag von
                    // 0 nicht vorgesehen
                    if( type == SapExportInvoice.SPLIT_SECONDARY_ADVANCE
                            && netAmount <= 0D ) {
                        // A follow-up invoice whose summed amount is zero or negative is declined
                        // with result 3.
                        interaction.setResult( (byte)3 );
                        return;
                    }

                    // getGrosAmount converts and rounds the net amount itself, so it must receive
                    // the unconverted value; the conversion on the next statement comes after it
                    // for that reason. Example: net 100, rate 1, TaxAmount 19 gives gros 119.00,
                    // net 100.00 and vatDiffAmount 19.00.
                    double grosAmount = getGrosAmount(
                        invoice,
                        netAmount,
                        exchangeRate );

                    netAmount = Value.round(
                        netAmount * exchangeRate,
                        2 );

                    double vatDiffAmount = grosAmount - netAmount;

                    // Per position: the gros record takes the converted net total, the net record
                    // takes the gross value (net when charging a preliminary invoice), and the VAT
                    // record takes the difference. Position -1 keeps 0.
                    double amount = 0D;
                    if( position == SapExportInvoice.GROS_RECORD ) {

                        amount = netAmount;

                    } else if( position == SapExportInvoice.NET_RECORD ) {

                        amount = grosAmount;
                        if( chargingPreliminaryInvoice ) {
                            amount = netAmount;
                        }

                    } else if( position == SapExportInvoice.VAT_RECORD ) {
                        amount = vatDiffAmount;
                    }

                    // For SA every position, net and VAT alike, carries the plain net amount.
                    if( receiptType == SapExportInvoice.RECEIPT_TYPE_SA ) {
                        amount = netAmount;
                    }

                    // Nullrechnungen ohne Vat-Betrag, außer bei Festpreis
                    if( invoice
                            .doubleValue( "InvoiceTotal" ) == 0D
                            && !context
                                    .getProperty( "ProjectType" )
                                    .stringValue()
                                    .equals( PROJECTTYPE_FIXEDPRICE ) ) {
                        // A zero-total invoice that is not fixed price gets no VAT: its net record
                        // carries the net amount and its VAT record 0.
                        if( position == SapExportInvoice.NET_RECORD ) {
                            amount = netAmount;
                        } else if( position == SapExportInvoice.VAT_RECORD ) {
                            amount = 0D;
                        }
                    }

                    // Cancellation negates whatever amount was chosen above, so a cancelled record
                    // of a positive invoice ends up negative.
                    if( cancel ) {
                        amount = amount * (-1);
                    }

                    // Prüfen, ob es sich um einen negativen Betrag handelt
                    boolean negative = false;
                    // A zero amount has no sign of its own, so the sign of netAmount decides, read
                    // against the cancel flag. Example: cancel true, VAT amount 0, netAmount 50
                    // gives negative true.
                    if( amount < 0D ) {
                        negative = true;
                    } else if( amount == 0D ) {
                        if( cancel && netAmount > 0D ) {
                            negative = true;
                        } else if( !cancel && netAmount < 0D ) {
                            negative = true;
                        }
                    }

                    // Schreibe amount in das Feld das beim Record-Typ definiert
                    // ist
                    if( position == SapExportInvoice.VAT_RECORD ) {
                        // The VAT record writes its amount to VATAmount, but to GrosAmount for SA;
                        // the net record always writes GrosAmount. Gros records and position -1 go
                        // to the else branch, which ignores amount.
                        if( receiptType == SapExportInvoice.RECEIPT_TYPE_SA ) {
                            target.setValue( "GrosAmount",
                                amount );
                        } else {
                            target.setValue( "VATAmount",
                                amount );
                        }

                    } else if( position == SapExportInvoice.NET_RECORD ) {

                        target.setValue( "GrosAmount",
                            amount );

                    } else {

                        // billed
                        double ga = source
                                .doubleValue( "InvoiceTotal" );
                        // The gros record is rebuilt from the source's own totals, each converted
                        // and rounded to two decimals, instead of from the amount computed above.
                        ga = Value.round(
                            ga * exchangeRate,
                            2 );

                        // net
                        double na = source.doubleValue(
                            "InvoiceAmount" );
                        na = Value.round(
                            na * exchangeRate,
                            2 );

                        // bei Prebilled ist der billed Betrag die Anzahlung.
                        // einsetzen des NetAmountes, damit der Betrag korrekt
                        // abgebucht wird
                        if( prebilled ) {
                            ga = na;
                        }

                        // Example: InvoiceTotal 119 and InvoiceAmount 100 at rate 1 give
                        // GrosAmount 119 and VATAmount 19, or -119 and -19 on cancel. A prebilled
                        // invoice has ga equal to na, so its VATAmount is 0.
                        if( cancel ) {
                            target.setValue( "GrosAmount", -ga );
                            target.setValue( "VATAmount",
                                -(ga - na) );
                        } else {
                            target.setValue( "GrosAmount", ga );
                            target.setValue( "VATAmount",
                                (ga - na) );
                        }
                    }

                    // Buchungsschlüssel je nach Meldungsart
                    String bookingKey = "";
                    // DR and GV choose the key from position and the negative flag; position -1
                    // goes with the gros branch. SA chooses it from position and the cancel flag
                    // alone, so the net key and the VAT key are always opposite.
                    if( receiptType == SapExportInvoice.RECEIPT_TYPE_DR
                            || receiptType == SapExportInvoice.RECEIPT_TYPE_GV ) {
                        if( position > SapExportInvoice.GROS_RECORD ) {
                            if( negative ) {
                                bookingKey = "40";
                            } else {
                                bookingKey = "50";
                            }
                        } else {
                            if( negative ) {
                                bookingKey = "12";
                            } else {
                                bookingKey = "01";
                            }
                        }

                    } else {
                        if( position == SapExportInvoice.NET_RECORD ) {
                            bookingKey = cancel ? "50" : "40";
                        } else {
                            bookingKey = cancel ? "40" : "50";
                        }
                    }

                    // kann schon mehr als eine position sein. letzte
                    // position markieren
                    boolean lastPosition = isLastPosition(
                        source,
                        invoice,
                        context );

                    // All records of the last line see lastPosition true, so the position check
                    // limits the "E" marker to its VAT record. Records that returned earlier never
                    // reach here, so an invoice whose VAT records are declined gets no marker from
                    // this code.
                    if( lastPosition && position == 2
                            && (context.getProperty( "SkipEndLineFlag" ) == null || (!context
                                    .getProperty(
                                        "SkipEndLineFlag" )
                                    .booleanValue())) ) {
                        target.setValue( "LastPosition", "E" );
                    }

                    // Invoice lines created from a PaymentPlan take the personnel number and name
                    // of the project's BusinessDevelopmentManager, when that link chain resolves
                    // to a document.
                    if( source.getType().equals( "InvoiceLine" )
                            && source.getValue( "Source" ) != null
                            && source.documentLinkValue(
                                "Source" ) != null
                            && source.documentLinkValue(
                                "Source" )
                                    .getType()
                                    .equals( "PaymentPlan" ) ) {
                        Document bdm = invoice.followLinks(
                            "Project.BusinessDevelopmentManager",
                            false, false, true,
                            false );
                        if( bdm != null ) {
                            target.setValue( "PersonnelNumber",
                                bdm.getValue( "PersonalNumber" ) );
                            target.setValue( "EmployeeName",
                                bdm.getValue( "Name" ) );
                        }
                    }

                    target.setValue( "BookingKey", new Value(
                            bookingKey ) );

                    // The written receipt type can differ from the internal one: zero-total
                    // non-fixed-price invoices report SA, and FIXEDPRICE_SA reports DR. The
                    // internal receiptType still decided the amounts and keys above and decides
                    // the accounts and numbers below.
                    if( invoice
                            .doubleValue( "InvoiceTotal" ) == 0D
                            && !context
                                    .getProperty( "ProjectType" )
                                    .stringValue()
                                    .equals( PROJECTTYPE_FIXEDPRICE ) ) {
                        // Nullrechnung => Meldungsart "SA"
                        target.setValue( "ReceiptType",
                            new Value( SapExportInvoice.RECEIPT_TYPE_SA ) );
                    } else if( type == SapExportInvoice.FIXEDPRICE_SA ) {
                        // FFSplitInvoice => Meldungsart "DR"
                        target.setValue( "ReceiptType",
                            new Value( SapExportInvoice.RECEIPT_TYPE_DR ) );
                    } else {
                        // Regulär
                        target.setValue( "ReceiptType",
                            new Value( receiptType ) );
                    }

                    // Cancelled follows the computed sign, not the cancel flag, so cancelling a
                    // negative invoice yields false.
                    target.setValue( "Cancelled", new Value(
                            negative ) );

                    // The country code and the normalised debtor number together select the row in
                    // the accounts table that getBookingAccount reads.
                    String lkz = target
                            .stringValue( "CountryCode" );

                    // Also true when the line charges a preliminary invoice, because the target
                    // field was set earlier for that case.
                    boolean preliminaryInvoice = false;
                    if( !target
                            .getValue( "PreliminaryInvoice" )
                            .isNull() ) {
                        preliminaryInvoice = target
                                .booleanValue( "PreliminaryInvoice" );
                    }

                    if( receiptType == SapExportInvoice.RECEIPT_TYPE_DR
                            || receiptType == SapExportInvoice.RECEIPT_TYPE_GV ) {

                        // Gros uses the debtor account as it is, net looks up an account column
                        // and VAT uses a fixed account. Position -1 matches no case and gets no
                        // booking account.
                        switch( position ) {
                        case 0:
                            target.setValue( "BookingAccount",
                                target
                                        .getValue( "DebtorAccount" ) );
                            break;
                        case 1: {
                            // In the TuM branch each later assignment wins, so preliminary
                            // invoices override the expense account. Any other project type picks
                            // the fixed price columns: closing invoices by cost kind, all others
                            // the Anzahlung column.
                            AccountsColumn type50 = AccountsColumn.ACCOUNT_TuM_0;
                            if( context
                                    .getProperty( "ProjectType" )
                                    .stringValue().equals(
                                        PROJECTTYPE_TuM ) ) {
                                if( !target
                                        .stringValue( "Cost" )
                                        .equals(
                                            "Projektkosten" ) ) {
                                    type50 = AccountsColumn.ACCOUNT_TuM_Auslagen_1;
                                }
                                if( preliminaryInvoice
                                        || chargingPreliminaryInvoice ) {
                                    type50 = AccountsColumn.ACCOUNT_TuM_Vorauszahlung_2;
                                }
                            } else {

                                if( isFixedPriceClosingInvoice ) {
                                    if( !target
                                            .stringValue( "Cost" )
                                            .equals(
                                                "Projektkosten" ) ) {
                                        type50 = AccountsColumn.ACCOUNT_FESTPREIS_Auslagen_11;
                                    } else {
                                        type50 = AccountsColumn.ACCOUNT_FESTPREIS_10;
                                    }
                                } else {
                                    type50 = AccountsColumn.ACCOUNT_FESTPREIS_Anzahlung_9;
                                }
                            }
                            target.setValue(
                                "BookingAccount",
                                new Value( getBookingAccount(
                                    a,
                                    lkz,
                                    getDebtorNumber( target
                                            .stringValue( "DebtorAccount" ) ),
                                    type50 ) ) );

                            // The first line's net record absorbs the rounding difference from
                            // setExportValues if it is below 0.05. Example: difference 0.01 and
                            // GrosAmount 59.50 give 59.51; on cancel -59.50 becomes -59.51, so the
                            // correction keeps the sign of the amount.
                            boolean firstPosition = isFirstPosition(
                                source,
                                context );
                            if( firstPosition
                                    && Math.abs( context
                                            .getProperty( "RoundingDifference" )
                                            .doubleValue() ) < 0.05D ) {
                                double gAmount = target
                                        .doubleValue( "GrosAmount" );
                                double diff = context
                                        .getProperty( "RoundingDifference" )
                                        .doubleValue();
                                target.setValue(
                                    "GrosAmount",
                                    cancel ? gAmount - diff : gAmount + diff );
                            }
                        }
                            break;
                        case 2:

                            target.setValue(
                                "BookingAccount",
                                new Value( "175000" ) );

                            break;

                        }
                        // DR and GV number positions from 1, giving 1 to 3 for gros, net and VAT.
                        target.setValue( "PositionNumber",
                            new Value( position + 1 ) );

                    } else if( receiptType == SapExportInvoice.RECEIPT_TYPE_SA ) {
                        // Only positions 1 and 2 get an account here; SA gros records were
                        // declined earlier.
                        AccountsColumn bookingAccountType;
                        switch( position ) {

                        case 1:
                            // For TuM the credit memo procedure is checked last, so its column
                            // wins over the preliminary invoice column.
                            bookingAccountType = AccountsColumn.ACCOUNT_TuM_LeistAbgr_3;
                            if( context
                                    .getProperty( "ProjectType" )
                                    .stringValue().equals(
                                        PROJECTTYPE_TuM ) ) {
                                if( preliminaryInvoice ) {
                                    bookingAccountType = AccountsColumn.ACCOUNT_TuM_Vorauszahlung_2;
                                }
                                if( creditMemoProcedure ) {
                                    bookingAccountType = AccountsColumn.ACCOUNT_GS_LeistAbgr_5;
                                }
                            } else {
                                bookingAccountType = AccountsColumn.ACCOUNT_FESTPREIS_Anzahlung_9;
                            }
                            target.setValue(
                                "BookingAccount",
                                new Value( getBookingAccount(
                                    a,
                                    lkz,
                                    getDebtorNumber( target
                                            .stringValue( "DebtorAccount" ) ),
                                    bookingAccountType ) ) );
                            break;
                        case 2:
                            if( context
                                    .getProperty( "ProjectType" )
                                    .stringValue().equals(
                                        PROJECTTYPE_TuM ) ) {
                                // The VAT position of an SA record books to a column chosen by
                                // project type, and for fixed price by cost kind, in the same way
                                // as the net column of a closing invoice.
                                bookingAccountType = preliminaryInvoice ? AccountsColumn.ACCOUNT_TuM_0
                                        : AccountsColumn.ACCOUNT_TuM_BestVeraenderung_4;
                            } else {
                                if( !target
                                        .stringValue( "Cost" )
                                        .equals(
                                            "Projektkosten" ) ) {
                                    bookingAccountType = AccountsColumn.ACCOUNT_FESTPREIS_Auslagen_11;
                                } else {
                                    bookingAccountType = AccountsColumn.ACCOUNT_FESTPREIS_10;
                                }
                            }
                            target.setValue(
                                "BookingAccount",
                                new Value( getBookingAccount(
                                    a,
                                    lkz,
                                    getDebtorNumber( target
                                            .stringValue( "DebtorAccount" ) ),
                                    bookingAccountType ) ) );
                            break;
                        }
                        // beim SA kann die Position bereits gesetzt
                        // werden
                        target.setValue( "PositionNumber",
                            new Value( position ) );
                    }

                    // bei stornierten Einträgen Storno- und SAP-Rechnungsnummer
                    // tauschen
                    if( !target
                            .getValue( "CanceledNumber" )
                            .isNull() ) {
                        // Example: CanceledNumber "B" and SapInvoiceNumber "A" become
                        // CanceledNumber "A" and SapInvoiceNumber "B".
                        String cancelNumber = target
                                .stringValue( "CanceledNumber" );

                        target.setValue( "CanceledNumber",
                            new Value( target
                                    .stringValue( "SapInvoiceNumber" ) ) );

                        target.setValue( "SapInvoiceNumber",
                            new Value( cancelNumber ) );

                    }

                    // Creditmemonumber Behandeln, wenn das feld gesetzt ist
                    if( !target
                            .getValue( "CreditNoteNumber" )
                            .isNull() ) {
                        // The four cases: outside the credit memo view a cancel gets the number
                        // with suffix "S" and an export gets it plain; inside the view an export
                        // gets it plain and a cancel leaves SapInvoiceNumber untouched.
                        String creditNoteNumber = target
                                .stringValue( "CreditNoteNumber" );
                        // hier ist es bei der Storno-Ansicht genau anders
                        // herum
                        if( !isCreditMemoProcedureView && cancel ) {
                            target.setValue( "SapInvoiceNumber",
                                new Value( creditNoteNumber + "S" ) );
                        } else if( !(isCreditMemoProcedureView && cancel) ) {
                            target.setValue( "SapInvoiceNumber",
                                new Value( creditNoteNumber ) );
                        }
                    }

                    // Stornos mit Meldungsart SA/GV erhalten eine eigene, für
                    // alle Positionen gleiche Nummer
                    if( cancel && type != SapExportInvoice.FIXEDPRICE_SA
                            && (receiptType == SapExportInvoice.RECEIPT_TYPE_SA || receiptType == SapExportInvoice.RECEIPT_TYPE_GV) ) {
                        // Generated once per invoice through the client's "SACancelNumber"
                        // AutoNumber, saved on the invoice and cached in the context so every
                        // position of the invoice shares it. For closing invoices setExportValues
                        // has already filled this property from the invoice.
                        if( context
                                .getProperty( "SACancelNumber" ) == null ) {
                            AutoNumbers autoNumbers = a
                                    .getComponentOfType( AutoNumbers.class );
                            AutoNumber autoNumber = null;
                            try {
                                autoNumber = autoNumbers.get(
                                    invoice.getClientId(),
                                    "SACancelNumber" );
                                autoNumber.generateID(
                                    invoice,
                                    "SACancelNumber",
                                    true,
                                    null,
                                    true );
                                autoNumber.saveID(
                                    invoice,
                                    "SACancelNumber" );
                                context
                                        .setProperty(
                                            "SACancelNumber",
                                            invoice
                                                    .getValue( "SACancelNumber" ) );
                            } catch( DatastoreException e ) {
                                a.log( e );
                            } catch( NumberExceededException e ) {
                                a.log( e );
                            } catch( FormatException e ) {
                                a.log( e );
                            }
                            // Generation errors are only logged in the catch blocks, so this check
                            // turns a number that is still missing into result 2.
                            if( context
                                    .getProperty( "SACancelNumber" ) == null ) {
                                interaction.setResult( (byte)2 );
                                interaction
                                        .setResultReason( "Cancel number could not be generated" );
                                return;
                            }
                        }

                        target.setValue( "SapInvoiceNumber",
                            new Value( context
                                    .getProperty( "SACancelNumber" ) ) );

                        // Reset after the last line's VAT record so the next cancelled invoice
                        // generates its own number.
                        if( lastPosition && position == 2 ) {
                            context.setProperty(
                                "SACancelNumber",
                                null );
                        }
                    }

                    // Fixed price SA runs take their numbers from the context, which
                    // setExportValues fills from the invoice's "CanceledNumber" and "Description";
                    // this replaces the number set in the blocks above.
                    if( type == SapExportInvoice.FIXEDPRICE_SA ) {
                        // Stornos
                        if( cancel ) {
                            target.setValue( "SapInvoiceNumber",
                                new Value( context
                                        .getProperty( "SACancelNumber" ) ) );
                        }

                        else {
                            target.setValue( "SapInvoiceNumber",
                                new Value( context
                                        .getProperty( "SANumber" ) ) );
                        }
                    }

                    // Only invoices with billing period "Fixed" get a FixedPrice text. Regular
                    // fixed price invoices get the Abschlag text, FIXEDPRICE_SA runs and closing
                    // invoices the Schluss text, each with the Storno suffix on cancel.
                    if( invoice
                            .stringValue( "BillingPeriod" )
                            .equals( "Fixed" ) ) {
                        if( type != SapExportInvoice.FIXEDPRICE_SA
                                && !isFixedPriceClosingInvoice ) {
                            if( cancel ) {
                                target.setValue( "FixedPrice",
                                    new Value(
                                            "Abschlagsrechung - Storno" ) );
                            } else {
                                target.setValue( "FixedPrice",
                                    new Value(
                                            "Abschlagsrechung" ) );
                            }
                        } else {
                            if( cancel ) {
                                target.setValue( "FixedPrice",
                                    new Value(
                                            "Schlussrechnung - Storno" ) );
                            } else {
                                target.setValue( "FixedPrice",
                                    new Value(
                                            "Schlussrechnung" ) );
                            }
                        }
                    }

                } else {
                    return;
                }

                return;
            }
        } catch( Exception e ) {
            // The reason is the throwable's message, which can be null; the full trace goes to the
            // application log.
            interaction.setResult( (byte)2 );
            interaction.setResultReason( e.getMessage() );
            a.log( e );
        } catch( Error er ) {
            interaction.setResult( (byte)2 );
            interaction.setResultReason( er.getMessage() );
            a.log( er );
        }
    }

    /**
     * Fills the two records "Pos1" and "Pos2" of a percentage-based export. Only event 1 writes
     * anything. The amount is CurrentOfferAmountNetto times CompletionPercent divided by 100, e.g.
     * 10000 at 25 percent gives 2500.00. Exceptions other than the two caught around the VAT
     * lookup propagate to the caller.
     */
    public static void im3State( ContextParameters parameter ) {
        Application a = parameter.getApplication();
        Projectile prj = a
                .getComponentOfType( Projectile.class );
        ExportInteraction interaction = (ExportInteraction)parameter
                .getSource();
        byte event = interaction.getEvent();
        Document source = interaction.getSource();
        Document target = interaction.getTarget();
        boolean export = interaction.getExport();
        boolean cancel = !export;

        ExportContext context = interaction.getContext();

        String targetTypeName = "";

        if( target != null
                && target.getProperty( "TargetName" ) != null
                && !target.getProperty( "TargetName" ).isNull() ) {
            targetTypeName = target.getProperty( "TargetName" ).stringValue();
        }

        // Any other target name leaves -1: that record still gets amounts, dates and numbers, but
        // no booking key, account or end marker.
        int position = -1;

        if( source != null && target != null ) {
            if( targetTypeName.equals( "Pos1" ) ) {
                position = 1;
            }

            else if( targetTypeName.equals( "Pos2" ) ) {
                position = 2;
            }
        }

        if( event == 4 ) {
            return;
        }

        if( event == 3 ) {
            return;
        }
        // Ab hier Werte für jede Zeile der billex.in Datei setzen
        if( event == 1 ) {
            double invoiceAmount = source
                    .doubleValue( "CurrentOfferAmountNetto" );
            double percentage = source
                    .doubleValue( "CompletionPercent" );
            double amount = (invoiceAmount * percentage) / 100;

            // Vat aus dem Kontext übernehmen, sonst aus Konfiguration bzw.
            // Kunde ermitteln
            if( !J.isNull( context
                    .getProperty( "ClosingVat" ) ) ) {
                target.setValue(
                    "Vat",
                    context.getProperty( "ClosingVat" ) );
            } else {

                // The tax for the configured country is looked up for the current time, and access
                // control is switched off on the link before it is loaded.
                try {
                    ConfigDocument doc = prj.getConfig();
                    String country = doc.getCountry();
                    if( country != null ) {
                        DocumentLink countryLink = prj.getTax(
                            country,
                            a.now(),
                            source );
                        if( countryLink != null ) {
                            countryLink.setAccessControl( false );
                            Document d = a.load( countryLink );
                            if( d != null ) {
                                target.setValue(
                                    "Vat",
                                    d.getValue( "SalesTaxCode" ) );
                            }
                        }
                    }

                    // Runs even after the country tax was applied, so a resolvable customer VAT
                    // overwrites it. Lookup failures only print a stack trace and leave Vat as it
                    // was.
                    Document d = source.followLinks(
                        "Project.Customer.ValueAddedTax", false, false, true,
                        false );
                    if( d != null ) {
                        target.setValue(
                            "Vat",
                            d.getValue( "SalesTaxCode" ) );
                    }

                } catch( DataNotFoundException e ) {
                    e.printStackTrace();
                } catch( AccessException e ) {
                    e.printStackTrace();
                }
            }

            // The rate is fixed at 1, so this step only rounds the amount to two decimals; the
            // currency below is fixed as well.
            double exchangeRate = 1D;
            amount = Value.round(
                amount * exchangeRate,
                2 );

            target.setValue( "CurrencySymbol", new Value( "EUR" ) );
            // Here Cancelled mirrors the cancel flag directly, unlike im3, where it follows the
            // sign of the amount.
            target.setValue( "GrosAmount", new Value(
                    (((cancel) ? -amount : amount)) ) );
            target.setValue( "Percentage", new Value( percentage ) );
            target.setValue( "Cancelled", new Value( cancel ) );
            target.setValue( "PositionNumber", new Value(
                    position ) );
            target.setValue( "Cost", new Value(
                    "Projektkosten" ) );
            target.setValue( "ReceiptType", new Value( "SP" ) );

            // Keys are mirrored between the two positions and swap on cancel; both accounts are
            // fixed. Pos2 carries the end marker with no SkipEndLineFlag check.
            if( position == 1 ) {
                target.setValue( "BookingKey", cancel ? "50"
                        : "40" );
                target.setValue( "BookingAccount", new Value(
                        "159500" ) );

            } else if( position == 2 ) {
                target.setValue( "BookingKey", cancel ? "40"
                        : "50" );
                target.setValue( "BookingAccount", new Value(
                        "805000" ) );

                target.setValue( "LastPosition", "E" );
            }

            // Numbers come from the source document itself. The CancelDate billing date set on
            // cancel is overwritten in either branch below.
            if( cancel ) {
                target.setValue( "SapInvoiceNumber", source
                        .getValue( "SACancelNumber" ) );

                target.setValue( "BillingDate",
                    source.getValue( "CancelDate" ) );
            } else {
                target.setValue( "SapInvoiceNumber", source
                        .getValue( "SANumber" ) );
            }

            // FIXEDPRICE_SA runs take both dates from the context, replacing any date set above.
            if( context != null
                    && context
                            .getProperty( "Type" ) != null
                    && context
                            .getProperty( "Type" )
                            .intValue() == SapExportInvoice.FIXEDPRICE_SA ) {
                if( cancel ) {
                    target.setValue( "FixedPrice", new Value(
                            "Schlussrechnung - Storno" ) );
                } else {
                    target.setValue( "FixedPrice", new Value(
                            "Schlussrechnung" ) );
                }

                target.setValue( "BillingDate", new Value(
                        context
                                .getProperty( "BillingDate" ) ) );

                target.setValue( "InvoiceDate", new Value(
                        context
                                .getProperty( "InvoiceDate" ) ) );
            } else {

                if( cancel ) {
                    target.setValue( "InvoiceDate",
                        new Value( source
                                .getValue( "CancelDate" ) ) );
                } else {
                    target.setValue( "InvoiceDate",
                        new Value( source
                                .getValue( "EstimationDate" ) ) );

                }
                // The timestamp is stored in the context on the first record, so every later
                // record of the run gets the same billing date.
                if( context
                        .getProperty( "Now" ) == null ) {
                    context.setProperty(
                        "Now",
                        new Value( new DateTime() ) );
                }
                target.setValue( "BillingDate",
                    new Value(
                            context
                                    .getProperty( "Now" ) ) );
            }

        }
    }

    /**
     * Converts the net amount, rounds it to cents, applies the invoice's VAT percentage and rounds
     * again. Example: net 50 at rate 1.1 gives 55.00, and TaxAmount 19 gives 55 × 1.19 = 65.45. A
     * failed VAT link gives no VAT document: an AccessException is ignored and a
     * DatastoreException is logged.
     */
    private static double getGrosAmount(
        Document invoice,
        double netAmount,
        double exchangeRate ) {
        Application application = invoice.getApplication();

        Document vatDoc = null;
        if( invoice != null
                && !invoice
                        .getValue( "ValueAddedTax" )
                        .isNull() ) {
            try {
                vatDoc = invoice.followLink(
                    "ValueAddedTax",
                    false );
            } catch( AccessException ae ) {
            } catch( DatastoreException de ) {
                application.log( de );
            }
        }
        netAmount = Value.round(
            netAmount * exchangeRate,
            2 );
        double grosAmount = netAmount
                * ((100 + vatDoc
                        .doubleValue( "TaxAmount" )) / 100);
        grosAmount = Value.round(
            grosAmount,
            2 );
        return grosAmount;
    }

    /**
     * merkt sich die Position im Kontext und prüft, ob sie die erste bzw.
     * letzte Position ist
     */
    private static boolean isFirstOrLastPosition(
        Document source,
        Document invoice,
        ExportContext context,
        boolean first ) {
        // Sources that are not InvoiceLine documents return false and leave the "Positions" list
        // untouched.
        boolean ret = false;
        if( source.getType().equals( "InvoiceLine" ) ) {

            // A new empty list is stored in the context only when a line is added to it.
            ValueList values = null;
            if( context
                    .getProperty( "Positions" ) != null
                    && !context
                            .getProperty( "Positions" )
                            .isNull() ) {
                values = context
                        .getProperty( "Positions" )
                        .collectionValue();
            } else {
                values = new ValueListImpl();
            }

            if( values != null ) {
                // The line is appended only once, however many records or checks pass through
                // it, so the list size counts the distinct lines seen so far.
                DocumentLink link = source.createDocumentLink();
                boolean known = false;
                // A linear scan comparing links with equals; it does not stop at the first match,
                // which only costs time.
                for( int i = 0; i < values.size(); i++ ) {
                    if( link.equals( values.get( i ).documentLinkValue() ) ) {
                        known = true;
                    }
                }
                if( !known ) {
                    values.add(
                        new Value( link ),
                        (byte)1 );
                    context.setProperty(
                        "Positions",
                        Value.create( values ) );
                }
            }

            // isFirstPosition passes a null invoice, so posSize stays 0 there, but with first set
            // only a list size of 1 matters.
            int posSize = 0;
            if( invoice != null ) {
                posSize = invoice.collectionValue(
                    "InvoiceLines" ).size();
            }

            // The context list "Positions" holds each line once, so the first-position check
            // (size 1) matches only for the first line and the last-position check only once
            // every line has been seen.
            if( (!first && values.size() == posSize) || (first && values.size() == 1) ) {
                ret = true;
            }

        }

        return ret;
    }

    private static boolean isFirstPosition(
        Document source,
        ExportContext context ) {
        return isFirstOrLastPosition(source, null, context, true);
    }

    private static boolean isLastPosition(
        Document source,
        Document invoice,
        ExportContext context ) {
        return isFirstOrLastPosition(source, invoice, context, false);
    }

    /**
     * Debtor numbers below 900000 are all replaced by the key "<900000" for the account lookup;
     * others pass through. Example: "123456" gives "<900000", "912345" stays "912345".
     * Integer.parseInt throws NumberFormatException for null or non-numeric input.
     */
    public static String getDebtorNumber( String debtorNumber ) {
        String ret = debtorNumber;
        if( Integer.parseInt( debtorNumber ) < 900000 ) {
            ret = "<900000";
        }
        return ret;
    }

    /**
     * Reads the account from the accounts table of the registered SapExportModule for country,
     * debtor key and column, returned as a string.
     */
    public static String getBookingAccount(
        Application a,
        String lkz,
        String debtor,
        AccountsColumn type ) {
        SapExportModule exportModule = (SapExportModule)a
                .getModule( SapExportModule.MODULE_NAME );

        return exportModule.getAccounts().getAccount( lkz, debtor, type )
                .stringValue();
    }

    /**
     * Runs at event 3 for each invoice header. Each setExportValue call pairs a field name with a
     * link path on the invoice; "Rate" is passed true instead of the export flag. Then it stores
     * the rounding difference, the closing invoice numbers and VAT, and resets "Positions" for the
     * following line records.
     */
    public static void setExportValues(
        Document invoice,
        ExportContext context,
        boolean export )
        throws DataNotFoundException,
        AccessException {
        Application application = invoice.getApplication();
        ExportUtils.setExportValue(
            invoice,
            "CountryCode",
            "Project.Customer.CountryCode",
            context,
            export );
        ExportUtils.setExportValue(
            invoice,
            "ProjectType",
            "Project.TypeCommision",
            context,
            export );
        ExportUtils.setExportValue(
            invoice,
            "BookingCycle",
            "Project.Customer.BookingCycle",
            context,
            export );
        ExportUtils.setExportValue(
            invoice,
            "DebtorAccount",
            "Project.Customer.Debtor",
            context,
            export );
        ExportUtils.setExportValue(
            invoice,
            "CurrencySymbol",
            "Project.Currency.PrintConstant",
            context,
            export );
        ExportUtils.setExportValue(
            invoice,
            "Vat",
            "ValueAddedTax.SalesTaxCode",
            context,
            export );
        ExportUtils.setExportValue(
            invoice,
            "Rate",
            "Project.Rate",
            context,
            true );

        // The "Rate" read here converts both the invoice total and every line, so the two sides of
        // the difference use the same currency.
        double exchangeRate = 1D;
        if( !invoice
                .getValue( "Rate" )
                .isNull() ) {
            exchangeRate = invoice
                    .doubleValue( "Rate" );
        }

        // Rundungsdifferenz zwischen Rechnungssumme und Summe der Positionen
        double total = Value.round(
            invoice.doubleValue( "InvoiceTotal" )
                    * exchangeRate,
            2 );
        double sum = 0;
        ValueList allLines = invoice
                .collectionValue( "InvoiceLines" );

        // Each line is loaded with access control off. A line that fails to load is logged and
        // left out of the sum, which moves its whole amount into the difference.
        for( int i = 0; i < allLines.size(); i++ ) {
            DocumentLink link = allLines.get( i ).documentLinkValue();
            link.setAccessControl( false );
            Document temp = null;
            try {
                temp = application.getDocument( link );
            } catch( AccessException e ) {
                application.log( e );
            } catch( DataNotFoundException e ) {
                application.log( e );
            }
            if( temp != null ) {
                sum += getGrosAmount(
                    invoice,
                    temp.doubleValue( "AmountExternal" ),
                    exchangeRate );
            }
        }

        // Example: three lines of 33.33 net at 19 percent give 39.66 each, 118.98 in total; with
        // an InvoiceTotal of 119.00 the difference is 0.02, which the first line's net record in
        // im3 picks up because it is below 0.05.
        context.getProperties().put(
            "RoundingDifference",
            new Value( total - sum ) );

        // bei Festpreis-Schlussrechnungen Nummern und Vat aus der Rechnung
        // bzw. dem Kontext übernehmen
        if( SapExportInvoice.isFixedPriceClosingInvoice( invoice ) ) {
            // The Vat copied here is whatever the context holds under "Vat"; im3 then applies it
            // as ClosingVat to the target records.
            context
                    .setProperty(
                        "SACancelNumber",
                        invoice
                                .getValue( "CanceledNumber" ) );

            context
                    .setProperty(
                        "SANumber",
                        invoice
                                .getValue( "Description" ) );

            context
                    .setProperty(
                        "ClosingVat",
                        context
                                .getProperty( "Vat" ) );
        }

        // Resetting the list lets the first and last checks in im3 start counting afresh for this
        // invoice's lines.
        context.setProperty(
            "Positions",
            null );
    }

}
