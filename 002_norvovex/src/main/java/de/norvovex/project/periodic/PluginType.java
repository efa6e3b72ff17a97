package de.norvovex.project.periodic;

import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.Value;

import java.util.ArrayList;
import java.util.List;

/**
 * The kinds of dated project documents the PeriodicProjectDataLoader loads by period: the document
 * type, the field with the date that places a document in a period, and the conditions a document
 * must meet besides (all link their project in the field Project).
 */
public enum PluginType {

    /** Asset changes by their estimation date. */
    ASSET_CHANGE( "AssetChange", "EstimationDate", false ),
    /** Invoices by their booking date, without preliminary invoices and moves. */
    INVOICING_BILL( "InvoiceHeader", "BookingDateBill", true ),
    /** Invoices by the booking date of their cancellation, without preliminary invoices and moves. */
    INVOICING_CANCEL( "InvoiceHeader", "BookingDateCancel", true ),
    /** Travels by their begin. */
    TRAVEL( "Travel", "TimeBegin", false );

    private final String documentType;
    /**
     * Both invoice constants read InvoiceHeader and are loaded apart, by different date fields.
     * One invoice may therefore be found under both: once by booking, once by cancellation.
     */
    private final String dateField;
    private final boolean withoutPreliminary;

    private PluginType( String documentType, String dateField, boolean withoutPreliminary ) {
        this.documentType = documentType;
        this.dateField = dateField;
        this.withoutPreliminary = withoutPreliminary;
    }

    String getDocumentType() {
        return documentType;
    }

    String getDateField() {
        return dateField;
    }

    /** The conditions besides project and date. */
    List<QueryExpression> getConditions() {
        // A new list on each call, so callers may keep or change it without touching the constant.
        List<QueryExpression> conditions = new ArrayList<QueryExpression>();
        if ( withoutPreliminary ) {
            // Invoices whose BillingPeriod is PreliminaryInvoice or PreliminaryMove are left out.
            // The types without withoutPreliminary get no further condition.
            conditions.add( Query.exp( "BillingPeriod", "!=", new Value( "PreliminaryInvoice" ) ) );
            conditions.add( Query.exp( "BillingPeriod", "!=", new Value( "PreliminaryMove" ) ) );
        }
        return conditions;
    }

}
