/*
 * Holds a detached, in-memory copy of a time entry, with eleven properties, each in its own
 * SnapshotValue field. The copy constructor fills these fields from another TimeEntry by calling
 * each getter and then the matching setter. Each getter first asks its getNull_ method whether the
 * field is unset or wraps a null, and in that case returns the DEFAULT_ value instead of
 * unwrapping. has() tells a field that was set apart from one never set or cleared. The
 * entity-level operations save, remove and reload do nothing, and the metadata getters return null
 * or fixed flags, so nothing is persisted through this class.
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
import de.norvovex.pmkernel2.entities.TimeEntry;

import java.util.Collection;
import java.util.Date;

public class TimeEntrySnapshot extends AbstractSnapshotEntity implements TimeEntry {

    /**
     * Each property field stays a null reference until its setter runs and goes back to null
     * through its setNull_ method; has() reports on that reference, not on the wrapped value.
     */
    private SnapshotValue entryId;

    private SnapshotValue contact;

    private SnapshotValue date;

    private SnapshotValue dateEnd;

    private SnapshotValue users;

    private SnapshotValue name;

    private SnapshotValue category;

    private SnapshotValue text1;

    private SnapshotValue text2;

    private SnapshotValue text3;

    private SnapshotValue documents;

    /**
     * Constructor to create sub classes from
     */
    public TimeEntrySnapshot() {
    }

    /**
     * Copies the original property by property through its getters, so wherever the original
     * returns a DEFAULT_ value for an unset property, the snapshot stores that value as set and
     * has() reports true for it. Only getContact is guarded, because it is the only getter here
     * that declares DataNotFoundException.
     */
    public TimeEntrySnapshot( TimeEntry original ) {
        setEntryId( original.getEntryId() );
        try {
            setContact( original.getContact() );
        } catch ( DataNotFoundException e ) {
            // contact stays unset if it cannot be resolved
        }
        setDate( original.getDate() );
        setDateEnd( original.getDateEnd() );
        setUsers( original.getUsers() );
        setName( original.getName() );
        setCategory( original.getCategory() );
        setText1( original.getText1() );
        setText2( original.getText2() );
        setText3( original.getText3() );
        setDocuments( original.getDocuments() );
    }

    @Override
    public String getEntryId() {

        // An unset field short-circuits to DEFAULT_EntryId, so stringValue is only reached on a
        // non-null field whose wrapped value is not null.
        if ( getNull_EntryId() ) return DEFAULT_EntryId;

        return entryId.stringValue();

    }

    @Override
    public void setEntryId( String value ) {
        // Null is accepted and wrapped, so getNull_EntryId turns true while has("entryId") turns
        // true.
        this.entryId = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_EntryId() {
        // Covers two states: a field never set or cleared with setNull_EntryId, and a field set to
        // a SnapshotValue whose isNull is true; the getter treats both the same way.
        return entryId == null || entryId.isNull();
    }

    @Override
    public void setNull_EntryId() {
        // Clears the field entirely, which also makes has("entryId") return false.
        this.entryId = null;
    }

    @Override
    public Contact getContact()
            throws DataNotFoundException {

        // The contact is held as an entity inside the snapshot value; the cast holds because
        // setContact is the only method that stores a value in this field, and any
        // DataNotFoundException from entityValue reaches the caller.
        if ( getNull_Contact() ) return DEFAULT_Contact;

        return (Contact)contact.entityValue();

    }

    @Override
    public void setContact( Contact value ) {
        this.contact = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Contact() {
        return contact == null || contact.isNull();
    }

    @Override
    public void setNull_Contact() {
        this.contact = null;
    }

    @Override
    public Date getDate() {

        if ( getNull_Date() ) return DEFAULT_Date;

        // dateTimeValue unwraps the stored Date; dateEnd follows the same pattern and is never
        // checked against date here.
        return date.dateTimeValue();

    }

    @Override
    public void setDate( Date value ) {
        this.date = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Date() {
        return date == null || date.isNull();
    }

    @Override
    public void setNull_Date() {
        this.date = null;
    }

    @Override
    public Date getDateEnd() {

        if ( getNull_DateEnd() ) return DEFAULT_DateEnd;

        return dateEnd.dateTimeValue();

    }

    @Override
    public void setDateEnd( Date value ) {
        this.dateEnd = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_DateEnd() {
        return dateEnd == null || dateEnd.isNull();
    }

    @Override
    public void setNull_DateEnd() {
        this.dateEnd = null;
    }

    @Override
    public Collection getUsers() {

        if ( getNull_Users() ) return DEFAULT_Users;

        // An unset field gives DEFAULT_Users instead of a wrapped collection, so only
        // getNull_Users tells an unset list apart from one that happens to equal the default.
        return users.collectionValue();

    }

    @Override
    public void setUsers( Collection value ) {
        this.users = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Users() {
        return users == null || users.isNull();
    }

    @Override
    public void setNull_Users() {
        this.users = null;
    }

    @Override
    public String getName() {

        if ( getNull_Name() ) return DEFAULT_Name;

        return name.stringValue();

    }

    @Override
    public void setName( String value ) {
        this.name = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Name() {
        return name == null || name.isNull();
    }

    @Override
    public void setNull_Name() {
        this.name = null;
    }

    @Override
    public String getCategory() {

        if ( getNull_Category() ) return DEFAULT_Category;

        return category.stringValue();

    }

    @Override
    public void setCategory( String value ) {
        this.category = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Category() {
        return category == null || category.isNull();
    }

    @Override
    public void setNull_Category() {
        this.category = null;
    }

    @Override
    public String getText1() {

        if ( getNull_Text1() ) return DEFAULT_Text1;

        return text1.stringValue();

    }

    @Override
    public void setText1( String value ) {
        this.text1 = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Text1() {
        return text1 == null || text1.isNull();
    }

    @Override
    public void setNull_Text1() {
        this.text1 = null;
    }

    @Override
    public String getText2() {

        if ( getNull_Text2() ) return DEFAULT_Text2;

        return text2.stringValue();

    }

    @Override
    public void setText2( String value ) {
        this.text2 = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Text2() {
        return text2 == null || text2.isNull();
    }

    @Override
    public void setNull_Text2() {
        this.text2 = null;
    }

    @Override
    public String getText3() {

        if ( getNull_Text3() ) return DEFAULT_Text3;

        return text3.stringValue();

    }

    @Override
    public void setText3( String value ) {
        this.text3 = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Text3() {
        return text3 == null || text3.isNull();
    }

    @Override
    public void setNull_Text3() {
        this.text3 = null;
    }

    @Override
    public Collection getDocuments() {

        if ( getNull_Documents() ) return DEFAULT_Documents;

        return documents.collectionValue();

    }

    @Override
    public void setDocuments( Collection value ) {
        this.documents = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Documents() {
        return documents == null || documents.isNull();
    }

    @Override
    public void setNull_Documents() {
        this.documents = null;
    }

    /**
     * The entity id is the entry id: getId and setId read and write the entryId field, so an unset
     * entry id makes getId return DEFAULT_EntryId.
     */
    @Override
    public String getId() {
        return getEntryId();
    }

    /***
     * Setting the id property of the TimeEntry, which is its entry id.
     * 
     * @param value
     */
    public void setId( String value ) {

        setEntryId( value );

    }

    /**
     * Returns true only when the named field was set, even to null; a field never set or cleared
     * with setNull_* returns false. Names must match the camel-case field names exactly, and any
     * unknown name gives false. A null name throws NullPointerException.
     */
    @Override
    public boolean has( String field ) {

        if ( field.equals( "entryId" ) ) return entryId != null;
        if ( field.equals( "contact" ) ) return contact != null;
        if ( field.equals( "date" ) ) return date != null;
        if ( field.equals( "dateEnd" ) ) return dateEnd != null;
        if ( field.equals( "users" ) ) return users != null;
        if ( field.equals( "name" ) ) return name != null;
        if ( field.equals( "category" ) ) return category != null;
        if ( field.equals( "text1" ) ) return text1 != null;
        if ( field.equals( "text2" ) ) return text2 != null;
        if ( field.equals( "text3" ) ) return text3 != null;
        if ( field.equals( "documents" ) ) return documents != null;

        // Matching uses String.equals, so a differently cased name such as "EntryId" reaches this
        // line and returns false.
        return false;
    }

    /**
     * A snapshot carries no type or realm; both getters return null, so code that dispatches on
     * getEntityType must handle null.
     */
    @Override
    public EntityType getEntityType() {
        return null;
    }

    @Override
    public EntityRealm getRealm() {
        return null;
    }

    /**
     * No validation runs; callers get null rather than a DocumentValidity.
     */
    @Override
    public DocumentValidity checkValid() {
        return null;
    }

    /**
     * save, save with hints, remove and reload are all empty, so changes made through the setters
     * stay in this object and nothing is written to or read from a datastore.
     */
    @Override
    public void save()
            throws ApplicationException, DatastoreException {
    }

    @Override
    public void save( UpdateHints updateHints )
            throws ApplicationException, DatastoreException {
    }

    @Override
    public void remove()
            throws ApplicationException, DatastoreException {
    }

    /**
     * Removal is reported as forbidden, while updates and reads are reported as allowed, in line
     * with the public setters that change the fields in memory.
     */
    @Override
    public boolean getRemoveAllowed() {
        return false;
    }

    @Override
    public boolean getUpdateAllowed() {
        return true;
    }

    @Override
    public String getCaption( boolean includeType ) {
        return null;
    }

    @Override
    public void reload()
            throws DatastoreException {
    }

    /**
     * Takes an Entity parameter, so it overloads rather than overrides Object.equals; it always
     * returns false, and a call through an Object-typed reference still uses Object.equals.
     */
    public boolean equals( Entity entity ) {
        return false;
    }

    /**
     * A snapshot always reports itself as not persistent.
     */
    public boolean isPersistent() {
        return false;
    }

    @Override
    public boolean getReadAllowed() {
        return true;
    }

    /**
     * There is no view, access-rights object or rights change to report: createView and
     * getIndividualAccessRights return null, the setter ignores its argument, and
     * rightsHaveChanged is false.
     */
    @Override
    public View createView( Application application ) {
        return null;
    }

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
