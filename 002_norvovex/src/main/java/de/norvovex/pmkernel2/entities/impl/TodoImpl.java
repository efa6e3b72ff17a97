package de.norvovex.pmkernel2.entities.impl;

import static de.norvovex.pmkernel2.entities.impl.TodoFields.FIELD_CONTACT;
import static de.norvovex.pmkernel2.entities.impl.TodoFields.FIELD_CUSTOMER;
import static de.norvovex.pmkernel2.entities.impl.TodoFields.FIELD_DATE;
import static de.norvovex.pmkernel2.entities.impl.TodoFields.FIELD_EMPLOYEE;
import static de.norvovex.pmkernel2.entities.impl.TodoFields.FIELD_ID;
import static de.norvovex.pmkernel2.entities.impl.TodoFields.FIELD_JOB;
import static de.norvovex.pmkernel2.entities.impl.TodoFields.FIELD_NAME;
import static de.norvovex.pmkernel2.entities.impl.TodoFields.FIELD_NOTE;
import static de.norvovex.pmkernel2.entities.impl.TodoFields.FIELD_PARENT_TODO;
import static de.norvovex.pmkernel2.entities.impl.TodoFields.FIELD_STATE;
import static de.norvovex.pmkernel2.entities.impl.TodoFields.FIELD_SUB_TODOS;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.entity.base.DocumentNamedDataSupport;
import com.cyteto.v20.entity.base.NamedDataSupport;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.pmkernel2.entities.Contact;
import de.norvovex.pmkernel2.entities.Customer;
import de.norvovex.pmkernel2.entities.Employee;
import de.norvovex.pmkernel2.entities.Job;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;
import de.norvovex.pmkernel2.entities.Todo;

import java.util.Collection;
import java.util.Date;

/**
 * A basic to do.
 * 
 */
public class TodoImpl extends AbstractEntityImpl implements Todo {

    /**
     * Creates a new, persistent entity.
     * 
     * @param data
     *            Data that are stored in this entity.
     * 
     */
    public TodoImpl( EntityRealm realm, NamedDataSupport data ) {
        // The supplied store is used as given; this class declares no fields of its own, so all
        // state lives in that store.
        super( realm, PMKernelEntityRealmType.TODO, data, FIELD_ID );
    }

    /**
     * Creates an entity backed by the given document.
     * 
     * @param realm
     * @param document
     */
    public TodoImpl( EntityRealm realm, Document document ) {
        // The realm is cast to AbstractEntityRealm for DocumentNamedDataSupport, so a realm of any
        // other EntityRealm type throws ClassCastException here.
        super( realm,
                PMKernelEntityRealmType.TODO,
                new DocumentNamedDataSupport( (AbstractEntityRealm)realm, document ),
                FIELD_ID );
    }

    /**
     * Creates a new, transient entity.
     * 
     */
    public TodoImpl( EntityRealm realm ) {
        // Starts from a new SimpleNamedDataSupport of its own rather than a document, so values
        // exist only once the setters put them there.
        super( realm,
                PMKernelEntityRealmType.TODO,
                new SimpleNamedDataSupport(),
                FIELD_ID );
    }

    /**
     * Creates an object of the type, without copying the entity's data.
     * 
     * @param realm
     * @param entity
     */
    public TodoImpl( EntityRealm realm, AbstractEntityImpl entity ) {
        super( realm, PMKernelEntityRealmType.TODO, entity.getData(), FIELD_ID );
    }

    @Override
    public String getId() {
        return data.stringValue( FIELD_ID );
    }

    @Override
    public void setId( String value ) {
        data.setValue( FIELD_ID, value );
    }

    @Override
    public boolean getNull_Id() {
        return data.getNull( FIELD_ID );
    }

    @Override
    public void setNull_Id() {
        data.setNull( FIELD_ID );
    }

    @Override
    public Todo getParentTodo()
            throws DataNotFoundException {
        return (Todo)data.entityValue( FIELD_PARENT_TODO );
    }

    @Override
    public void setParentTodo( Todo value ) {
        // Only this to-do's parent link is written; the parent's SubTodos collection is not
        // touched, so the two sides must be kept in step by the caller.
        data.setValue( FIELD_PARENT_TODO, value );
    }

    @Override
    public boolean getNull_ParentTodo() {
        return data.getNull( FIELD_PARENT_TODO );
    }

    @Override
    public void setNull_ParentTodo() {
        data.setNull( FIELD_PARENT_TODO );
    }

    @Override
    public String getState() {
        return data.stringValue( FIELD_STATE );
    }

    @Override
    public void setState( String value ) {
        data.setValue( FIELD_STATE, value );
    }

    @Override
    public boolean getNull_State() {
        return data.getNull( FIELD_STATE );
    }

    @Override
    public void setNull_State() {
        data.setNull( FIELD_STATE );
    }

    @Override
    public Date getDate() {
        return data.dateTimeValue( FIELD_DATE );
    }

    @Override
    public void setDate( Date value ) {
        data.setValue( FIELD_DATE, value );
    }

    @Override
    public boolean getNull_Date() {
        return data.getNull( FIELD_DATE );
    }

    @Override
    public void setNull_Date() {
        data.setNull( FIELD_DATE );
    }

    @Override
    public String getName() {
        return data.stringValue( FIELD_NAME );
    }

    @Override
    public void setName( String value ) {
        data.setValue( FIELD_NAME, value );
    }

    @Override
    public boolean getNull_Name() {
        return data.getNull( FIELD_NAME );
    }

    @Override
    public void setNull_Name() {
        data.setNull( FIELD_NAME );
    }

    @Override
    public String getNote() {
        return data.stringValue( FIELD_NOTE );
    }

    @Override
    public void setNote( String value ) {
        data.setValue( FIELD_NOTE, value );
    }

    @Override
    public boolean getNull_Note() {
        return data.getNull( FIELD_NOTE );
    }

    @Override
    public void setNull_Note() {
        data.setNull( FIELD_NOTE );
    }

    @Override
    public Employee getEmployee()
            throws DataNotFoundException {
        return (Employee)data.entityValue( FIELD_EMPLOYEE );
    }

    @Override
    public void setEmployee( Employee value ) {
        data.setValue( FIELD_EMPLOYEE, value );
    }

    @Override
    public boolean getNull_Employee() {
        return data.getNull( FIELD_EMPLOYEE );
    }

    @Override
    public void setNull_Employee() {
        data.setNull( FIELD_EMPLOYEE );
    }

    @Override
    public Collection getSubTodos() {
        // The collection comes straight from collectionValue with no check on its element types.
        return data.collectionValue( FIELD_SUB_TODOS );
    }

    @Override
    public void setSubTodos( Collection value ) {
        data.setValue( FIELD_SUB_TODOS, value );
    }

    @Override
    public boolean getNull_SubTodos() {
        return data.getNull( FIELD_SUB_TODOS );
    }

    @Override
    public void setNull_SubTodos() {
        data.setNull( FIELD_SUB_TODOS );
    }

    @Override
    public Customer getCustomer()
            throws DataNotFoundException {
        // The same cast-and-propagate rule as getParentTodo applies to customer, contact, employee
        // and job.
        return (Customer)data.entityValue( FIELD_CUSTOMER );
    }

    @Override
    public void setCustomer( Customer value ) {
        data.setValue( FIELD_CUSTOMER, value );
    }

    @Override
    public boolean getNull_Customer() {
        return data.getNull( FIELD_CUSTOMER );
    }

    @Override
    public void setNull_Customer() {
        data.setNull( FIELD_CUSTOMER );
    }

    @Override
    public Contact getContact()
            throws DataNotFoundException {
        return (Contact)data.entityValue( FIELD_CONTACT );
    }

    @Override
    public void setContact( Contact value ) {
        data.setValue( FIELD_CONTACT, value );
    }

    @Override
    public boolean getNull_Contact() {
        return data.getNull( FIELD_CONTACT );
    }

    @Override
    public void setNull_Contact() {
        data.setNull( FIELD_CONTACT );
    }

    @Override
    public Job getJob()
            throws DataNotFoundException {
        return (Job)data.entityValue( FIELD_JOB );
    }

    @Override
    public void setJob( Job value ) {
        data.setValue( FIELD_JOB, value );
    }

    @Override
    public boolean getNull_Job() {
        return data.getNull( FIELD_JOB );
    }

    @Override
    public void setNull_Job() {
        data.setNull( FIELD_JOB );
    }

}
