/*
 * Keeps a document's net and gross amounts, their currency counterparts and its VAT rate
 * consistent after one of them is edited. calculateNetGros compares current values with those of a
 * reloaded copy of the stored document, using doubleChanged with a 0.005 tolerance, to decide what
 * changed. It calls calculateCurrencyAmount for the net side and the gross side; that method
 * converts between amount and currency amount through the exchange service or an invoice's fixed
 * rate. calculateNetGros then derives gross from net, or net from gross, using the VAT percentage.
 * Net, gross and date field names are passed in, while the currency, currency amount and VAT
 * fields have fixed names.
 */
package de.norvovex.pmkernel.util;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.MoneyExchange;
import com.cyteto.v20.application.NoExchangeRateException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.util.DateTime;

import de.norvovex.money.Currency;
import de.norvovex.projectile.Projectile;

/**
 * Util class for currency calculations (amount, amount total, tax)
 *
 */
public class CurrencyUtils {


    /**
     * Recalculates net and gross amounts and their currency amounts if an amount, a currency amount,
     * the VAT or the currency has changed.
     *
     * @param application Application
     * @param document Typically InvoiceLine, AgreementLine or EmployeeCost
     * @param netField String
     * @param grosField String
     * @param dateField String
     */
    public static void calculateNetGros( Application application, Document document, String netField, String grosField, String dateField ) {

        // Without a readable VAT document the rate stays 0, so any derived net equals gross.
        double vat = 0.0;
        boolean calculateVAT = true;

        try {

            Document vatDocument = application.getDocument(document.documentLinkValue("ValueAddedTax"));

            if ( vatDocument != null ) {

                // TaxAmount is used as a percentage, so 19 means 19%. With SplitVAT set, net and
                // gross are never derived from each other; only currency amounts are converted.
                vat = vatDocument.doubleValue("TaxAmount");

                if ( vatDocument.hasValue("SplitVAT") && vatDocument.booleanValue("SplitVAT")) {
                    calculateVAT = false;
                }

            }

        }
        catch (Exception ex) {
            application.log(ex);
        }

        // Currency amounts default to the plain amounts when the document lacks the currency
        // amount fields.
        double net = document.doubleValue(netField);
        double currencyNet = net;
        double gross = document.doubleValue(grosField);
        double currencyGross = gross;
        boolean calcGro = false;

        // CalculateFromNet on AmountExternal decides which amount stays fixed when only the VAT
        // changes: true keeps net and recalculates gross, otherwise gross is kept and net
        // recalculated.
        if ( document.hasValue("AmountExternal") ) {
            Value calcFN = document.getProperty("AmountExternal", "CalculateFromNet");
            if ( calcFN != null ) {
                calcGro = calcFN.booleanValue();
            }
        }

        if ( document.hasValue("CurrencyAmount") ) {
            currencyNet = document.doubleValue("CurrencyAmount");
        }

        if ( document.hasValue("CurrencyAmountTotal") ) {
            currencyGross = document.doubleValue("CurrencyAmountTotal");
        }

        // Original and current values start out equal and only diverge when a stored version is
        // read below. Both currencies default to an empty link value when the document has no
        // Currency field.
        Value vatNow = document.getValue("ValueAddedTax");
        Value vatOriginal = document.getValue("ValueAddedTax");

        Value currencyNow = new Value( Value.TYPE_DOCUMENT_LINK );

        if ( document.hasValue("Currency")) {
            currencyNow = document.getValue("Currency");
        }

        Value currencyOriginal = new Value( Value.TYPE_DOCUMENT_LINK );

        if ( document.hasValue("Currency")) {
            currencyOriginal = document.getValue("Currency");
        }

        double netOld = net;
        double currencyNetOld = currencyNet;
        double grosOld = gross;
        double currencyGrossOld = currencyGross;

        try {

            // When getState() is not 0, a copy of the document is reloaded and its values become
            // the old side of each comparison; a Currency figure on the copy is recalculated
            // before it is read.
            if( document.getState() != 0 ) {

                Document olddocument = new Document( document );

                olddocument.cloneFrom(document, true, false, false);
                olddocument.reload();

                netOld = olddocument.doubleValue(netField);
                grosOld = olddocument.doubleValue(grosField);

                vatOriginal = olddocument.getValue("ValueAddedTax");

                if ( olddocument.hasValue("CurrencyAmount") ) {
                    currencyNetOld = olddocument.doubleValue("CurrencyAmount");
                }

                if ( olddocument.hasValue("CurrencyAmountTotal") ) {
                    currencyGrossOld = olddocument.doubleValue("CurrencyAmountTotal");
                }

                if( olddocument.hasValue("Currency")) {
                    if ( olddocument.getProperty("Currency", "Figure") != null ) {
                        olddocument.recalculateFigure("Currency", new FigureAgeDefinition(0.0), false, true, true);
                    }
                    currencyOriginal = olddocument.getValue("Currency");
                }

            } else {

                // Otherwise all old amounts are 0, so any amount differing from 0 by more than
                // 0.005 counts as changed.
                netOld = 0.0;
                grosOld = 0.0;
                currencyNetOld = 0.0;
                currencyGrossOld = 0.0;

            }

        }
        catch (com.cyteto.v20.datastore.DatastoreException ex) {
            application.log(ex);
        }

        boolean netChanged = CurrencyUtils.doubleChanged(net, netOld);
        boolean currencyNetChanged = CurrencyUtils.doubleChanged(currencyNet, currencyNetOld);
        boolean grossChanged = CurrencyUtils.doubleChanged(gross, grosOld);
        boolean currencyGrossChanged = CurrencyUtils.doubleChanged(currencyGross, currencyGrossOld);
        // VAT and currency changes are detected by comparing the link values with compareTo, with
        // no tolerance.
        boolean vatChanged = !vatOriginal.compareTo((byte) 0, vatNow);
        boolean currencyChanged = !currencyOriginal.compareTo((byte) 0, currencyNow);

        // A changed net makes the gross side count as changed too, so the gross currency amount is
        // recomputed from the gross field in the call below.
        if( netChanged && !grossChanged ) {
            // For intermediate calculations
            grossChanged = true;
        }

        if( !netChanged && !currencyNetChanged && !grossChanged && !currencyGrossChanged && !vatChanged && !currencyChanged ) {
            // nothing changed
            return;
        }

        // The net side is handled first, then the gross side. Each call either fills the currency
        // amount from the amount, or, when only the currency amount or the currency changed, fills
        // the amount from the currency amount and returns true.
        boolean changeToNet = CurrencyUtils.calculateCurrencyAmount( document, netChanged, currencyNetChanged, currencyChanged, /*changeGross*/ false, netField, grosField, dateField );
        boolean changeToGross = CurrencyUtils.calculateCurrencyAmount( document, grossChanged, currencyGrossChanged, currencyChanged, /*changeGross*/ true, netField, grosField, dateField );

        // If the net amount was rewritten from its currency amount, it now counts as a changed
        // net, and the new value drives the VAT step.
        if( !netChanged && changeToNet ) {
            netChanged = true;
            net = document.doubleValue( netField );
        }

        if( changeToGross ) {
            gross = document.doubleValue( grosField );
            grossChanged = true;
        }

        // Example with VAT 19: a net of 100 gives a gross of 119, and a gross of 119 gives a net
        // of 100. Results are rounded to six decimals, and the matching currency amount is then
        // recomputed from the field just written.
        if( calculateVAT ) {

            if( !calcGro ) {

                // A net of 0 never overwrites gross; a gross or VAT change then recalculates net
                // instead.
                if( (netChanged && net != 0.0) ) {

                    document.setValue( grosField, Value.round(net * (100.0 + vat) / 100.0, 6) );
                    CurrencyUtils.calculateCurrencyAmount( document, true, false, currencyChanged, /*changeGross*/ true, netField, grosField, dateField );

                } else if( grossChanged || vatChanged ) {

                    document.setValue( netField, Value.round(gross * 100.0 / (100.0 + vat), 6) );
                    CurrencyUtils.calculateCurrencyAmount( document, true, false, currencyChanged, /*changeGross*/ false, netField, grosField, dateField );

                } else if( currencyChanged ) {

                    // With only the currency changed, the gross amount is refilled from the
                    // existing gross currency amount.
                    CurrencyUtils.calculateCurrencyAmount( document, false, true, currencyChanged, /*changeGross*/ true, netField, grosField, dateField );

                }

            } else {

                // In this mode a VAT change keeps net and recomputes gross.
                if( (netChanged && net != 0.0) || vatChanged ) {

                    document.setValue( grosField, Value.round(net * (100.0 + vat) / 100.0, 6) );
                    CurrencyUtils.calculateCurrencyAmount( document, true, false, currencyChanged, /*changeGross*/ true, netField, grosField, dateField );

                } else if( grossChanged ) {

                    document.setValue( netField, Value.round(gross * 100.0 / (100.0 + vat), 6) );
                    CurrencyUtils.calculateCurrencyAmount( document, true, false, currencyChanged, /*changeGross*/ false, netField, grosField, dateField );

                }

            }

        }

    }

    /**
     * Converts between the amount and the currency amount of a document, in the direction given by what has changed.
     *
     * @param document Typically EmployeeCost, InvoiceLine or AgreementLine
     * @param amountChanged Boolean
     * @param currencyAmountChanged Boolean
     * @param currencyChanged Boolean
     * @param gross Boolean
     * @return true if the amount field was recalculated from the currency amount
     */
    public static boolean calculateCurrencyAmount(
            Document document,
            boolean amountChanged,
            boolean currencyAmountChanged,
            boolean currencyChanged,
            boolean gross,
            String netField,
            String grosField,
            String dateField
    ) {

        Application application = document.getApplication();
        Projectile projectile = application.getComponentOfType( Projectile.class );
        // gross selects the gross pair (grosField and CurrencyAmountTotal); otherwise the net pair
        // (netField and CurrencyAmount) is used.
        String amountField = netField;
        if ( gross ) {
            amountField = grosField;
        }

        String currencyAmountField = "CurrencyAmount";
        if ( gross ) {
            currencyAmountField = "CurrencyAmountTotal";
        }

        // Without the currency amount field or a currency, nothing is converted and false is
        // returned.
        if ( !document.hasValue(currencyAmountField) || document.getValue("Currency").isNull() ) {
            return false;
        }

        double currencyAmount = document.doubleValue(currencyAmountField);

        // The conversion date falls back to a freshly constructed DateTime when the date field is
        // empty or cannot be resolved.
        DateTime receiptDate = new DateTime();

        if ( document.hasValue(dateField)) {

            if( !document.getValue(dateField).isNull() ) {
                receiptDate = document.dateValue(dateField);
            }

        } else if ( dateField.indexOf(".") > -1 ) {

            // The date field is a path to a value of a linked document
            try {
                // A dotted field name that the document does not have is followed through its
                // links; a failed lookup is logged and the fallback date is kept.
                Value date = document.getLinkedValue( null, dateField, false );
                if ( date != null && !date.isNull() ) {
                    receiptDate = date.dateValue();
                }
            }
            catch (Exception ex) {
                application.log(ex);
            }

        }

        // An unknown currency link ends the conversion with false.
        Currency currency = projectile.getCurrencyByLink( document.documentLinkValue("Currency") );

        if( currency == null ) {
            return false;
        }

        // The rate of the linked invoice takes precedence for ForeignInvoiceLine. Otherwise the exchange rate between
        // the document currency and the project currency (with MultiCurrency2) or the default currency is used.

        String fromCurrency = currency.getPrintConstant();
        // The target is the default currency, unless MultiCurrency2 is enabled and the project has
        // a readable ProjectCurrency, which is read with access control off.
        String toCurrency = projectile.getDefaultCurrency().getPrintConstant();

        boolean multiCurrency2 = application.hasModule( "MultiCurrency2" );

        if ( multiCurrency2 ) {

            try {

                Value projectCurrencyValue = document.getLinkedValue( null, "Project.ProjectCurrency", false, false );

                if ( projectCurrencyValue != null && !projectCurrencyValue.isNull() ) {

                    DocumentLink pcl = projectCurrencyValue.documentLinkValue();

                    pcl.setAccessControl(false);
                    Document projectCurrencyDoc = application.getDocument( pcl );

                    if ( projectCurrencyDoc != null ) {
                        toCurrency = new Currency( projectCurrencyDoc ).getPrintConstant();
                    }

                }

            }
            catch (Exception ex) {
                application.log(ex);
            }

        }

        Double rate = null;

        // A ForeignInvoiceLine takes the Rate of its invoice; if the lookup fails or the rate is
        // empty, rate stays null and the exchange service is used.
        if ( document.getType().equals("ForeignInvoiceLine")) {

            try {
                Value temp = document.getLinkedValue( null, "Invoice.Rate", false );
                if ( !J.isNull(temp) ) {
                    rate = new Double( temp.doubleValue() );
                }
            }
            catch (Exception ex) {
                application.log(ex);
            }
        }

        MoneyExchange moneyExchange = projectile.getMoneyExchange();

        // Reverse direction: the amount is derived from the currency amount. A fixed rate is
        // inverted, so rate 2.0 turns a currency amount of 50 into an amount of 25; a rate of 0
        // falls back to the exchange service.
        if( !amountChanged && (currencyAmountChanged || currencyChanged) ) {

            double factor = 0.0;

            if( rate != null && rate.doubleValue() != 0.0 ) {
                factor = 1.0 / rate;
            } else {

                try {

                    // Convert from the document currency to the target currency
                    factor = moneyExchange.convert(1.0, fromCurrency, toCurrency, receiptDate);

                }
                catch (NoExchangeRateException ex) {

                    application.log(ex);
                    // Without an exchange rate nothing is written and false is returned.
                    return false;

                }

            }

            double convertedAmount = currencyAmount * factor;

            convertedAmount = Value.round( convertedAmount, 6 );

            document.setValue( amountField, convertedAmount );

            return true;

        } else {

            // Forward direction, taken whenever the amount changed, or when neither the currency
            // amount nor the currency changed. The currency amount is the amount times the rate,
            // so rate 2.0 turns 25 into 50. This branch returns false even when it writes.
            double factor = 0.0;

            if( rate == null ) {

                try {

                    // Convert from the target currency to the document currency
                    factor = moneyExchange.convert(1.0, toCurrency, fromCurrency, receiptDate);

                }
                catch (NoExchangeRateException ex) {

                    application.log(ex);
                    return false;

                }

            } else {

                factor = rate;

            }

            // Both directions round the result to six decimals.
            double amount = document.doubleValue( amountField );
            double convertedAmount = amount * factor;

            convertedAmount = Value.round( convertedAmount, 6 );

            document.setValue( currencyAmountField, convertedAmount );

            return false;

        }

    }

    /**
     * Returns true if the two values differ by more than 0.005.
     *
     * @param d1 double, usually someones calculation
     * @param d2 double, to compare with
     * @return Return true if difference is great enough
     */
    public static boolean doubleChanged( double d1, double d2 ) {

        // The comparison is strict and does not depend on argument order: 10.000 against 10.004
        // counts as unchanged, and 10.00 against 10.01 counts as changed.
        boolean changed = false;
        double diff = Math.abs(d1 - d2);
        if ( diff > 0.005 ) {
            changed = true;
        }
        return changed;

    }

}
