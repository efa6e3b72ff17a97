/*
 * Keeps a detached, in-memory copy of an invoice recipient's values, one SnapshotValue slot per
 * field, with no backing store. An empty or cleared slot counts as null, and its getter returns
 * the interface default, or 0.0 for Percentage. The copy constructor pulls each field through the
 * original's getters and skips any reference the original cannot resolve. The identifier is built
 * from project and customer, as for the stored entity. The lifecycle and access methods return
 * fixed values or do nothing.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.UpdateHints;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.entity.Entity;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.EntityType;
import com.cyteto.v20.entity.base.AbstractSnapshotEntity;
import com.cyteto.v20.entity.base.SnapshotValue;
import com.cyteto.v20.entity.util.EntityUtils;
import com.cyteto.v20.gui.View;

import de.norvovex.pmkernel2.entities.Customer;
import de.norvovex.pmkernel2.entities.InvoiceRecipient;

public class InvoiceRecipientSnapshot extends AbstractSnapshotEntity
    implements InvoiceRecipient {

    /**
     * A slot is null until its setter runs and again after its setNull_ call; the null tests and
     * has() depend on that distinction.
     */
    private SnapshotValue project;
    private SnapshotValue customer;
    private SnapshotValue contact;
    private SnapshotValue percentage;
    private SnapshotValue note;

    public InvoiceRecipientSnapshot() { }

    public InvoiceRecipientSnapshot( InvoiceRecipient original ) {
        // Each reference lookup has its own try, so a DataNotFoundException on one leaves only
        // that slot unset and the copy continues. For example, an unresolved customer gives
        // getNull_Customer true and has("customer") false, while project and contact are still
        // copied.
        try {
            setProject( original.getProject() );
        } catch ( DataNotFoundException ex ) { }
        try {
            setCustomer( original.getCustomer() );
        } catch ( DataNotFoundException ex ) { }
        try {
            setContact( original.getContact() );
        } catch ( DataNotFoundException ex ) { }
        // Percentage and Note cannot throw, so they are always copied and their slots are filled
        // afterwards.
        setPercentage( original.getPercentage() );
        setNote( original.getNote() );
    }

    public Entity getProject() throws DataNotFoundException {
        if ( getNull_Project() )
            return InvoiceRecipient.DEFAULT_Project;
        // The null check comes first so that a missing slot is never dereferenced; the slot's
        // entityValue may still throw DataNotFoundException.
        return project.entityValue();
    }

    public void setProject( Entity value ) {
        project = new SnapshotValue( value );
    }

    public boolean getNull_Project() {
        return project == null || project.isNull();
    }

    public void setNull_Project() {
        project = null;
    }

    public Customer getCustomer() throws DataNotFoundException {
        if ( getNull_Customer() )
            return InvoiceRecipient.DEFAULT_Customer;
        // Casts the stored entity back to Customer. setCustomer only accepts a Customer, so slots
        // filled through the setter hold that type.
        return (Customer) customer.entityValue();
    }

    public void setCustomer( Customer value ) {
        customer = new SnapshotValue( value );
    }

    public boolean getNull_Customer() {
        return customer == null || customer.isNull();
    }

    public void setNull_Customer() {
        customer = null;
    }

    public Entity getContact() throws DataNotFoundException {
        if ( getNull_Contact() )
            return InvoiceRecipient.DEFAULT_Contact;
        return contact.entityValue();
    }

    public void setContact( Entity value ) {
        contact = new SnapshotValue( value );
    }

    public boolean getNull_Contact() {
        return contact == null || contact.isNull();
    }

    public void setNull_Contact() {
        contact = null;
    }

    /**
     * A null percentage reads as 0.0, so getNull_Percentage is needed to tell it from a stored
     * zero.
     */
    public double getPercentage() {
        if ( getNull_Percentage() )
            return 0.0;
        return percentage.doubleValue();
    }

    public void setPercentage( double value ) {
        percentage = new SnapshotValue( value );
    }

    public boolean getNull_Percentage() {
        return percentage == null || percentage.isNull();
    }

    /**
     * Removes the slot entirely, so has("percentage") also becomes false.
     */
    public void setNull_Percentage() {
        percentage = null;
    }

    public String getNote() {
        if ( getNull_Note() )
            return InvoiceRecipient.DEFAULT_Note;
        return note.stringValue();
    }

    public void setNote( String value ) {
        note = new SnapshotValue( value );
    }

    public boolean getNull_Note() {
        return note == null || note.isNull();
    }

    public void setNull_Note() {
        note = null;
    }

    @Override
    public String getId() {
        try {
            // Goes through the getters, so unset fields enter the key as interface defaults; a
            // DataNotFoundException or any other exception makes the identifier null.
            return EntityUtils.getId( 
                getProject(), 
                getCustomer() );
        } catch ( Exception ex ) { 
            return null;
        }
    }

    public void setId( String value ) {
    }

    /**
     * True means the slot is filled (set and not cleared). Field names are lower-camel; unknown
     * names give false.
     */
    public boolean has( String field ) {
        // Names are compared with String.equals, so matching is case-sensitive and a null argument
        // throws NullPointerException. A slot holding a value whose isNull is true still counts as
        // present here.
        if ( field.equals( "project" ) )
            return project != null;
        if ( field.equals( "customer" ) )
            return customer != null;
        if ( field.equals( "contact" ) )
            return contact != null;
        if ( field.equals( "percentage" ) )
            return percentage != null;
        if ( field.equals( "note" ) )
            return note != null;
        return false;
    }

    public EntityType getEntityType() {
        return null;
    }

    public EntityRealm getRealm() {
        return null;
    }

    public DocumentValidity checkValid() {
        return null;
    }

    public void save() throws ApplicationException, DatastoreException {        
    }

    public void save(
        UpdateHints hints
    ) throws ApplicationException, DatastoreException {
    }

    public void remove() throws ApplicationException, DatastoreException {
    }

    public boolean getRemoveAllowed() {
        return false;
    }

    public boolean getUpdateAllowed() {
        return true;
    }

    public String getCaption( boolean full ) {
        return null;
    }

    public void reload() throws DatastoreException {
    }

    public boolean equals( Entity entity ) {
        return false;
    }

    public boolean isPersistent() {
        return false;
    }

    public boolean getReadAllowed() {
        return true;
    }

    public View createView( Application application ) {
        return null;
    }

    public IndividualAccessRights getIndividualAccessRights() {
        return null;
    }

    public void setIndividualAccessRights(
        IndividualAccessRights individualAccessRights ) {
    }

    public boolean rightsHaveChanged(){
        return false;
    }

} // InvoiceRecipientSnapshot
