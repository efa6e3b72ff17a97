/*
 * Holds the data of one exported booking as a mutable bean: the exported document is fixed at
 * construction, and every other field starts as null or 0 until its setter fills it. DatevUtils
 * reads the account, combined counter account, amount, cost center, receipt date, employee and
 * export document back when it writes the CSV lines and the KNE data records, and fields left
 * unset come out there as empty text.
 */
package de.norvovex.modules.datev;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.util.DateTime;

/**
 * One booking of a document as it was written to the DATEV export: the exported document, the
 * accounts, the amount and the booking data, for the export report and the export paths.
 */
public class DatevExportRecord
{
    /**
     * When null, createBScsv uses its own document argument instead and addTransaction writes an
     * empty document type.
     */
    private final Document exportDocument;
    private String transactionNumber;
    /**
     * addTransaction left-pads this with zeros to KONTEN_LAENGE, e.g. "7" with a length of 4 gives
     * "0007".
     */
    private String account;
    private String counterAccount;
    /**
     * The CSV and KNE writers take this field, not counterAccount, as the counter account, padded
     * like account.
     */
    private String combinedCounterAccount;
    /**
     * Signed amount in currency units: a negative value is written as credit (H) and its absolute
     * value, anything else as debit (S); addTransaction rounds to cents, e.g. -12.5 gives
     * "-1250;H".
     */
    private double amount;
    private String costCenter;
    private String costCenter2;
    private String debits;
    private String additionalKeys;
    private String addInfoCont;
    private String addInfoArt;
    private String projectNumber;
    private String countryCode;
    /**
     * Written as TTMM in the booking batch and KNE record and as TT.MM.JJJJ in the CSV line; null
     * gives an empty field.
     */
    private DateTime receiptDate;
    /**
     * Only its cleaned display name reaches the CSV line; null leaves that column empty.
     */
    private Document employee;
    private String dueDate;
    private String bookingText;


    public DatevExportRecord( Document exportDocument )
    {
        this.exportDocument = exportDocument;
    }

    public Document getExportDocument( )
    {
        return exportDocument;
    }

    public void setTransactionNumber( String transactionNumber )
    {
        this.transactionNumber = transactionNumber;
    }

    public String getAccount( )
    {
        return account;
    }

    public void setAccount( String account )
    {
        this.account = account;
    }

    public void setCounterAccount( String counterAccount )
    {
        this.counterAccount = counterAccount;
    }

    public String getCombinedCounterAccount( )
    {
        return combinedCounterAccount;
    }

    public void setCombinedCounterAccount( String combinedCounterAccount )
    {
        this.combinedCounterAccount = combinedCounterAccount;
    }

    public double getAmount( )
    {
        return amount;
    }

    public void setAmount( double amount )
    {
        this.amount = amount;
    }

    public String getCostCenter( )
    {
        return costCenter;
    }

    public void setCostCenter( String costCenter )
    {
        this.costCenter = costCenter;
    }

    public void setCostCenter2( String costCenter2 )
    {
        this.costCenter2 = costCenter2;
    }

    public void setDebits( String debits )
    {
        this.debits = debits;
    }

    public void setAdditionalKeys( String additionalKeys )
    {
        this.additionalKeys = additionalKeys;
    }

    public void setAddInfoCont( String addInfoCont )
    {
        this.addInfoCont = addInfoCont;
    }

    public void setAddInfoArt( String addInfoArt )
    {
        this.addInfoArt = addInfoArt;
    }

    public void setProjectNumber( String projectNumber )
    {
        this.projectNumber = projectNumber;
    }

    public void setCountryCode( String countryCode )
    {
        this.countryCode = countryCode;
    }

    public DateTime getReceiptDate( )
    {
        return receiptDate;
    }

    public void setReceiptDate( DateTime receiptDate )
    {
        this.receiptDate = receiptDate;
    }

    public Document getEmployee( )
    {
        return employee;
    }

    public void setEmployee( Document employee )
    {
        this.employee = employee;
    }

    public void setDueDate( String dueDate )
    {
        this.dueDate = dueDate;
    }

    public void setBookingText( String bookingText )
    {
        this.bookingText = bookingText;
    }

}
