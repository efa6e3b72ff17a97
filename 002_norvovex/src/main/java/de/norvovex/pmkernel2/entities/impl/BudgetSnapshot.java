/*
 * Holds a detached, in-memory copy of a budget's thirteen fields, each kept in its own
 * SnapshotValue wrapper, so the copy can be read through the Budget interface without a datastore.
 * The copy constructor fills every field from another Budget. Each field then has a getter, a
 * setter that wraps the value, a null test and a clear that drops the wrapper. A field whose
 * wrapper is missing or reports isNull reads as its default, and has() separates unset fields from
 * set ones. The entity and persistence hooks return fixed values or do nothing, so the object is
 * never saved, removed or reloaded.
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

import de.norvovex.pmkernel2.entities.Budget;
import de.norvovex.pmkernel2.entities.Cost;
import de.norvovex.pmkernel2.entities.Employee;
import de.norvovex.pmkernel2.entities.Item;
import de.norvovex.pmkernel2.entities.Project;

import java.util.Date;

public class BudgetSnapshot
  extends
    AbstractSnapshotEntity
  implements
    Budget
{

  /**
   * Leaves every wrapper null, so each getNull_ method returns true and has() returns false for
   * every name until a setter runs.
   */
  public BudgetSnapshot()
  {}



  /**
   * Copies field by field through the original's getters, so original must not be null or the
   * first call throws NullPointerException. Whatever a getter returns is wrapped as a set value,
   * including any default the original substitutes for an empty field, so has() then reports that
   * field as present.
   */
  public BudgetSnapshot( final Budget original )
  {
    setBudget( original.getBudget() );
    setNumber( original.getNumber() );
    setDescription( original.getDescription() );
    // A reference the original cannot resolve throws DataNotFoundException; it is swallowed so the
    // rest of the copy still runs, leaving only this field unset with has("employee") false.
    try
    {
      setEmployee( original.getEmployee() );
    }
    catch( final DataNotFoundException ex )
    {}
    // Same handling as the employee: an unresolvable cost stays unset instead of aborting the
    // copy.
    try
    {
      setCost( original.getCost() );
    }
    catch( final DataNotFoundException ex )
    {}
    try
    {
      setProject( original.getProject() );
    }
    catch( final DataNotFoundException ex )
    {}
    setDateBegin( original.getDateBegin() );
    setDateEnd( original.getDateEnd() );
    setAmount( original.getAmount() );
    // Same handling for item; the remaining plain values cannot throw this exception and are
    // copied unguarded.
    try
    {
      setItem( original.getItem() );
    }
    catch( final DataNotFoundException ex )
    {}
    setBudgetIntern( original.getBudgetIntern() );
    setBudgetExtern( original.getBudgetExtern() );
    setNote( original.getNote() );
  }



  /* Value budget */

  private SnapshotValue budget;

  /**
   * Get budget:
   * Name of the budget
   */
  public String getBudget()
  {
    // Falls back to DEFAULT_Budget both when the wrapper is null (never set or cleared) and when
    // the wrapper holds a null value.
    if( getNull_Budget() ) return DEFAULT_Budget;
    return budget.stringValue();
  }



  /**
   * Set budget:
   * Name of the budget
   */
  public void setBudget( final String value )
  {
    // A new wrapper is created on every call, even for a null argument, so has("budget") is true
    // after any call to this setter.
    budget = new SnapshotValue( value );
  }



  /**
   * The wrapper null check must come first: it short-circuits the isNull call, which would
   * otherwise throw NullPointerException on an unset field. Every other getNull_ method uses the
   * same order.
   */
  @Override
  public boolean getNull_Budget()
  {
    return budget == null || budget.isNull();
  }


  @Override
  public void setNull_Budget()
  {
    // Clearing drops the wrapper entirely, which also makes has("budget") return false.
    budget = null;
  }



  /* Value number */

  private SnapshotValue number;

  /**
   * Get number:
   * Number of the budget
   */
  public String getNumber()
  {
    if( getNull_Number() ) return DEFAULT_Number;
    return number.stringValue();
  }



  /**
   * Set number:
   * Number of the budget
   */
  public void setNumber( final String value )
  {
    number = new SnapshotValue( value );
  }



  @Override
  public boolean getNull_Number()
  {
    return number == null || number.isNull();
  }


  @Override
  public void setNull_Number()
  {
    number = null;
  }



  /* Value description */

  private SnapshotValue description;

  /**
   * Get description:
   * Description of the budget
   */
  public String getDescription()
  {
    if( getNull_Description() ) return DEFAULT_Description;
    return description.stringValue();
  }



  /**
   * Set description:
   * Description of the budget
   */
  public void setDescription( final String value )
  {
    description = new SnapshotValue( value );
  }



  @Override
  public boolean getNull_Description()
  {
    return description == null || description.isNull();
  }


  @Override
  public void setNull_Description()
  {
    description = null;
  }



  /* Value employee */

  private SnapshotValue employee;

  /**
   * Get employee:
   * Mitarbeiter
   */
  public Employee getEmployee()
    throws DataNotFoundException
  {
    // An unset field returns DEFAULT_Employee without touching the wrapper, so
    // DataNotFoundException can only come from entityValue on a set field; its result is cast to
    // Employee.
    if( getNull_Employee() ) return DEFAULT_Employee;
    return ( Employee ) employee.entityValue();
  }



  /**
   * Set employee:
   * Mitarbeiter
   */
  public void setEmployee( final Employee value )
  {
    employee = new SnapshotValue( value );
  }



  @Override
  public boolean getNull_Employee()
  {
    return employee == null || employee.isNull();
  }


  @Override
  public void setNull_Employee()
  {
    employee = null;
  }



  /* Value cost */

  private SnapshotValue cost;

  /**
   * Get cost:
   * Cost
   */
  public Cost getCost()
    throws DataNotFoundException
  {
    if( getNull_Cost() ) return DEFAULT_Cost;
    return ( Cost ) cost.entityValue();
  }



  /**
   * Set cost:
   * Cost
   */
  public void setCost( final Cost value )
  {
    cost = new SnapshotValue( value );
  }



  @Override
  public boolean getNull_Cost()
  {
    return cost == null || cost.isNull();
  }


  @Override
  public void setNull_Cost()
  {
    cost = null;
  }



  /* Value project */

  private SnapshotValue project;

  /**
   * Get project:
   * Project
   */
  public Project getProject()
    throws DataNotFoundException
  {
    if( getNull_Project() ) return DEFAULT_Project;
    return ( Project ) project.entityValue();
  }



  /**
   * Set project:
   * Project
   */
  public void setProject( final Project value )
  {
    project = new SnapshotValue( value );
  }



  @Override
  public boolean getNull_Project()
  {
    return project == null || project.isNull();
  }


  @Override
  public void setNull_Project()
  {
    project = null;
  }



  /* Value dateBegin */

  private SnapshotValue dateBegin;

  /**
   * Get dateBegin:
   * Start date
   */
  public Date getDateBegin()
  {
    if( getNull_DateBegin() ) return DEFAULT_DateBegin;
    return dateBegin.dateValue();
  }



  /**
   * Set dateBegin:
   * Start date
   */
  public void setDateBegin( final Date value )
  {
    dateBegin = new SnapshotValue( value );
  }



  @Override
  public boolean getNull_DateBegin()
  {
    return dateBegin == null || dateBegin.isNull();
  }


  @Override
  public void setNull_DateBegin()
  {
    dateBegin = null;
  }



  /* Value dateEnd */

  private SnapshotValue dateEnd;

  /**
   * Get dateEnd:
   * End date
   */
  public Date getDateEnd()
  {
    if( getNull_DateEnd() ) return DEFAULT_DateEnd;
    return dateEnd.dateValue();
  }



  /**
   * Set dateEnd:
   * End date
   */
  public void setDateEnd( final Date value )
  {
    dateEnd = new SnapshotValue( value );
  }



  @Override
  public boolean getNull_DateEnd()
  {
    return dateEnd == null || dateEnd.isNull();
  }


  @Override
  public void setNull_DateEnd()
  {
    dateEnd = null;
  }



  /* Value amount */

  private SnapshotValue amount;

  /**
   * Get amount:
   * Amount
   */
  public double getAmount()
  {
    // An unset amount reads as 0.0, the same as a stored zero, so callers that must tell them
    // apart check getNull_Amount first. Example: a fresh snapshot returns 0.0 here while
    // getNull_Amount returns true.
    if( getNull_Amount() ) return 0.0d;
    return amount.doubleValue();
  }



  /**
   * Set amount:
   * Amount
   */
  public void setAmount( final double value )
  {
    // The double parameter cannot be null, so the only way back to the unset state is
    // setNull_Amount.
    amount = new SnapshotValue( value );
  }



  @Override
  public boolean getNull_Amount()
  {
    return amount == null || amount.isNull();
  }


  @Override
  public void setNull_Amount()
  {
    amount = null;
  }



  /* Value item */

  private SnapshotValue item;

  /**
   * Get item:
   * Budget item
   */
  public Item getItem()
    throws DataNotFoundException
  {
    if( getNull_Item() ) return DEFAULT_Item;
    return ( Item ) item.entityValue();
  }



  /**
   * Set item:
   * Budget item
   */
  public void setItem( final Item value )
  {
    item = new SnapshotValue( value );
  }



  @Override
  public boolean getNull_Item()
  {
    return item == null || item.isNull();
  }


  @Override
  public void setNull_Item()
  {
    item = null;
  }



  /* Value budgetIntern */

  private SnapshotValue budgetIntern;

  /**
   * Get budgetIntern:
   * Internal budget
   */
  public double getBudgetIntern()
  {
    // Same 0.0 fallback as getAmount; getBudgetExtern below follows it too.
    if( getNull_BudgetIntern() ) return 0.0d;
    return budgetIntern.doubleValue();
  }



  /**
   * Set budgetIntern:
   * Internal budget
   */
  public void setBudgetIntern( final double value )
  {
    budgetIntern = new SnapshotValue( value );
  }



  @Override
  public boolean getNull_BudgetIntern()
  {
    return budgetIntern == null || budgetIntern.isNull();
  }


  @Override
  public void setNull_BudgetIntern()
  {
    budgetIntern = null;
  }



  /* Value budgetExtern */

  private SnapshotValue budgetExtern;

  /**
   * Get budgetExtern:
   * Extern budget
   */
  public double getBudgetExtern()
  {
    if( getNull_BudgetExtern() ) return 0.0d;
    return budgetExtern.doubleValue();
  }



  /**
   * Set budgetExtern:
   * Extern budget
   */
  public void setBudgetExtern( final double value )
  {
    budgetExtern = new SnapshotValue( value );
  }



  @Override
  public boolean getNull_BudgetExtern()
  {
    return budgetExtern == null || budgetExtern.isNull();
  }


  @Override
  public void setNull_BudgetExtern()
  {
    budgetExtern = null;
  }



  /* Value note */

  private SnapshotValue note;

  /**
   * Get note:
   * Note field
   */
  public String getNote()
  {
    if( getNull_Note() ) return DEFAULT_Note;
    return note.stringValue();
  }



  /**
   * Set note:
   * Note field
   */
  public void setNote( final String value )
  {
    note = new SnapshotValue( value );
  }



  @Override
  public boolean getNull_Note()
  {
    return note == null || note.isNull();
  }


  @Override
  public void setNull_Note()
  {
    note = null;
  }



  /**
   * The budget name serves as the id, so setId and setBudget write the same wrapper, and an unset
   * name yields DEFAULT_Budget as the id.
   */
  @Override
  public String getId()
  {
    return getBudget();
  }


  /**
   * Replaces the budget wrapper; afterwards getBudget and getId return the same value.
   */
  public void setId( final String value )
  {
    setBudget( value );
  }



  /**
   * Returns true when the field has been set, even to null; a field never set or cleared returns
   * false. Unknown field names also return false, and a null name throws NullPointerException.
   */
  @Override
  public boolean has( final String field )
  {
    // Names are matched exactly and case-sensitively, so "Budget" or "BUDGET" fall through to
    // false.
    if( field.equals( "budget" ) ) return budget != null;
    if( field.equals( "number" ) ) return number != null;
    if( field.equals( "description" ) ) return description != null;
    if( field.equals( "employee" ) ) return employee != null;
    if( field.equals( "cost" ) ) return cost != null;
    if( field.equals( "project" ) ) return project != null;
    if( field.equals( "dateBegin" ) ) return dateBegin != null;
    if( field.equals( "dateEnd" ) ) return dateEnd != null;
    if( field.equals( "amount" ) ) return amount != null;
    if( field.equals( "item" ) ) return item != null;
    if( field.equals( "budgetIntern" ) ) return budgetIntern != null;
    if( field.equals( "budgetExtern" ) ) return budgetExtern != null;
    if( field.equals( "note" ) ) return note != null;
    return false;
  }



  /**
   * Returns null; a snapshot reports no entity type, realm or validity result, so callers must not
   * dereference these.
   */
  @Override
  public EntityType getEntityType()
  {
    return null;
  }


  @Override
  public EntityRealm getRealm()
  {
    return null;
  }


  @Override
  public DocumentValidity checkValid()
  {
    return null;
  }


  /**
   * The persistence calls do nothing and throw nothing, so changes made to a snapshot stay in this
   * object.
   */
  @Override
  public void save()
    throws
      ApplicationException,
      DatastoreException
  {
  }


  @Override
  public void save( final UpdateHints updateHints )
    throws
      ApplicationException,
      DatastoreException
  {
  }


  @Override
  public void remove()
    throws
      ApplicationException,
      DatastoreException
  {
  }


  /**
   * Permissions are fixed: removal is refused, while reading and updating are allowed.
   */
  @Override
  public boolean getRemoveAllowed()
  {
    return false;
  }


  @Override
  public boolean getUpdateAllowed()
  {
    return true;
  }


  @Override
  public String getCaption( final boolean includeType )
  {
    return null;
  }


  @Override
  public void reload()
    throws DatastoreException
  {
  }


  /**
   * The parameter type is Entity, so this overloads Object.equals rather than overriding it; it
   * returns false for every argument, including this object, while calls typed as Object use the
   * inherited equals.
   */
  public boolean equals( final Entity entity )
  {
    return false;
  }


  /**
   * Reports false, matching the save methods that store nothing.
   */
  public boolean isPersistent()
  {
    return false;
  }


  @Override
  public boolean getReadAllowed()
  {
    return true;
  }


  /**
   * Returns null; no view is built for a snapshot.
   */
  @Override
  public View createView( final Application appl )
  {
    return null;
  }


  /**
   * No access rights are held: the getter returns null, the setter ignores its argument, and
   * rightsHaveChanged stays false.
   */
  @Override
  public IndividualAccessRights getIndividualAccessRights()
  {
    return null;
  }


  @Override
  public void setIndividualAccessRights( final IndividualAccessRights individualAccessRights )
  {
  }


  @Override
  public boolean rightsHaveChanged()
  {
    return false;
  }

}
