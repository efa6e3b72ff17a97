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

import de.norvovex.pmkernel2.entities.Cost;
import de.norvovex.pmkernel2.entities.Currency;
import de.norvovex.pmkernel2.entities.DirectCost;
import de.norvovex.pmkernel2.entities.Employee;
import de.norvovex.pmkernel2.entities.Project;
import de.norvovex.pmkernel2.entities.ValueAddedTax;

import java.util.Date;

/**
 * Detached copy of a DirectCost that holds each field as a SnapshotValue. Persistence, validation,
 * removal and view creation do nothing or return null here, so the object serves only as a value
 * holder.
 */
public class DirectCostSnapshot
   extends AbstractSnapshotEntity
   implements DirectCost
{

   /**
    * Each field stays null until its setter is called. A null field reads as NULL and makes has()
    * return FALSE for that field name.
    */
   private SnapshotValue directCost;


   private SnapshotValue description;


   private SnapshotValue employee;


   private SnapshotValue project;


   private SnapshotValue date;


   private SnapshotValue currency;


   private SnapshotValue rate;


   private SnapshotValue cost;


   private SnapshotValue amount;


   private SnapshotValue valueAddedTax;


   private SnapshotValue amountTotal;


   private SnapshotValue note;


   private SnapshotValue cashUp;


   /**
    * Creates an empty snapshot object.
    */
   public DirectCostSnapshot() {
   }


   /**
    * Creates a snapshot object for the given original.
    */
   public DirectCostSnapshot( DirectCost original ) {
      // Fields are copied in declaration order. A failed reference lookup leaves only that one
      // field null and does not abort the constructor.
      setDirectCost( original.getDirectCost() );
      setDescription( original.getDescription() );
      // A reference the original cannot resolve throws DataNotFoundException. The exception is
      // swallowed so the field stays unset and the copy of the remaining fields goes on.
      try {
         setEmployee( original.getEmployee() );
      } catch ( DataNotFoundException ex ) {
      }

      try {
         setProject( original.getProject() );
      } catch ( DataNotFoundException ex ) {
      }

      setDate( original.getDate() );
      try {
         setCurrency( original.getCurrency() );
      } catch ( DataNotFoundException ex ) {
      }

      setRate( original.getRate() );
      try {
         setCost( original.getCost() );
      } catch ( DataNotFoundException ex ) {
      }

      setAmount( original.getAmount() );
      try {
         setValueAddedTax( original.getValueAddedTax() );
      } catch ( DataNotFoundException ex ) {
      }

      setAmountTotal( original.getAmountTotal() );
      setNote( original.getNote() );
      setCashUp( original.getCashUp() );
   }


   /**
    * Gets the value of the field 'directCost'
    */
   @Override
   public String getDirectCost() {
      // A field that is unset or holds a NULL value yields the interface default instead of
      // dereferencing the holder.
      if ( getNull_DirectCost() ) return DEFAULT_DirectCost;
      return directCost.stringValue();
   }


   /**
    * Sets the value of the field 'directCost'
    */
   @Override
   public void setDirectCost( String value ) {
      // The setter always wraps the value, even a null one, so the field counts as set for has().
      // getNull_DirectCost can still report NULL through isNull().
      this.directCost = new SnapshotValue( value );
   }


   /**
    * Checks whether the field 'directCost' is NULL
    */
   @Override
   public boolean getNull_DirectCost() {
      // NULL covers two states: a field that was never set, and a field set to a SnapshotValue
      // that is itself null.
      return directCost == null || directCost.isNull();
   }


   /**
    * Sets the field 'directCost' to NULL.
    */
   @Override
   public void setNull_DirectCost() {
      // Clearing drops the holder entirely, so has("directCost") returns FALSE again afterwards.
      this.directCost = null;
   }


   /**
    * Gets the value of the field 'description'
    */
   @Override
   public String getDescription() {
      if ( getNull_Description() ) return DEFAULT_Description;
      return description.stringValue();
   }


   /**
    * Sets the value of the field 'description'
    */
   @Override
   public void setDescription( String value ) {
      this.description = new SnapshotValue( value );
   }


   /**
    * Checks whether the field 'description' is NULL
    */
   @Override
   public boolean getNull_Description() {
      return description == null || description.isNull();
   }


   /**
    * Sets the field 'description' to NULL.
    */
   @Override
   public void setNull_Description() {
      this.description = null;
   }


   /**
    * Gets the value of the field 'employee'
    */
   @Override
   public Employee getEmployee()
      throws DataNotFoundException {
      if ( getNull_Employee() ) return DEFAULT_Employee;
      // The cast assumes only setEmployee filled this holder, so it always contains an Employee.
      return (Employee) employee.entityValue();
   }


   /**
    * Sets the value of the field 'employee'
    */
   @Override
   public void setEmployee( Employee value ) {
      this.employee = new SnapshotValue( value );
   }


   /**
    * Checks whether the field 'employee' is NULL
    */
   @Override
   public boolean getNull_Employee() {
      return employee == null || employee.isNull();
   }


   /**
    * Sets the field 'employee' to NULL.
    */
   @Override
   public void setNull_Employee() {
      this.employee = null;
   }


   /**
    * Gets the value of the field 'project'
    */
   @Override
   public Project getProject()
      throws DataNotFoundException {
      if ( getNull_Project() ) return DEFAULT_Project;
      return (Project) project.entityValue();
   }


   /**
    * Sets the value of the field 'project'
    */
   @Override
   public void setProject( Project value ) {
      this.project = new SnapshotValue( value );
   }


   /**
    * Checks whether the field 'project' is NULL
    */
   @Override
   public boolean getNull_Project() {
      return project == null || project.isNull();
   }


   /**
    * Sets the field 'project' to NULL.
    */
   @Override
   public void setNull_Project() {
      this.project = null;
   }


   /**
    * Gets the value of the field 'date'
    */
   @Override
   public Date getDate() {
      if ( getNull_Date() ) return DEFAULT_Date;
      return date.dateValue();
   }


   /**
    * Sets the value of the field 'date'
    */
   @Override
   public void setDate( Date value ) {
      this.date = new SnapshotValue( value );
   }


   /**
    * Checks whether the field 'date' is NULL
    */
   @Override
   public boolean getNull_Date() {
      return date == null || date.isNull();
   }


   /**
    * Sets the field 'date' to NULL.
    */
   @Override
   public void setNull_Date() {
      this.date = null;
   }


   /**
    * Gets the value of the field 'currency'
    */
   @Override
   public Currency getCurrency()
      throws DataNotFoundException {
      if ( getNull_Currency() ) return DEFAULT_Currency;
      return (Currency) currency.entityValue();
   }


   /**
    * Sets the value of the field 'currency'
    */
   @Override
   public void setCurrency( Currency value ) {
      this.currency = new SnapshotValue( value );
   }


   /**
    * Checks whether the field 'currency' is NULL
    */
   @Override
   public boolean getNull_Currency() {
      return currency == null || currency.isNull();
   }


   /**
    * Sets the field 'currency' to NULL.
    */
   @Override
   public void setNull_Currency() {
      this.currency = null;
   }


   /**
    * Gets the value of the field 'rate'
    */
   @Override
   public double getRate() {
      // Numeric fields fall back to 0 when unset, so a missing rate cannot be told apart from a
      // rate of 0 without getNull_Rate.
      if ( getNull_Rate() ) return 0D;
      return rate.doubleValue();
   }


   /**
    * Sets the value of the field 'rate'
    */
   @Override
   public void setRate( double value ) {
      this.rate = new SnapshotValue( value );
   }


   /**
    * Checks whether the field 'rate' is NULL
    */
   @Override
   public boolean getNull_Rate() {
      return rate == null || rate.isNull();
   }


   /**
    * Sets the field 'rate' to NULL.
    */
   @Override
   public void setNull_Rate() {
      this.rate = null;
   }


   /**
    * Gets the value of the field 'cost'
    */
   @Override
   public Cost getCost()
      throws DataNotFoundException {
      if ( getNull_Cost() ) return DEFAULT_Cost;
      return (Cost) cost.entityValue();
   }


   /**
    * Sets the value of the field 'cost'
    */
   @Override
   public void setCost( Cost value ) {
      this.cost = new SnapshotValue( value );
   }


   /**
    * Checks whether the field 'cost' is NULL
    */
   @Override
   public boolean getNull_Cost() {
      return cost == null || cost.isNull();
   }


   /**
    * Sets the field 'cost' to NULL.
    */
   @Override
   public void setNull_Cost() {
      this.cost = null;
   }


   /**
    * Gets the value of the field 'amount'
    */
   @Override
   public double getAmount() {
      if ( getNull_Amount() ) return 0D;
      return amount.doubleValue();
   }


   /**
    * Sets the value of the field 'amount'
    */
   @Override
   public void setAmount( double value ) {
      this.amount = new SnapshotValue( value );
   }


   /**
    * Checks whether the field 'amount' is NULL
    */
   @Override
   public boolean getNull_Amount() {
      return amount == null || amount.isNull();
   }


   /**
    * Sets the field 'amount' to NULL.
    */
   @Override
   public void setNull_Amount() {
      this.amount = null;
   }


   /**
    * Gets the value of the field 'valueAddedTax'
    */
   @Override
   public ValueAddedTax getValueAddedTax()
      throws DataNotFoundException {
      if ( getNull_ValueAddedTax() ) return DEFAULT_ValueAddedTax;
      return (ValueAddedTax) valueAddedTax.entityValue();
   }


   /**
    * Sets the value of the field 'valueAddedTax'
    */
   @Override
   public void setValueAddedTax( ValueAddedTax value ) {
      this.valueAddedTax = new SnapshotValue( value );
   }


   /**
    * Checks whether the field 'valueAddedTax' is NULL
    */
   @Override
   public boolean getNull_ValueAddedTax() {
      return valueAddedTax == null || valueAddedTax.isNull();
   }


   /**
    * Sets the field 'valueAddedTax' to NULL.
    */
   @Override
   public void setNull_ValueAddedTax() {
      this.valueAddedTax = null;
   }


   /**
    * Gets the value of the field 'amountTotal'
    */
   @Override
   public double getAmountTotal() {
      if ( getNull_AmountTotal() ) return 0D;
      return amountTotal.doubleValue();
   }


   /**
    * Sets the value of the field 'amountTotal'
    */
   @Override
   public void setAmountTotal( double value ) {
      this.amountTotal = new SnapshotValue( value );
   }


   /**
    * Checks whether the field 'amountTotal' is NULL
    */
   @Override
   public boolean getNull_AmountTotal() {
      return amountTotal == null || amountTotal.isNull();
   }


   /**
    * Sets the field 'amountTotal' to NULL.
    */
   @Override
   public void setNull_AmountTotal() {
      this.amountTotal = null;
   }


   /**
    * Gets the value of the field 'note'
    */
   @Override
   public String getNote() {
      if ( getNull_Note() ) return DEFAULT_Note;
      return note.stringValue();
   }


   /**
    * Sets the value of the field 'note'
    */
   @Override
   public void setNote( String value ) {
      this.note = new SnapshotValue( value );
   }


   /**
    * Checks whether the field 'note' is NULL
    */
   @Override
   public boolean getNull_Note() {
      return note == null || note.isNull();
   }


   /**
    * Sets the field 'note' to NULL.
    */
   @Override
   public void setNull_Note() {
      this.note = null;
   }


   /**
    * Gets the value of the field 'cashUp'
    */
   @Override
   public boolean getCashUp() {
      // An unset cashUp reads as false, just like an explicit false.
      if ( getNull_CashUp() ) return false;
      return cashUp.booleanValue();
   }


   /**
    * Sets the value of the field 'cashUp'
    */
   @Override
   public void setCashUp( boolean value ) {
      this.cashUp = new SnapshotValue( value );
   }


   /**
    * Checks whether the field 'cashUp' is NULL
    */
   @Override
   public boolean getNull_CashUp() {
      return cashUp == null || cashUp.isNull();
   }


   /**
    * Sets the field 'cashUp' to NULL.
    */
   @Override
   public void setNull_CashUp() {
      this.cashUp = null;
   }


   /**
    * The snapshot's identity is the directCost field, so getId and getDirectCost always agree.
    */
   @Override
   public String getId() {
      return getDirectCost();
   }


   /**
    * Writes the same field as setDirectCost.
    */
   public void setId( String value ) {
      setDirectCost( value );
   }


   /**
    * Returns TRUE if the given field has been set in the snapshot;
    * returns FALSE for unknown field names.
    */
   @Override
   public boolean has( String field ) {

      // Field names are matched case-sensitively against the lower-camel names. A null field name
      // throws NullPointerException here.
      if ( field.equals( "directCost" ) ) {
         return directCost != null;
      }

      if ( field.equals( "description" ) ) {
         return description != null;
      }

      if ( field.equals( "employee" ) ) {
         return employee != null;
      }

      if ( field.equals( "project" ) ) {
         return project != null;
      }

      if ( field.equals( "date" ) ) {
         return date != null;
      }

      if ( field.equals( "currency" ) ) {
         return currency != null;
      }

      if ( field.equals( "rate" ) ) {
         return rate != null;
      }

      if ( field.equals( "cost" ) ) {
         return cost != null;
      }

      if ( field.equals( "amount" ) ) {
         return amount != null;
      }

      if ( field.equals( "valueAddedTax" ) ) {
         return valueAddedTax != null;
      }

      if ( field.equals( "amountTotal" ) ) {
         return amountTotal != null;
      }

      if ( field.equals( "note" ) ) {
         return note != null;
      }

      if ( field.equals( "cashUp" ) ) {
         return cashUp != null;
      }

      // Unknown names return false, which is the same result as a field that has not been set.
      return false;
   }


   /**
    * Returns null, so callers must not rely on the snapshot for type or realm information.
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
    * The save, remove and reload methods are deliberately no-ops on a snapshot.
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
    * The snapshot reports updates and reads as allowed but removal as not allowed.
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
    * This overloads rather than overrides Object.equals, and always returns false, even when given
    * itself.
    */
   public boolean equals( Entity entity ) {
      return false;
   }


   /**
    * Always false; a snapshot never counts as stored.
    */
   public boolean isPersistent() {
      return false;
   }


   @Override
   public boolean getReadAllowed() {
      return true;
   }


   @Override
   public View createView( Application application ) {
      return null;
   }


   @Override
   public IndividualAccessRights getIndividualAccessRights() {
      return null;
   }


   /**
    * The rights argument is ignored, so getIndividualAccessRights still returns null afterwards.
    */
   @Override
   public void setIndividualAccessRights( IndividualAccessRights individualAccessRights ) {
   }


   /**
    * Always false, since the snapshot never records any change to rights.
    */
   @Override
   public boolean rightsHaveChanged() {
      return false;
   }
}
