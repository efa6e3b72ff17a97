/*
 * Declares the contract for an action record. Every attribute comes as a group of four methods: a
 * typed getter, a setter, a boolean getNull_ query and a no-argument setNull_ method, plus a
 * DEFAULT_ constant. Every DEFAULT_ constant is null except the one for the boolean Checked, which
 * is false. The getters that return another entity (Customer, Contact, Project, Employee) declare
 * DataNotFoundException. The getters for strings, dates, the boolean and the Link collection
 * declare none. Implementations also carry the members of the imported Entity interface, so
 * callers can handle an action as a generic entity too.
 */
package de.norvovex.pmkernel2.entities;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.entity.Entity;

import java.util.Collection;
import java.util.Date;

/**
 * Interface for entity action
 */
public interface Action extends Entity {

	/**
	 * Attribute Action
	 */
    public static final String DEFAULT_Action = null;

    /**
     * Getter/Setter Action
     */
    public String getAction();

    /**
     * setAction and setNull_Action are separate entry points. The interface does not say whether
     * passing null to setAction has the same effect as calling setNull_Action, so each
     * implementation decides that.
     */
    public void setAction(String p);

    public boolean getNull_Action();

    public void setNull_Action();

	/**
	 * Attribute Customer
	 */
    public static final Customer DEFAULT_Customer = null;

    /**
     * Getter/Setter Customer
     */
    public Customer getCustomer() throws DataNotFoundException;

    /**
     * The setter stores a Customer object and declares no exception. getCustomer, unlike the
     * string and date getters, declares DataNotFoundException, so reading the link back must
     * handle that exception.
     */
    public void setCustomer(Customer p);

    public boolean getNull_Customer();

    public void setNull_Customer();

	/**
	 * Attribute Contact
	 */
    public static final Contact DEFAULT_Contact = null;

    /**
     * Getter/Setter Contact
     */
    public Contact getContact() throws DataNotFoundException;

    public void setContact(Contact p);

    public boolean getNull_Contact();

    public void setNull_Contact();

	/**
	 * Attribute Project
	 */
    public static final Project DEFAULT_Project = null;

    /**
     * Getter/Setter Project
     */
    public Project getProject() throws DataNotFoundException;

    public void setProject(Project p);

    public boolean getNull_Project();

    public void setNull_Project();

	/**
	 * Attribute Date
	 */
    public static final Date DEFAULT_Date = null;

    /**
     * Getter/Setter Date
     */
    public Date getDate();

    public void setDate(Date p);

    public boolean getNull_Date();

    public void setNull_Date();

	/**
	 * Attribute ToDo
	 */
    public static final String DEFAULT_ToDo = null;

    /**
     * Getter/Setter ToDo
     */
    public String getToDo();

    public void setToDo(String p);

    public boolean getNull_ToDo();

    public void setNull_ToDo();

	/**
	 * Attribute Priority
	 */
    public static final String DEFAULT_Priority = null;

    /**
     * Getter/Setter Priority
     */
    public String getPriority();

    public void setPriority(String p);

    public boolean getNull_Priority();

    public void setNull_Priority();

	/**
	 * Attribute WhenDone
	 */
    public static final Date DEFAULT_WhenDone = null;

    /**
     * Getter/Setter WhenDone
     */
    public Date getWhenDone();

    public void setWhenDone(Date p);

    public boolean getNull_WhenDone();

    public void setNull_WhenDone();

	/**
	 * Attribute Employee
	 */
    public static final Employee DEFAULT_Employee = null;

    /**
     * Getter/Setter Employee
     */
    public Employee getEmployee() throws DataNotFoundException;

    public void setEmployee(Employee p);

    public boolean getNull_Employee();

    public void setNull_Employee();

	/**
	 * Attribute Note
	 */
    public static final String DEFAULT_Note = null;

    /**
     * Getter/Setter Note
     */
    public String getNote();

    public void setNote(String p);

    public boolean getNull_Note();

    public void setNull_Note();

	/**
	 * Attribute Checked
	 */
    public static final boolean DEFAULT_Checked = false;

    /**
     * Getter/Setter Checked
     */
    public boolean getChecked();

    /**
     * getChecked returns a primitive boolean, which cannot be null. getNull_Checked is the only
     * member here that can tell an unset flag from one that is false, the value DEFAULT_Checked
     * supplies.
     */
    public void setChecked(boolean p);

    public boolean getNull_Checked();

    public void setNull_Checked();

	/**
	 * Attribute DefinitionDate
	 */
    public static final Date DEFAULT_DefinitionDate = null;

    /**
     * Getter/Setter DefinitionDate
     */
    public Date getDefinitionDate();

    public void setDefinitionDate(Date p);

    public boolean getNull_DefinitionDate();

    public void setNull_DefinitionDate();

	/**
	 * Attribute Link
	 */
    public static final Collection DEFAULT_Link = null;

    /**
     * Getter/Setter Link
     */
    public Collection getLink();

    /**
     * Link is a raw Collection, so this interface fixes no element type, and every element read
     * back needs a cast.
     */
    public void setLink(Collection p);

    public boolean getNull_Link();

    public void setNull_Link();

}
