/*
 * Collects the stored field names of an invoice recipient, the same strings InvoiceRecipientImpl
 * passes literally to its data store.
 */
package de.norvovex.pmkernel2.entities.impl;

public interface InvoiceRecipientFields {

    public static final String FIELD_PROJECT = "Project";
    public static final String FIELD_CUSTOMER = "Customer";
    public static final String FIELD_CONTACT = "Contact";
    public static final String FIELD_PERCENTAGE = "Percentage";
    public static final String FIELD_NOTE = "Note";

}
