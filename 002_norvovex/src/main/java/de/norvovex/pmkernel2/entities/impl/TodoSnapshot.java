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
import de.norvovex.pmkernel2.entities.Customer;
import de.norvovex.pmkernel2.entities.Employee;
import de.norvovex.pmkernel2.entities.Job;
import de.norvovex.pmkernel2.entities.Todo;

import java.util.Collection;
import java.util.Date;

public class TodoSnapshot extends AbstractSnapshotEntity implements Todo {

    /**
     * Each field is null until its setter runs and is reset to null by its setNull_ method; has()
     * checks only that reference.
     */
    private SnapshotValue id;

    private SnapshotValue parentTodo;

    private SnapshotValue state;

    private SnapshotValue date;

    private SnapshotValue name;

    private SnapshotValue note;

    private SnapshotValue employee;

    private SnapshotValue subTodos;

    private SnapshotValue customer;

    private SnapshotValue contact;

    private SnapshotValue job;

    /**
     * Constructor to create sub classes from
     */
    public TodoSnapshot() {
    }

    public TodoSnapshot( Todo original ) {
        setId( original.getId() );
        // referenced entities that cannot be resolved stay unset
        try {
            setParentTodo( original.getParentTodo() );
        } catch ( DataNotFoundException e ) {
        }
        setState( original.getState() );
        setDate( original.getDate() );
        setName( original.getName() );
        setNote( original.getNote() );
        try {
            setEmployee( original.getEmployee() );
        } catch ( DataNotFoundException e ) {
        }
        setSubTodos( original.getSubTodos() );
        try {
            setCustomer( original.getCustomer() );
        } catch ( DataNotFoundException e ) {
        }
        try {
            setContact( original.getContact() );
        } catch ( DataNotFoundException e ) {
        }
        try {
            setJob( original.getJob() );
        } catch ( DataNotFoundException e ) {
        }
    }

    @Override
    public String getId() {

        // An unset field short-circuits to DEFAULT_Id, so stringValue is only called on a non-null
        // field.
        if ( getNull_Id() ) return DEFAULT_Id;

        return id.stringValue();

    }

    @Override
    public void setId( String value ) {
        this.id = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Id() {
        return id == null || id.isNull();
    }

    @Override
    public void setNull_Id() {
        this.id = null;
    }

    @Override
    public Todo getParentTodo()
            throws DataNotFoundException {

        if ( getNull_ParentTodo() ) return DEFAULT_ParentTodo;

        // The cast holds because setParentTodo is the only method that stores a value in this
        // field; DataNotFoundException from entityValue reaches the caller.
        return (Todo)parentTodo.entityValue();

    }

    @Override
    public void setParentTodo( Todo value ) {
        this.parentTodo = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_ParentTodo() {
        return parentTodo == null || parentTodo.isNull();
    }

    @Override
    public void setNull_ParentTodo() {
        this.parentTodo = null;
    }

    @Override
    public String getState() {

        // An unset or null state reads as "Recorded" while getNull_State still returns true, so a
        // caller that checks getNull_State and a caller that reads getState see different answers
        // for the same field.
        if ( getNull_State() ) return "Recorded";

        return state.stringValue();

    }

    @Override
    public void setState( String value ) {
        this.state = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_State() {
        return state == null || state.isNull();
    }

    @Override
    public void setNull_State() {
        this.state = null;
    }

    @Override
    public Date getDate() {

        if ( getNull_Date() ) return DEFAULT_Date;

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
    public String getNote() {

        if ( getNull_Note() ) return DEFAULT_Note;

        return note.stringValue();

    }

    @Override
    public void setNote( String value ) {
        this.note = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Note() {
        return note == null || note.isNull();
    }

    @Override
    public void setNull_Note() {
        this.note = null;
    }

    @Override
    public Employee getEmployee()
            throws DataNotFoundException {

        if ( getNull_Employee() ) return DEFAULT_Employee;

        return (Employee)employee.entityValue();

    }

    @Override
    public void setEmployee( Employee value ) {
        this.employee = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Employee() {
        return employee == null || employee.isNull();
    }

    @Override
    public void setNull_Employee() {
        this.employee = null;
    }

    @Override
    public Collection getSubTodos() {

        if ( getNull_SubTodos() ) return DEFAULT_SubTodos;

        // An unset field yields DEFAULT_SubTodos; only getNull_SubTodos tells it apart from a
        // stored collection equal to the default.
        return subTodos.collectionValue();

    }

    @Override
    public void setSubTodos( Collection value ) {
        this.subTodos = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_SubTodos() {
        return subTodos == null || subTodos.isNull();
    }

    @Override
    public void setNull_SubTodos() {
        this.subTodos = null;
    }

    @Override
    public Customer getCustomer()
            throws DataNotFoundException {

        if ( getNull_Customer() ) return DEFAULT_Customer;

        return (Customer)customer.entityValue();

    }

    @Override
    public void setCustomer( Customer value ) {
        this.customer = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Customer() {
        return customer == null || customer.isNull();
    }

    @Override
    public void setNull_Customer() {
        this.customer = null;
    }

    @Override
    public Contact getContact()
            throws DataNotFoundException {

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
    public Job getJob()
            throws DataNotFoundException {

        if ( getNull_Job() ) return DEFAULT_Job;

        return (Job)job.entityValue();

    }

    @Override
    public void setJob( Job value ) {
        this.job = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Job() {
        return job == null || job.isNull();
    }

    @Override
    public void setNull_Job() {
        this.job = null;
    }

    @Override
    public boolean has( String field ) {

        if ( field.equals( "id" ) ) return id != null;
        if ( field.equals( "parentTodo" ) ) return parentTodo != null;
        if ( field.equals( "state" ) ) return state != null;
        if ( field.equals( "date" ) ) return date != null;
        if ( field.equals( "name" ) ) return name != null;
        if ( field.equals( "note" ) ) return note != null;
        if ( field.equals( "employee" ) ) return employee != null;
        if ( field.equals( "subTodos" ) ) return subTodos != null;
        if ( field.equals( "customer" ) ) return customer != null;
        if ( field.equals( "contact" ) ) return contact != null;
        if ( field.equals( "job" ) ) return job != null;

        // Any name not listed above returns false.
        return false;
    }

    /**
     * A snapshot has no type or realm, so both getters return null.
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
     * No validation runs, and callers receive null.
     */
    @Override
    public DocumentValidity checkValid() {
        return null;
    }

    /**
     * save, save with hints, remove and reload are all empty, so setter changes remain only in
     * this object.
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
     * Removal is reported as forbidden; updates and reads are reported as allowed.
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
     * An overload taking Entity, not an override of Object.equals, and it always returns false.
     */
    public boolean equals( Entity entity ) {
        return false;
    }

    /**
     * Snapshots always report themselves as not persistent.
     */
    public boolean isPersistent() {
        return false;
    }

    @Override
    public boolean getReadAllowed() {
        return true;
    }

    /**
     * createView and getIndividualAccessRights return null, the rights setter ignores its
     * argument, and rightsHaveChanged is always false.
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
