/*
 * Represents an invoice recipient whose values sit in an inherited named-data store and are read
 * and written by field name. The constructors choose that store: a given one, a wrapped document,
 * a new empty one, or another entity's store. Project and Contact are returned as plain entities,
 * while Customer is cast to Customer, and all three lookups can throw DataNotFoundException. The
 * identifier combines the project and the customer.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.entity.Entity;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.entity.base.DocumentNamedDataSupport;
import com.cyteto.v20.entity.base.NamedDataSupport;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;
import com.cyteto.v20.entity.util.EntityUtils;

import de.norvovex.pmkernel2.entities.Customer;
import de.norvovex.pmkernel2.entities.InvoiceRecipient;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;

public class InvoiceRecipientImpl extends AbstractEntityImpl
    implements InvoiceRecipient {

    public InvoiceRecipientImpl( EntityRealm realm, NamedDataSupport data ) {
        super( realm, PMKernelEntityRealmType.INVOICE_RECIPIENT, data, "" );
    }

    /**
     * The realm must be an AbstractEntityRealm, since it is cast before the document is wrapped.
     */
    public InvoiceRecipientImpl( EntityRealm realm, Document document ) {
        super(
            realm,
            PMKernelEntityRealmType.INVOICE_RECIPIENT,
            new DocumentNamedDataSupport(
                (AbstractEntityRealm) realm, document ),
            ""
        );
    }

    public InvoiceRecipientImpl( EntityRealm realm ) {
        super( realm, PMKernelEntityRealmType.INVOICE_RECIPIENT,
            new SimpleNamedDataSupport(), "" );
    }

    /**
     * Reuses the store object that the other entity's getData returns.
     */
    public InvoiceRecipientImpl(
        EntityRealm realm,
        AbstractEntityImpl entity
    ) {
        super(
            realm,
            PMKernelEntityRealmType.INVOICE_RECIPIENT,
            entity.getData(),
            ""
        );
    }

    public Entity getProject() throws DataNotFoundException {
        return data.entityValue( "Project" );
    }

    /**
     * Stores the entity reference under "Project"; any Entity is accepted here, not only one of a
     * particular type.
     */
    public void setProject( Entity value ) {
        data.setValue( "Project", value );
    }

    public boolean getNull_Project() {
        return data.getNull( "Project" );
    }

    public void setNull_Project() {
        data.setNull( "Project" );
    }

    /**
     * The cast fails with ClassCastException if the stored reference is an entity of another type.
     */
    public Customer getCustomer() throws DataNotFoundException {
        return (Customer) data.entityValue( "Customer" );
    }

    public void setCustomer( Customer value ) {
        data.setValue( "Customer", value );
    }

    public boolean getNull_Customer() {
        return data.getNull( "Customer" );
    }

    public void setNull_Customer() {
        data.setNull( "Customer" );
    }

    public Entity getContact() throws DataNotFoundException {
        return data.entityValue( "Contact" );
    }

    public void setContact( Entity value ) {
        data.setValue( "Contact", value );
    }

    public boolean getNull_Contact() {
        return data.getNull( "Contact" );
    }

    public void setNull_Contact() {
        data.setNull( "Contact" );
    }

    /**
     * No bounds are applied here; the value is whatever the store holds.
     */
    public double getPercentage() {
        return data.doubleValue( "Percentage" );
    }

    public void setPercentage( double value ) {
        data.setValue( "Percentage", value );
    }

    /**
     * The primitive getter cannot return null, so this flag is the only way to see that no
     * percentage is stored.
     */
    public boolean getNull_Percentage() {
        return data.getNull( "Percentage" );
    }

    public void setNull_Percentage() {
        data.setNull( "Percentage" );
    }

    public String getNote() {
        return data.stringValue( "Note" );
    }

    public void setNote( String value ) {
        data.setValue( "Note", value );
    }

    public boolean getNull_Note() {
        return data.getNull( "Note" );
    }

    public void setNull_Note() {
        data.setNull( "Note" );
    }

    @Override
    public String getId() {
        // Both lookups can throw DataNotFoundException. That, or any other exception, makes the
        // identifier null rather than propagating.
        try {
            return EntityUtils.getId( 
                getProject(), 
                getCustomer() );
        } catch ( Exception ex ) { 
            return null;
        }
    }

    public void setId( String value ) {
    }

} // InvoiceRecipientImpl
