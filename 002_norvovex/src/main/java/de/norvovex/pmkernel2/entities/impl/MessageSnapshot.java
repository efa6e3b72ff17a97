/*
 * Holds a copy of a message's field values, one SnapshotValue wrapper per field, filled either by
 * the setters or by the copy constructor from any other Message. Each field can be unassigned (a
 * null reference, also the state after setNull_), or it can hold a wrapper whose own isNull may
 * report true. Each getter returns the interface's DEFAULT_ constant whenever getNull_ reports
 * true and otherwise unwraps the stored value. has tells assigned fields from unassigned ones,
 * while the entity-lifecycle methods keep no state and return fixed values or null.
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
import com.cyteto.v20.gui.View;

import de.norvovex.pmkernel2.entities.Contact;
import de.norvovex.pmkernel2.entities.Employee;
import de.norvovex.pmkernel2.entities.Message;

import java.util.Date;

public class MessageSnapshot extends AbstractSnapshotEntity implements Message {
    
    
    /**
     * Each wrapper field below is null until its setter runs, and setNull_ sets it back to null;
     * getNull_ and has both read that null reference as unset.
     */
    private SnapshotValue id;
    
    private SnapshotValue issue;
    
    private SnapshotValue inOut;
    
    private SnapshotValue callMedia;
    
    private SnapshotValue date;
    
    private SnapshotValue text;
    
    private SnapshotValue contact;
    
    private SnapshotValue senderRecipient;
    
    
    /**
     * Leaves every field null, so each getter returns its DEFAULT_ value and has returns false for
     * every name until setters are called.
     */
    public MessageSnapshot() {
    }
    
    
    /**
     * Copies field by field through the original's getters. Only the three entity references
     * declare DataNotFoundException; when one throws, the exception is swallowed and that field
     * alone stays null, so the rest of the copy still completes. Example: if original.getContact()
     * throws, contact stays null, getContact() then returns DEFAULT_Contact and has("contact") is
     * false. The plain fields such as text are assigned by every copy, even when the original
     * returned null for them.
     */
    public MessageSnapshot( Message original ) {
        setId( original.getId() );
        try { setIssue( original.getIssue() ); } catch (DataNotFoundException ex) {}
        setInOut( original.getInOut() );
        setCallMedia( original.getCallMedia() );
        setDate( original.getDate() );
        setText( original.getText() );
        try { setContact( original.getContact() ); } catch (DataNotFoundException ex) {}
        try { setSenderRecipient( original.getSenderRecipient() ); } catch (DataNotFoundException ex) {}
    }
    
    
    @Override
    public String getId() {
        
        // getNull_Id is true both for an unassigned field and for a wrapper whose isNull is true,
        // so stringValue is only called on a wrapper that holds a value.
        if ( getNull_Id() ) 
            return DEFAULT_Id;
        
        return id.stringValue();
    }

    @Override
    public void setId( String value ) {
        
        // Wraps the value even when it is null, which keeps has("id") true, unlike setNull_Id,
        // which drops the wrapper.
        id = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Id() {

        return ( id == null || id.isNull() );
    }
    
    @Override
    public void setNull_Id() {
        
        id = null;
    }
    
    
    @Override
    public Entity getIssue() throws DataNotFoundException {
        
        // The default check runs before entityValue, so a DataNotFoundException can only arise
        // from resolving a stored wrapper.
        if ( getNull_Issue() ) 
            return DEFAULT_Issue;
        
        return issue.entityValue();
    }

    @Override
    public void setIssue( Entity value ) {
        
        issue = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Issue() {

        return ( issue == null || issue.isNull() );
    }
    
    @Override
    public void setNull_Issue() {
        
        issue = null;
    }
    
    
    @Override
    public String getInOut() {
        
        if ( getNull_InOut() ) 
            return DEFAULT_InOut;
        
        return inOut.stringValue();
    }

    @Override
    public void setInOut( String value ) {
        
        inOut = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_InOut() {

        return ( inOut == null || inOut.isNull() );
    }
    
    @Override
    public void setNull_InOut() {
        
        inOut = null;
    }
    
    
    @Override
    public String getCallMedia() {
        
        if ( getNull_CallMedia() ) 
            return DEFAULT_CallMedia;
        
        return callMedia.stringValue();
    }

    @Override
    public void setCallMedia( String value ) {
        
        callMedia = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_CallMedia() {

        return ( callMedia == null || callMedia.isNull() );
    }
    
    @Override
    public void setNull_CallMedia() {
        
        callMedia = null;
    }
    
    
    @Override
    public Date getDate() {
        
        if ( getNull_Date() ) 
            return DEFAULT_Date;
        
        // Reads through dateTimeValue, whereas MilestoneSnapshot reads its dates through
        // dateValue.
        return date.dateTimeValue();
    }

    @Override
    public void setDate( Date value ) {
        
        date = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Date() {

        return ( date == null || date.isNull() );
    }
    
    @Override
    public void setNull_Date() {
        
        date = null;
    }
    
    
    @Override
    public String getText() {
        
        if ( getNull_Text() ) 
            return DEFAULT_Text;
        
        return text.stringValue();
    }

    @Override
    public void setText( String value ) {
        
        text = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Text() {

        return ( text == null || text.isNull() );
    }
    
    @Override
    public void setNull_Text() {
        
        text = null;
    }
    
    
    @Override
    public Contact getContact() throws DataNotFoundException {
        
        if ( getNull_Contact() ) 
            return DEFAULT_Contact;
        
        // The cast holds for values stored through setContact, whose parameter type is Contact.
        return (Contact) contact.entityValue();
    }

    @Override
    public void setContact( Contact value ) {
        
        contact = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Contact() {

        return ( contact == null || contact.isNull() );
    }
    
    @Override
    public void setNull_Contact() {
        
        contact = null;
    }
    
    
    @Override
    public Employee getSenderRecipient() throws DataNotFoundException {
        
        if ( getNull_SenderRecipient() ) 
            return DEFAULT_SenderRecipient;
        
        // The cast holds for values stored through setSenderRecipient, whose parameter type is
        // Employee.
        return (Employee) senderRecipient.entityValue();
    }

    @Override
    public void setSenderRecipient( Employee value ) {
        
        senderRecipient = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_SenderRecipient() {

        return ( senderRecipient == null || senderRecipient.isNull() );
    }
    
    @Override
    public void setNull_SenderRecipient() {
        
        senderRecipient = null;
    }
    
    
    // PSpecifics
    @Override
    public boolean has( String field ) {

        // Returns true when the field was assigned, even to a null value; a field never assigned or
        // cleared with setNull_ returns false. Unknown names also return false.
        if ( field.equals( "id" ) )
            return ( id != null );

        if ( field.equals( "issue" ) )
            return ( issue != null );

        if ( field.equals( "inOut" ) )
            return ( inOut != null );

        if ( field.equals( "callMedia" ) )
            return ( callMedia != null );

        if ( field.equals( "date" ) )
            return ( date != null );

        if ( field.equals( "text" ) )
            return ( text != null );

        if ( field.equals( "contact" ) )
            return ( contact != null );

        if ( field.equals( "senderRecipient" ) )
            return ( senderRecipient != null );

        return false;
    }



    /**
     * A snapshot is tied to no entity type, realm or validity result; these getters return null,
     * so callers receive null rather than an object.
     */
    @Override
    public EntityType getEntityType() {

        return null;
    }

    @Override
    public EntityRealm getRealm() {

        return null;
    }

    @Override
    public DocumentValidity checkValid() {

        return null;
    }

    /**
     * Saving, saving with hints, removing and reloading change nothing; the snapshot's values
     * change only through its setters.
     */
    @Override
    public void save() throws ApplicationException, DatastoreException {

    }

    @Override
    public void save( UpdateHints updateHints ) throws ApplicationException, DatastoreException {

    }

    @Override
    public void remove() throws ApplicationException, DatastoreException {

    }

    /**
     * Permissions are fixed: removal is refused, while update and read are allowed for every
     * snapshot.
     */
    @Override
    public boolean getRemoveAllowed() {

        return false;
    }

    @Override
    public boolean getUpdateAllowed() {

        return true;
    }

    /**
     * Returns null whatever includeType is.
     */
    @Override
    public String getCaption( boolean includeType ) {

        return null;
    }

    @Override
    public void reload() throws DatastoreException {

    }

    /**
     * Overloads equals with an Entity parameter rather than overriding Object.equals, and returns
     * false for every argument, including this same snapshot.
     */
    public boolean equals( Entity entity ) {

        return false;
    }

    /**
     * Reports false for every instance.
     */
    public boolean isPersistent() {

        return false;
    }

    @Override
    public boolean getReadAllowed() {

        return true;
    }

    /**
     * No view is built for any application; the result is null.
     */
    @Override
    public View createView( Application application ) {

        return null;
    }
    

    /**
     * Access rights are neither held nor tracked: this getter returns null, the setter discards
     * its argument and rightsHaveChanged returns false.
     */
    @Override
    public IndividualAccessRights getIndividualAccessRights() {

        return null;
    }

    @Override
    public void setIndividualAccessRights( IndividualAccessRights individualAccessRights ) {

    }

    @Override
    public boolean rightsHaveChanged() {

        return false;
    }
    
 
}
