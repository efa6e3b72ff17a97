/*
 * Writes one booking row per receipt into the same monthly Buchung CSV layout that
 * ForeignInvoiceUtil uses, then records the result in the receipt's Booked flag. bookReceipt maps
 * the billed flag to a normal booking or a negative counter-booking and calls writeTransaction.
 * writeTransaction first refreshes its static ERLOES, UMST and FEHL fields from the Agenda
 * customization. It then resolves the VAT category and the Cost key, appends the row and saves the
 * receipt. Both classes derive the file name the same way from the same directory settings, so
 * rows from both can share one file.
 */
package de.norvovex.modules.agenda;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;

import de.norvovex.projectile.Projectile;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;

public class ReceiptUtil {

    /**
     * Defaults shared by all calls of this class. They are separate from the same-named fields in
     * ForeignInvoiceUtil. writeTransaction replaces ERLOES, the three UMST fields and FEHL when
     * the customization has those keys, and the replacements persist for later calls.
     */
    protected static String FEHL = "0";
    protected static String ABSCHLAG = "1717";
    protected static String ERLOES = "8400";
    protected static String AUSLAND = "8125";
    protected static String VORSTKONTO_VOLL = "1575";
    protected static String VORSTKONTO_HALB = "1571";
    protected static String UMST_FREI = "1";
    protected static String UMST_HALB = "2";
    protected static String UMST_VOLL = "3";
    protected static String VORST_HALB = "8";
    protected static String VORST_VOLL = "9";


    protected static final String NORMAL = "normal";
    protected static final String GEGEN = "gegen";
    protected static final String UMBUCH = "umbuch";

    /**
     * Bucht den Beleg: NORMAL wenn billed gesetzt ist, sonst GEGEN (Gegenbuchung).
     *
     * @param receipt
     * @param billed
     */
    public static void bookReceipt(Document receipt, boolean billed) {
        Application application = receipt.getApplication();
        Projectile projectile = application.getComponentOfType(Projectile.class);

        // true books NORMAL and later sets Booked to true. false books GEGEN with a negative
        // amount and sets Booked to false.
        if (billed)
        	writeTransaction(receipt, NORMAL);
        else
        	writeTransaction(receipt, GEGEN);
    } // bookReceipt


    /**
     * Books the whole receipt as a single row; there is no per-line loop as in ForeignInvoiceUtil.
     * The directory and file naming follow the same rules: month 3 with year digits 24 gives
     * Buchung_0324.csv.
     */
    public static void writeTransaction(Document receipt, String trType) {
        Application application = receipt.getApplication();
        Projectile projectile = application.getComponentOfType(Projectile.class);
        String pathName = projectile.getInvoicePath();

        Document config = projectile.getCustomization("Agenda");

        if (config != null && config.hasValue("ExportDirectory")) {
            pathName = config.stringValue("ExportDirectory");
        }
        if (config != null && config.hasValue("ERLOES")) {
            ERLOES = config.stringValue("ERLOES");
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

        if (config != null && config.hasValue("FEHL")) {
            FEHL = config.stringValue("FEHL");
        }


        DateTime now = new DateTime();
        String monatJahr = formatDate(now, "MMYY");
        String fileName = pathName + File.separator + "Buchung_" + monatJahr + ".csv";
        java.io.File dir = new java.io.File(pathName);
        dir.mkdirs();

        // Umsatzsteuer schlüssel feststellen
        String vatCategory = "";
        // Stays empty when the receipt has no VAT link or the link cannot be loaded. An empty
        // category leaves the tax-key column empty below.
        if (receipt.getValue("ValueAddedTax") != null &&
                !receipt.getValue("ValueAddedTax").isNull()) {
            Value vatValue = receipt.getValue("ValueAddedTax");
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

        // Uses the receipt's AmountTotal, formatted to two decimals. Without it, the amount column
        // carries only the sign.
        if (receipt.getValue("AmountTotal") != null &&
                !receipt.getValue("AmountTotal").isNull()) {
            total = receipt.doubleValue("AmountTotal");
            umsatz = StringUtils.printPrecision(total, 2);
        }

        beleg1 = receipt.stringValue("Receipt");
        datum = formatDate(now, "TTMM");

        // SU-GKTO always holds the current ERLOES value, including any customization override read
        // above.
        gegenkonto = ERLOES;

        if (receipt.getValue("Cost") != null &&
                !receipt.getValue("Cost").isNull()) {
        	String caption = null;

            try {
                caption = Links.getFirstKey(application, receipt.documentLinkValue("Cost"));
            } catch (DataNotFoundException ex) {
                application.log(ex);
                return;
            }
            // The Cost key fills KONTO here, whereas ForeignInvoiceUtil puts it into SU-GKTO. A
            // failed lookup is logged and no row is written.
            konto = caption;
        }


        // Receipts use only the UMST keys, whatever the country. A category other than Full,
        // Partial or Free leaves the column empty instead of using FEHL as ForeignInvoiceUtil
        // does.
        if (vatCategory.equals("Full"))
            umsatzsteuerschluessel = UMST_VOLL;
        else if (vatCategory.equals("Partial"))
            umsatzsteuerschluessel = UMST_HALB;
        else if (vatCategory.equals("Free"))
            umsatzsteuerschluessel = UMST_FREI;



        if (receipt.getValue("Description") != null &&
                !receipt.getValue("Description").isNull()) {
            buchungstext = receipt.stringValue("Description");
            // Cut to the first 30 characters before quotes are doubled. A 45-character text keeps
            // 30, but a text containing quotes can still exceed 30 characters in the file.
            if (buchungstext.length() > 30)
                buchungstext = buchungstext.substring(0, 30);

        }

        if (fileName != null) {
            File transaction = new File(fileName);
            boolean transactionExists = false;

            // Checked before the append-mode FileWriter creates the file, so the header goes only
            // into a file that did not exist yet.
            if (transaction.exists())
                transactionExists = true;

            // Only GEGEN writes "-"; NORMAL and UMBUCH keep "+".
            if (trType.equals(GEGEN))
                vorzeichen = "-";

            try {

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

                // Same twelve columns as the header. The Cost key goes to KONTO, and KST1, KST2
                // and PROZ stay empty.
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

                // Status auf gebucht
                try {
                    // Booked is changed only when the receipt already holds a value for it, and
                    // only after the row was written. A failed Cost lookup or a failure to open
                    // the file leaves Booked untouched. save(true) runs for any trType once Booked
                    // exists.
                    if (receipt.hasValue("Booked")) {
                        if (trType.equals(NORMAL))
                        	receipt.setValue("Booked", new Value(true));
                        else if (trType.equals(GEGEN))
                        	receipt.setValue("Booked", new Value(false));
                        
                        receipt.save(true);
                    }
                } catch (DatastoreException ex) {
                    // When saving fails, the appended row stays in the file and Booked keeps its
                    // old value.
                    application.handleException(ex);
                } catch (ApplicationException ex) {
                    application.handleException(ex);
                }


            } catch (java.io.IOException ex) {
                // PrintWriter methods do not throw IOException, so this handler only sees failures
                // from opening the FileWriter.
                application.handleException(ex);
            }

        } //wenn filename nicht 0 ist
    } //writeTransaction

    /**
     * Same formatting as in ForeignInvoiceUtil: "TTMM" gives day plus month, "MMYY" gives month
     * plus two-digit year, and any other kind gives day plus month. Day 5 of month 3 gives "0503";
     * month 3 with year digits 24 gives "0324".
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
    } // formatDate

    /**
     * Follows two links, from the receipt's Project to that project's Customer, and returns the
     * customer document. Returns null when either link is empty or either load fails.
     */
    protected static Document getCustomer(Document receipt) {
        Application application = receipt.getApplication();
        Document projectDoc = null;
        Document customerDoc = null;
        if (receipt.getValue("Project") != null &&
                !receipt.getValue("Project").isNull()) {
            Value projectValue = receipt.getValue("Project");

            try {
                DocumentLink link = projectValue.documentLinkValue();
                link.setAccessControl(false);
                projectDoc = application.getDocument(link);

            } catch (DatastoreException ex) {
                application.handleException(ex);
            } catch (AccessException ex) {
                application.handleException(ex);
            }

            // The null check covers a project whose load failed and was only passed to the
            // exception handler.
            if (projectDoc != null && projectDoc.getValue("Customer") != null &&
                    !projectDoc.getValue("Customer").isNull()) {
                Value customerValue = projectDoc.getValue("Customer");

                try {
                    DocumentLink link = customerValue.documentLinkValue();
                    link.setAccessControl(false);
                    customerDoc = application.getDocument(link);

                } catch (DatastoreException ex) {
                    application.handleException(ex);
                } catch (AccessException ex) {
                    application.handleException(ex);
                }
            }
        }
        return customerDoc;
    } //getCustomer


} //ReceiptUtil
