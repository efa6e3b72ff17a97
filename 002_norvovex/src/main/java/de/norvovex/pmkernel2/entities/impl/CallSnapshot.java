/*
 * Keeps a detached, in-memory copy of a Call, one SnapshotValue wrapper per field, so its values
 * can be read without going back to the original entity. Each field is either unset (wrapper is
 * null) or set (wrapper present). Getters return the matching DEFAULT_ constant when getNull_X is
 * true and otherwise unwrap the stored value. has() reports only the unset/set distinction, by
 * lower camel case key. The Entity methods at the end give fixed answers or do nothing, so this
 * class never loads, saves or removes anything.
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

import de.norvovex.pmkernel2.entities.Call;
import de.norvovex.pmkernel2.entities.Contact;
import de.norvovex.pmkernel2.entities.Customer;
import de.norvovex.pmkernel2.entities.Employee;

import java.util.Collection;
import java.util.Date;

public class CallSnapshot
        extends AbstractSnapshotEntity
        implements Call {

    /**
     * Every field below follows the same rule: null means unset, and only setNull_X returns a
     * field to that state.
     */
    private SnapshotValue id;

    private SnapshotValue callType;

    private SnapshotValue callMedia;

    private SnapshotValue state;

    private SnapshotValue date;

    private SnapshotValue customer;

    private SnapshotValue contact;

    private SnapshotValue handledBy;

    private SnapshotValue note;

    private SnapshotValue issues;

    /**
     * Starts with all ten wrappers null, so every getter returns its DEFAULT_ constant and has()
     * is false for each key until a setter runs.
     */
    public CallSnapshot() {
        super();
    }

    /**
     * Copies each value through the original's getters. Each plain setter creates a wrapper even
     * for a null value, so afterwards has() is true for all ten keys. The exceptions are customer,
     * contact or handledBy when the original's getter throws DataNotFoundException; those stay
     * unset, and their getters later return the DEFAULT_ constants.
     */
    public CallSnapshot(Call original) {
        super();
        setId( original.getId() );
        setCallType( original.getCallType() );
        setCallMedia( original.getCallMedia() );
        setState( original.getState() );
        setDate( original.getDate() );
        // Each related entity is copied in its own try block, so one missing reference does not
        // stop the remaining fields from being copied.
        try {
            setCustomer( original.getCustomer() );
        }
        catch(DataNotFoundException ex) {
            // ignore, leaves field not set
        }
        try {
            setContact( original.getContact() );
        }
        catch(DataNotFoundException ex) {
            // ignore, leaves field not set
        }
        try {
            setHandledBy( original.getHandledBy() );
        }
        catch(DataNotFoundException ex) {
            // ignore, leaves field not set
        }
        setNote( original.getNote() );
        setIssues( original.getIssues() );
    }

    /**
     * Example: on a fresh snapshot id is null, so getNull_Id() is true and DEFAULT_Id is returned;
     * after setId("A1") the wrapper's stringValue() is returned instead.
     */
    public String getId() {
        if ( getNull_Id() ) {
            return DEFAULT_Id;
        }
        return id.stringValue();
    }

    /**
     * Passing null still stores a wrapper, so has("id") becomes true, unlike after setNull_Id().
     */
    public void setId(String value) {
        id = new SnapshotValue( value );
    }

    /**
     * True both when no wrapper exists and when the wrapper itself reports a null value, so the
     * getter never unwraps in either case.
     */
    public boolean getNull_Id() {
        return id == null || id.isNull();
    }

    /**
     * Dropping the wrapper, not storing a null value, is what has() later reports as false.
     */
    public void setNull_Id() {
        id = null;
    }

    public String getCallType() {
        if ( getNull_CallType() ) {
            return DEFAULT_CallType;
        }
        return callType.stringValue();
    }

    public void setCallType(String value) {
        callType = new SnapshotValue( value );
    }

    public boolean getNull_CallType() {
        return callType == null || callType.isNull();
    }

    public void setNull_CallType() {
        callType = null;
    }

    public String getCallMedia() {
        if ( getNull_CallMedia() ) {
            return DEFAULT_CallMedia;
        }
        return callMedia.stringValue();
    }

    public void setCallMedia(String value) {
        callMedia = new SnapshotValue( value );
    }

    public boolean getNull_CallMedia() {
        return callMedia == null || callMedia.isNull();
    }

    public void setNull_CallMedia() {
        callMedia = null;
    }

    public String getState() {
        if ( getNull_State() ) {
            return DEFAULT_State;
        }
        return state.stringValue();
    }

    public void setState(String value) {
        state = new SnapshotValue( value );
    }

    public boolean getNull_State() {
        return state == null || state.isNull();
    }

    public void setNull_State() {
        state = null;
    }

    /**
     * Reads the wrapper with dateTimeValue(), whereas the campaign dates in CampaignSnapshot are
     * read with dateValue().
     */
    public Date getDate() {
        if ( getNull_Date() ) {
            return DEFAULT_Date;
        }
        return date.dateTimeValue();
    }

    public void setDate(Date value) {
        date = new SnapshotValue( value );
    }

    public boolean getNull_Date() {
        return date == null || date.isNull();
    }

    public void setNull_Date() {
        date = null;
    }

    /**
     * On an unset field this returns DEFAULT_Customer without touching the wrapper; otherwise it
     * casts the wrapped entity to Customer, which matches what setCustomer accepts.
     */
    public Customer getCustomer() throws DataNotFoundException {
        if ( getNull_Customer() ) {
            return DEFAULT_Customer;
        }
        return (Customer) customer.entityValue();
    }

    public void setCustomer(Customer value) {
        customer = new SnapshotValue( value );
    }

    public boolean getNull_Customer() {
        return customer == null || customer.isNull();
    }

    public void setNull_Customer() {
        customer = null;
    }

    public Contact getContact() throws DataNotFoundException {
        if ( getNull_Contact() ) {
            return DEFAULT_Contact;
        }
        return (Contact) contact.entityValue();
    }

    public void setContact(Contact value) {
        contact = new SnapshotValue( value );
    }

    public boolean getNull_Contact() {
        return contact == null || contact.isNull();
    }

    public void setNull_Contact() {
        contact = null;
    }

    public Employee getHandledBy()
            throws DataNotFoundException {
        if ( getNull_HandledBy() ) {
            return DEFAULT_HandledBy;
        }
        return (Employee) handledBy.entityValue();
    }

    public void setHandledBy(Employee value) {
        handledBy = new SnapshotValue( value );
    }

    public boolean getNull_HandledBy() {
        return handledBy == null || handledBy.isNull();
    }

    public void setNull_HandledBy() {
        handledBy = null;
    }

    public String getNote() {
        if ( getNull_Note() ) {
            return DEFAULT_Note;
        }
        return note.stringValue();
    }

    public void setNote(String value) {
        note = new SnapshotValue( value );
    }

    public boolean getNull_Note() {
        return note == null || note.isNull();
    }

    public void setNull_Note() {
        note = null;
    }

    /**
     * Returns the collection as collectionValue() gives it; the raw Collection type carries no
     * element type.
     */
    public Collection getIssues() {
        if ( getNull_Issues() ) {
            return DEFAULT_Issues;
        }
        return issues.collectionValue();
    }

    public void setIssues(Collection value) {
        issues = new SnapshotValue( value );
    }

    public boolean getNull_Issues() {
        return issues == null || issues.isNull();
    }

    public void setNull_Issues() {
        issues = null;
    }

    /**
     * Returns true when the named field is set (its wrapper is not null). Keys are lower camel
     * case, e.g. "handledBy". Unknown names return false. A null field name throws
     * NullPointerException.
     */
    public boolean has(String field) {
        if ( field.equals( "id" ) ) {
            return id != null;
        }
        if ( field.equals( "callType" ) ) {
            return callType != null;
        }
        if ( field.equals( "callMedia" ) ) {
            return callMedia != null;
        }
        if ( field.equals( "state" ) ) {
            return state != null;
        }
        if ( field.equals( "date" ) ) {
            return date != null;
        }
        if ( field.equals( "customer" ) ) {
            return customer != null;
        }
        if ( field.equals( "contact" ) ) {
            return contact != null;
        }
        if ( field.equals( "handledBy" ) ) {
            return handledBy != null;
        }
        if ( field.equals( "note" ) ) {
            return note != null;
        }
        if ( field.equals( "issues" ) ) {
            return issues != null;
        }
        // Keys are compared with equals, so matching is case-sensitive: "HandledBy" falls through
        // to here and returns false.
        return false;
    }

    /**
     * From here on, type, realm, validity, caption, view and access rights come back null, and
     * save, remove, reload and setIndividualAccessRights do nothing, consistent with
     * isPersistent() being false.
     */
    public EntityType getEntityType() {
        return null;
    }

    public EntityRealm getRealm() {
        return null;
    }

    public DocumentValidity checkValid() {
        return null;
    }

    public void save()
            throws ApplicationException, DatastoreException {
    }

    public void save(UpdateHints updateHints)
            throws ApplicationException, DatastoreException {
    }

    public void remove()
            throws ApplicationException, DatastoreException {
    }

    public boolean getRemoveAllowed() {
        return false;
    }

    /**
     * Reports updates as allowed but removal as not; the setters change only this object's
     * wrappers.
     */
    public boolean getUpdateAllowed() {
        return true;
    }

    public String getCaption(boolean includeType) {
        return null;
    }

    public void reload() throws DatastoreException {
    }

    /**
     * Returns false for every argument, including this same object, so it cannot match a snapshot
     * to its original.
     */
    public boolean equals(Entity entity) {
        return false;
    }

    public boolean isPersistent() {
        return false;
    }

    public boolean getReadAllowed() {
        return true;
    }

    public View createView(Application application) {
        return null;
    }

    public IndividualAccessRights getIndividualAccessRights() {
        return null;
    }

    public void setIndividualAccessRights(IndividualAccessRights individualAccessRights) {
    }

    public boolean rightsHaveChanged() {
        return false;
    }

}
