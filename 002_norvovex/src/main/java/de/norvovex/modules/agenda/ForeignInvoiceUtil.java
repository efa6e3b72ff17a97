/*
 * Turns the lines of a foreign invoice into quoted, semicolon-separated booking rows that are
 * appended to a CSV file, one file per month. bookInvoice reads the invoice status and loads each
 * line document. It calls writeTransaction with NORMAL for BILLED and with GEGEN, a negative
 * counter-booking, for CANCELLED. writeTransaction first overwrites the static account and tax-key
 * fields from the Agenda customization. It then resolves the supplier, its country, the line's VAT
 * category and the Cost key, and appends one row. Lookup failures go to the application's
 * exception handler and leave the looked-up value empty or null.
 */
package de.norvovex.modules.agenda;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;

import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.projectile.Projectile;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;

public class ForeignInvoiceUtil {

    /**
     * Default account numbers and tax keys used for the rows. They are not final. writeTransaction
     * overwrites each one whose key exists in the Agenda customization, and the new value then
     * holds for every later call of this class. Some key names differ from the field names:
     * ANZAHLUNG sets ABSCHLAG, and VORSTEUER_HALB and VORSTEUER_VOLL set the VORSTKONTO fields.
     */
    protected static String FEHL = "0";
    protected static String VORSTKONTO_VOLL = "1575";
    protected static String VORSTKONTO_HALB = "1571";
    protected static String ERLOES = "8400";
    protected static String ABSCHLAG = "1717";
    protected static String AUSLAND = "8125";
    protected static String UMST_FREI = "1";
    protected static String UMST_HALB = "2";
    protected static String UMST_VOLL = "3";
    protected static String VORST_HALB = "8";
    protected static String VORST_VOLL = "9";


    /**
     * Booking types for writeTransaction. GEGEN makes the amount negative; every other type keeps
     * the "+" sign.
     */
    protected static final String NORMAL = "normal";
    protected static final String GEGEN = "gegen";
    protected static final String UMBUCH = "umbuch";

    /**
     * Schreibt für jede Zeile der Fremdrechnung eine Buchung:
     * NORMAL bei Status BILLED, GEGEN (Gegenbuchung) bei Status CANCELLED.
     *
     * @param foreignInvoice
     */
    public static void bookInvoice(Document foreignInvoice) {
        Application application = foreignInvoice.getApplication();

        // Stays null when the invoice has no ForeignInvoiceLines value, and then no row is written
        // at all.
        ValueList forInvoiceLines = null;
        if (foreignInvoice.getValue("ForeignInvoiceLines") != null &&
                !foreignInvoice.getValue("ForeignInvoiceLines").isNull()) {
            forInvoiceLines = foreignInvoice.collectionValue("ForeignInvoiceLines");
        }
        Document forInvoiceLineDoc = null;

        // Empty when no status is set. An empty status, or any status other than BILLED or
        // CANCELLED, matches neither branch below, so no row is written.
        String status = "";
        if (foreignInvoice.getValue("InvoiceStatus") != null && !foreignInvoice.getValue("InvoiceStatus").isNull()) {
            status = foreignInvoice.stringValue("InvoiceStatus");
        }

        if (forInvoiceLines != null) {
            for (int i = 0; i < forInvoiceLines.size(); i++) {
                Value lineValue = forInvoiceLines.get(i); //InvoiceLine im TR
                DocumentLink link = lineValue.documentLinkValue();
                link.setAccessControl(false);
                // Reset on each pass. Without this, a line that fails to load would be booked with
                // the previous line's document.
                forInvoiceLineDoc = null;

                try {
                    forInvoiceLineDoc = application.getDocument(link);

                } catch (DatastoreException ex) {
                    // The error is handed to the application, the document stays null, and the
                    // loop moves on to the next line.
                    application.handleException(ex);
                } catch (AccessException ex) {
                    application.handleException(ex);
                }

                if (forInvoiceLineDoc != null) {
                    // Each line gets its own writeTransaction call. That call reopens the CSV file
                    // and rereads the customization every time.
                    if (status.equals(InvoiceStatus.BILLED.toString())) {
                        writeTransaction(foreignInvoice, forInvoiceLineDoc, NORMAL);
                    } else {
                        if (status.equals(InvoiceStatus.CANCELLED.toString())) {
                            writeTransaction(foreignInvoice, forInvoiceLineDoc, GEGEN);
                        }
                    }

                }
            }
        }
    }

    /**
     * Builds and appends one row for a single invoice line; trType only decides the sign. The file
     * depends on the month at the time of the call, so bookings of the same invoice in different
     * months land in different files.
     */
    public static void writeTransaction(Document foreignInvoice, Document forInvoiceLine, String trType) {
        Application application = forInvoiceLine.getApplication();
        Projectile projectile = application.getComponentOfType(Projectile.class);
        String pathName = projectile.getInvoicePath();

        Document config = projectile.getCustomization("Agenda");

        // With no customization document (null), projectile.getInvoicePath() and all current
        // static values stay in effect.
        if (config != null && config.hasValue("ExportDirectory")) {
            pathName = config.stringValue("ExportDirectory");
        }
        if (config != null && config.hasValue("ERLOES")) {
            ERLOES = config.stringValue("ERLOES");
        }
        if (config != null && config.hasValue("ANZAHLUNG")) {
            ABSCHLAG = config.stringValue("ANZAHLUNG");
        }
        if (config != null && config.hasValue("AUSLAND")) {
            AUSLAND = config.stringValue("AUSLAND");
        }
        if (config != null && config.hasValue("VORSTEUER_HALB")) {
            VORSTKONTO_HALB = config.stringValue("VORSTEUER_HALB");
        }
        if (config != null && config.hasValue("VORSTEUER_VOLL")) {
            VORSTKONTO_VOLL = config.stringValue("VORSTEUER_VOLL");
        }
        if (config != null && config.hasValue("UMST_FREI")) {
            UMST_FREI = config.stringValue("UMST_FREI");
        }
        if (config != null && config.hasValue("UMST_HALB")) {
            UMST_HALB = config.stringValue("UMST_HALB");
        }
        if (config != null && config.hasValue("UMST_VOLL")) {
            UMST_VOLL = config.stringValue("UMST_VOLL");
        }
        if (config != null && config.hasValue("VORST_HALB")) {
            VORST_HALB = config.stringValue("VORST_HALB");
        }
        if (config != null && config.hasValue("VORST_VOLL")) {
            VORST_VOLL = config.stringValue("VORST_VOLL");
        }
        if (config != null && config.hasValue("FEHL")) {
            FEHL = config.stringValue("FEHL");
        }


        DateTime now = new DateTime();
        String monatJahr = formatDate(now, "MMYY");
        // One file per month. With month 3 and year digits 24, formatDate returns "0324" and the
        // file is Buchung_0324.csv inside pathName.
        String fileName = pathName + File.separator + "Buchung_" + monatJahr + ".csv";
        // Creates the directory and any missing parents, so that FileWriter can create the file
        // below. The boolean result is ignored, so a failure only shows up as an IOException when
        // the file is opened.
        new java.io.File(pathName).mkdirs();

//		InvoiceLine in der Rechnung		
        Document supplierDoc = null;
        String invoiceCountry = "Germany"; // wenn wir nix bekommen gehen wir von Deutschland aus
        invoiceCountry = getCountry(foreignInvoice);
        // getCountry returns null when the supplier is missing, cannot be loaded or has no
        // Country. The row then uses the Germany branch of the tax-key choice.
        if (invoiceCountry == null) {
            invoiceCountry = "Germany";
        }
        // Stays empty when the line has no VAT link or the link cannot be loaded. An empty
        // category leads to FEHL below.
        String vatCategory = "";
        if (forInvoiceLine.getValue("ValueAddedTax") != null &&
                !forInvoiceLine.getValue("ValueAddedTax").isNull()) {
            Value vatValue = forInvoiceLine.getValue("ValueAddedTax");
            Document vatDoc = null;
            try {
                DocumentLink link = vatValue.documentLinkValue();
                link.setAccessControl(false);
                vatDoc = application.getDocument(link);

            } catch (DatastoreException ex) {
                application.handleException(ex);
            } catch (AccessException ex) {
                application.handleException(ex);
            }
            if (vatDoc != null) {
                // Trimmed so that a padded value still equals "Full", "Partial" or "Free" exactly.
                vatCategory = vatDoc.stringValue("ValueAddedTax").trim();
            }

        }

        String vorzeichen = "+";
        double total = 0;
        String umsatz = "";
        String gegenkonto = "";
        String beleg1 = "0";
        String beleg2 = "0";
        String datum = "";
        String konto = "";
        String kostenstelle1 = "";
        String kostenstelle2 = "";
        String skonto = "0,00";
        String buchungstext = "";
        String umsatzsteuerschluessel = "";
        String berichtigungsschluessel = "";

        // The amount is formatted to two decimals by StringUtils.printPrecision. Without
        // AmountExternal, the amount column holds only the sign, for example "-".
        if (forInvoiceLine.getValue("AmountExternal") != null &&
                !forInvoiceLine.getValue("AmountExternal").isNull()) {
            total = forInvoiceLine.doubleValue("AmountExternal");
            umsatz = StringUtils.printPrecision(total, 2);
        }

        // Konto= Kontonr. soll des Lieferanten
        supplierDoc = getSupplier(foreignInvoice);
        // KONTO stays empty when no supplier could be loaded.
        if (supplierDoc != null) {
            konto = supplierDoc.stringValue("ContactNumber");
        }
        beleg1 = forInvoiceLine.stringValue("Position");
        // DATUM is the current day and month, not a date taken from the invoice. Day 5 of month 3
        // gives "0503".
        datum = formatDate(now, "TTMM");

        if (forInvoiceLine.getValue("Cost") != null &&
                !forInvoiceLine.getValue("Cost").isNull()) {
            String caption = null;

            try {
                // The first key of the linked Cost document becomes the contra account. If the
                // lookup fails, the error is logged and no row is written.
                caption = Links.getFirstKey(application, forInvoiceLine.documentLinkValue("Cost"));
            } catch (DataNotFoundException ex) {
                application.log(ex);
                return;
            }
            gegenkonto = caption;
        }
        // The comparison is exact and case-sensitive, so "germany" takes the other branch. Germany
        // maps Full to VORST_VOLL and Partial to VORST_HALB. Any other country maps only Free, to
        // UMST_FREI. Every other combination gets FEHL, for example a supplier outside Germany
        // with a Full category.
        if (invoiceCountry.equals("Germany")) {
            if (vatCategory.equals("Full")) {
                umsatzsteuerschluessel = VORST_VOLL;
            } else {
                if (vatCategory.equals("Partial")) {
                    umsatzsteuerschluessel = VORST_HALB;
                } else {
                    umsatzsteuerschluessel = FEHL;
                }
            }
        } else {
            if (vatCategory.equals("Free")) {
                umsatzsteuerschluessel = UMST_FREI;
            } else {
                umsatzsteuerschluessel = FEHL;
            }
        }


        if (forInvoiceLine.getValue("Description") != null &&
                !forInvoiceLine.getValue("Description").isNull()) {
            buchungstext = forInvoiceLine.stringValue("Description");

        }

        // Only GEGEN flips the sign. NORMAL and UMBUCH both keep "+".
        if (trType.equals(GEGEN))
            vorzeichen = "-";

        if (fileName != null) {
            try {
                File transaction = new File(fileName);
                boolean transactionExists = false;

                // Existence must be checked before FileWriter opens the file, because opening in
                // append mode creates it. The header therefore goes only into a file that did not
                // exist before this call.
                if (transaction.exists())
                    transactionExists = true;

                // Opened in append mode (true), so earlier rows of the month are kept. Fields are
                // wrapped in quotes, and quotes in the description are doubled.
                PrintWriter csvFile = new PrintWriter(new FileWriter(fileName, true));

                if (transactionExists == false) {
                    String headLine = "\"UMSATZ IN DM\";" +
                            "\"SU-GKTO\";" +
                            "\"BELEG1\";" +
                            "\"BELEG2\";" +
                            "\"DATUM\";" +
                            "\"KONTO\";" +
                            "\"KST1\";" +
                            "\"KST2\";" +
                            "\"SKONTO\";" +
                            "\"BUCHUNGSTEXT\";" +
                            "\"UMSATZSTEUER-ID\";" +
                            "\"PROZ\"";

                    csvFile.println(headLine);

                }

                // Twelve quoted columns, in the same order as the header. KST1, KST2 and PROZ are
                // always empty, BELEG2 is "0" and SKONTO is "0,00". Values other than the
                // description are inserted unescaped.
                String line = "\"" + vorzeichen + umsatz + "\";" +
                        "\"" + gegenkonto + "\";" +
                        "\"" + beleg1 + "\";" +
                        "\"" + beleg2 + "\";" +
                        "\"" + datum + "\";" +
                        "\"" + konto + "\";" +
                        "\"" + kostenstelle1 + "\";" +
                        "\"" + kostenstelle2 + "\";" +
                        "\"" + skonto + "\";" +
                        "\"" + buchungstext.replace("\"", "\"\"") + "\";" +
                        "\"" + umsatzsteuerschluessel + "\";" +
                        "\"" + berichtigungsschluessel + "\"";

                csvFile.println(line);


                csvFile.close();

            } catch (java.io.IOException ex) {
                // PrintWriter methods do not throw IOException, so this handler only sees failures
                // from opening the FileWriter.
                application.handleException(ex);
            }

        } //wenn filename nicht 0 ist

    }

    /**
     * Pads day and month to two digits and keeps the last two digits of the year. Calendar.MONTH
     * counts from 0, hence the +1. "TTMM" gives day plus month, "MMYY" gives month plus year, and
     * any other kind also gives day plus month. Day 5 of month 3 gives "0503" for TTMM; with year
     * digits 24 it gives "0324" for MMYY.
     */
    protected static String formatDate(com.cyteto.v20.util.DateTime date, String kind) {
        String day = "";
        String month = "";
        String year = "";
        int dayInt = date.get(Calendar.DAY_OF_MONTH);
        int monthInt = date.get(Calendar.MONTH) + 1;
        int yearInt = date.get(Calendar.YEAR);

        if (dayInt < 10)
            day = "0" + new Value(dayInt).stringValue();
        else
            day = new Value(dayInt).stringValue();

        if (monthInt < 10)
            month = "0" + new Value(monthInt).stringValue();
        else
            month = new Value(monthInt).stringValue();

        year = new Value(yearInt).stringValue();
        // Drops the first two characters, so a four-digit year keeps its last two digits.
        year = year.substring(2);

        if (kind.equals("TTMM"))

            return day + month;
        else if (kind.equals("MMYY"))

            return month + year;
        else
            return day + month;
    }

    /**
     * Loads the document linked in Supplier. Returns null when the field is missing or empty, or
     * when loading fails after the error went to the application.
     */
    protected static Document getSupplier(Document invoice) {
        Application application = invoice.getApplication();
        Document supplierDoc = null;

        if (invoice.getValue("Supplier") != null &&
                !invoice.getValue("Supplier").isNull()) {
            Value supplierValue = invoice.getValue("Supplier");

            try {
                DocumentLink link = supplierValue.documentLinkValue();
                link.setAccessControl(false);
                supplierDoc = application.getDocument(link);

            } catch (DatastoreException ex) {
                application.handleException(ex);
            } catch (AccessException ex) {
                application.handleException(ex);
            }
        }
        return supplierDoc;
    }

    /**
     * Loads the supplier the same way as getSupplier and returns its Country string. Returns null
     * when the supplier or its Country is missing. writeTransaction calls both methods, so the
     * supplier is loaded twice for each row.
     */
    protected static String getCountry(Document invoice) {
        String land = null;
        Application application = invoice.getApplication();
        Value temp = null;

        Document supplierDoc = null;

        if (invoice.getValue("Supplier") != null &&
                !invoice.getValue("Supplier").isNull()) {
            Value supplierValue = invoice.getValue("Supplier");

            try {

                DocumentLink link = supplierValue.documentLinkValue();
                link.setAccessControl(false);
                supplierDoc = application.getDocument(link);

            } catch (DatastoreException ex) {
                application.handleException(ex);
            } catch (AccessException ex) {
                application.handleException(ex);
            }
        }
        if (supplierDoc != null) {
            if (supplierDoc != null) {
                // Wenn gesetzt, brauchen wir die Adresse nicht zu holen
                temp = supplierDoc.getValue("Country");
                if (land == null) {
                    if (temp != null &&
                            !temp.isNull()) {
                        land = temp.stringValue();
                    }
                }
            }
        }
        return land;
    }

}
