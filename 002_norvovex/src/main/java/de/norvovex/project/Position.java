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
 * Positions of an invoice built from its sources (jobs, travels, contracts ...).
 */
public class Position {

    /**
     * Converts an amount of the source, given in the default (local) currency, into the billing
     * currency of the invoice (its Currency) at the given date. Without an invoice currency, with
     * the same currency or without an exchange rate (logged) the amount stays as it is.
     */
    public static double convertToBillingCurrency( Application application, Document source,
            Document invoice, double amount, DateTime date ) {
        if ( invoice == null || !invoice.hasValue( "Currency" ) || invoice.getValue( "Currency" ).isNull() ) {
            return amount;
        }
        Projectile projectile = (Projectile) application.getComponentOfType( Projectile.class );
        DocumentLink currencyLink = invoice.documentLinkValue( "Currency" );
        currencyLink.setAccessControl( false );
        Currency billingCurrency = projectile.getCurrencyByLink( currencyLink );
        if ( billingCurrency == null ) {
            return amount;
        }
        String from = projectile.getDefaultCurrency().getPrintConstant();
        String to = billingCurrency.getPrintConstant();
        if ( from.equals( to ) ) {
            return amount;
        }
        MoneyExchange moneyExchange = projectile.getMoneyExchange();
        try {
            return moneyExchange.convert( amount, from, to, date == null ? new DateTime() : date );
        } catch ( NoExchangeRateException ex ) {
            application.log( ex );
            return amount;
        }
    }

    /**
     * Links the source of an invoice line (a travel, milestone, contract position ...) to the
     * invoice and the line: its fields Invoice and InvoiceLine, where it has them, and stores it.
     */
    public static void setInvoiceInSource( Document source, Document invoice, boolean unused,
            Document invoiceLine ) throws DatastoreException {
        if ( source.has( "Invoice" ) ) {
            source.setValue( "Invoice", new Value( invoice.createDocumentLink() ) );
        }
        if ( source.has( "InvoiceLine" ) && invoiceLine != null ) {
            source.setValue( "InvoiceLine", new Value( invoiceLine.createDocumentLink() ) );
        }
        source.save();
    }
}
