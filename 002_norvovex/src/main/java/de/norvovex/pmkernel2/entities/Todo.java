package de.norvovex.pmkernel2.entities;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.entity.Entity;

import java.util.Collection;
import java.util.Date;

public interface Todo extends Entity {

    public static final String DEFAULT_Id = null;
    public static final Todo DEFAULT_ParentTodo = null;
    /**
     * DEFAULT_State is the only default in these interfaces that is neither null, 0 nor false: it
     * holds the String "Recorded". State is a free String, so the compiler restricts it to no
     * fixed set.
     */
    public static final String DEFAULT_State = "Recorded";
    public static final Date DEFAULT_Date = null;
    public static final String DEFAULT_Name = null;
    public static final String DEFAULT_Note = null;
    public static final Employee DEFAULT_Employee = null;
    public static final Collection DEFAULT_SubTodos = null;
    public static final Customer DEFAULT_Customer = null;
    public static final Contact DEFAULT_Contact = null;
    public static final Job DEFAULT_Job = null;


    @Override
    public String getId();
    public void setId( String pNewValue );
    public boolean getNull_Id();
    public void setNull_Id();


    /**
     * ParentTodo
     */
    public Todo getParentTodo() throws DataNotFoundException;
    public void setParentTodo( Todo pNewValue );
    public boolean getNull_ParentTodo();
    public void setNull_ParentTodo();


    public String getState();
    public void setState( String pNewValue );
    public boolean getNull_State();
    public void setNull_State();


    public Date getDate();
    public void setDate( Date pNewValue );
    public boolean getNull_Date();
    public void setNull_Date();


    public String getName();
    public void setName( String pNewValue );
    public boolean getNull_Name();
    public void setNull_Name();


    public String getNote();
    public void setNote( String pNewValue );
    public boolean getNull_Note();
    public void setNull_Note();


    /**
     * Employee
     */
    public Employee getEmployee() throws DataNotFoundException;
    public void setEmployee( Employee pNewValue );
    public boolean getNull_Employee();
    public void setNull_Employee();


    public Collection getSubTodos();
    public void setSubTodos( Collection pNewValue );
    public boolean getNull_SubTodos();
    public void setNull_SubTodos();


    /**
     * Kunde
     */
    public Customer getCustomer() throws DataNotFoundException;
    public void setCustomer( Customer pNewValue );
    public boolean getNull_Customer();
    public void setNull_Customer();


    /**
     * Todo-Contact
     */
    public Contact getContact() throws DataNotFoundException;
    public void setContact( Contact pNewValue );
    public boolean getNull_Contact();
    public void setNull_Contact();


    /**
     * Job
     */
    public Job getJob() throws DataNotFoundException;
    public void setJob( Job pNewValue );
    public boolean getNull_Job();
    public void setNull_Job();


}
