/*
 * Declares a budget record that ties strings, two dates and three double amounts to four other
 * entities: an Employee, a Cost, a Project and an Item. Each attribute has a getter, a setter, a
 * boolean getNull_ query and a no-argument setNull_ method. Each also has a DEFAULT_ constant,
 * which is null for objects and 0 for the doubles. The four entity getters declare
 * DataNotFoundException; the string, date and number getters do not.
 */
package de.norvovex.pmkernel2.entities;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.entity.Entity;

import java.util.Date;

/**
 * Interface for entity Budget
 */
public interface Budget extends Entity {

	/**
	 * Attribute Budget
	 */
    public static final String DEFAULT_Budget = null;

    /**
     * Getter/Setter Budget
     */
    public String getBudget();

    public void setBudget( String p );

    public boolean getNull_Budget();

    public void setNull_Budget();

	/**
	 * Attribute Number
	 */
    public static final String DEFAULT_Number = null;

    /**
     * Getter/Setter Number
     */
    public String getNumber();

    public void setNumber( String p );

    public boolean getNull_Number();

    public void setNull_Number();

	/**
	 * Attribute Description
	 */
    public static final String DEFAULT_Description = null;

    /**
     * Getter/Setter Description
     */
    public String getDescription();

    public void setDescription( String p );

    public boolean getNull_Description();

    public void setNull_Description();

	/**
	 * Attribute Employee
	 */
    public static final Employee DEFAULT_Employee = null;

    /**
     * Getter/Setter Employee
     */
    public Employee getEmployee() throws DataNotFoundException;

    public void setEmployee( Employee p );

    public boolean getNull_Employee();

    public void setNull_Employee();

	/**
	 * Attribute Cost
	 */
    public static final Cost DEFAULT_Cost = null;

    /**
     * Getter/Setter Cost
     */
    public Cost getCost() throws DataNotFoundException;

    /**
     * A budget holds a single Cost reference, not a collection. As with the employee, project and
     * item links, reading it back through getCost must handle DataNotFoundException.
     */
    public void setCost( Cost p );

    public boolean getNull_Cost();

    public void setNull_Cost();

	/**
	 * Attribute Project
	 */
    public static final Project DEFAULT_Project = null;

    /**
     * Getter/Setter Project
     */
    public Project getProject() throws DataNotFoundException;

    public void setProject( Project p );

    public boolean getNull_Project();

    public void setNull_Project();

	/**
	 * Attribute DateBegin
	 */
    public static final Date DEFAULT_DateBegin = null;

    /**
     * Getter/Setter DateBegin
     */
    public Date getDateBegin();

    public void setDateBegin( Date p );

    public boolean getNull_DateBegin();

    public void setNull_DateBegin();

	/**
	 * Attribute DateEnd
	 */
    public static final Date DEFAULT_DateEnd = null;

    /**
     * Getter/Setter DateEnd
     */
    public Date getDateEnd();

    /**
     * DateBegin and DateEnd are independent attributes. The interface enforces no order between
     * them, so the type does not reject a begin that falls after the end.
     */
    public void setDateEnd( Date p );

    public boolean getNull_DateEnd();

    public void setNull_DateEnd();

	/**
	 * Attribute Amount
	 */
    public static final double DEFAULT_Amount = 0;

    /**
     * Getter/Setter Amount
     */
    public double getAmount();

    /**
     * Amount is a primitive double defaulting to 0. A getAmount result of 0 cannot by itself show
     * whether an amount was ever set, so getNull_Amount is the declared way to ask.
     */
    public void setAmount( double p );

    public boolean getNull_Amount();

    public void setNull_Amount();

	/**
	 * Attribute Item
	 */
    public static final Item DEFAULT_Item = null;

    /**
     * Getter/Setter Item
     */
    public Item getItem() throws DataNotFoundException;

    public void setItem( Item p );

    public boolean getNull_Item();

    public void setNull_Item();

	/**
	 * Attribute BudgetIntern
	 */
    public static final double DEFAULT_BudgetIntern = 0;

    /**
     * Getter/Setter BudgetIntern
     */
    public double getBudgetIntern();

    /**
     * BudgetIntern and BudgetExtern are separate doubles next to Amount. The interface states no
     * arithmetic link among the three, so callers must not assume that one is computed from the
     * others.
     */
    public void setBudgetIntern( double p );

    public boolean getNull_BudgetIntern();

    public void setNull_BudgetIntern();

	/**
	 * Attribute BudgetExtern
	 */
    public static final double DEFAULT_BudgetExtern = 0;

    /**
     * Getter/Setter BudgetExtern
     */
    public double getBudgetExtern();

    public void setBudgetExtern( double p );

    public boolean getNull_BudgetExtern();

    public void setNull_BudgetExtern();

	/**
	 * Attribute Note
	 */
    public static final String DEFAULT_Note = null;

    /**
     * Getter/Setter Note
     */
    public String getNote();

    public void setNote( String p );

    public boolean getNull_Note();

    public void setNull_Note();

}
