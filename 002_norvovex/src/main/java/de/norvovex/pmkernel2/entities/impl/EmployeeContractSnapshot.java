/*
 * Holds a detached copy of an employee contract's field values. Each value sits in its own
 * SnapshotValue wrapper, so a field can be absent, present with a value, or present with null
 * content. The copy constructor reads every value from a live EmployeeContract and stores it
 * through this class's setters. Afterwards the snapshot is read through the same EmployeeContract
 * getters, which fall back to DEFAULT_ constants, 0.0 or false when a field is unset. For each
 * field, a getter, a setter, a getNull_ test and a setNull_ clearer share one wrapper reference,
 * and has() reports by name whether that reference exists.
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

import de.norvovex.pmkernel2.entities.Employee;
import de.norvovex.pmkernel2.entities.EmployeeContract;

import java.util.Date;

/**
 * Snapshot holding a copy of the field values of an employee contract.
 */
public class EmployeeContractSnapshot extends AbstractSnapshotEntity implements EmployeeContract {

  /**
   * A null reference means the field was never set or was cleared by its setNull_ method. Every
   * setter replaces the reference with a fresh wrapper instead of changing the old one.
   */
  private SnapshotValue employeeContract;
  /**
   * Holds the related employee as an entity value. It stays null when the original's getEmployee
   * throws DataNotFoundException during copying.
   */
  private SnapshotValue employee;
  private SnapshotValue contractBegin;
  private SnapshotValue contractEnd;
  private SnapshotValue salary;
  /**
   * Internal and external prices are separate doubles, each reading 0.0 when unset, so one can be
   * set without the other.
   */
  private SnapshotValue internalPrice;
  private SnapshotValue externalPrice;
  private SnapshotValue yearlyVacation;
  private SnapshotValue totalVacation;
  /**
   * Flexible-hours and special-time limits come in max/min pairs held independently. Nothing in
   * this class keeps a minimum at or below its maximum.
   */
  private SnapshotValue maxFlexibleWorkingHours;
  private SnapshotValue minFlexibleWorkingHours;
  private SnapshotValue maxSpecialTime;
  private SnapshotValue minSpecialTime;
  /**
   * The seven planned-time fields, Monday through Sunday, follow the same double pattern as the
   * other numeric fields.
   */
  private SnapshotValue plannedTimeMonday;
  private SnapshotValue plannedTimeTuesday;
  private SnapshotValue plannedTimeWednesday;
  private SnapshotValue plannedTimeThursday;
  private SnapshotValue plannedTimeFriday;
  private SnapshotValue plannedTimeSaturday;
  private SnapshotValue plannedTimeSunday;
  private SnapshotValue period;
  private SnapshotValue maxCapability;
  /**
   * Work time and maximum capability are plain doubles like the prices; the snapshot stores no
   * unit and does no conversion.
   */
  private SnapshotValue workTime;
  private SnapshotValue note;
  private SnapshotValue maxFlexibleTimeGrowth;
  /**
   * The only boolean field; it reads false when unset.
   */
  private SnapshotValue noUnionContract;


  /**
   * Constructs a snapshot with all default values.
   * 
   */
  public EmployeeContractSnapshot() {
  }


  /**
   * Constructs a snapshot from an instance which it copies all field values from.
   * 
   */
  public EmployeeContractSnapshot( EmployeeContract original ) {
    // Whatever the original returns, including a default or null, is wrapped by the setter. After
    // this constructor every field except possibly the employee holds a wrapper.
    setEmployeeContract( original.getEmployeeContract() );
    // Only the employee lookup can throw the checked DataNotFoundException. Catching it leaves the
    // employee field null, so the snapshot is still built. In that case has("employee") returns
    // false while each of the other 25 named fields returns true.
    try {
      setEmployee( original.getEmployee() );
    }
    catch ( DataNotFoundException ex ) {
      // Ignore
    }
    // The begin and end dates are stored independently, with no check that the end lies after the
    // begin.
    setContractBegin( original.getContractBegin() );
    setContractEnd( original.getContractEnd() );
    // Double and boolean getters cannot return null, so the original's state arrives as a plain
    // number or flag. If the original reports an unset salary as 0.0, the copy holds the same 0.0
    // as a real zero.
    setSalary( original.getSalary() );
    setInternalPrice( original.getInternalPrice() );
    setExternalPrice( original.getExternalPrice() );
    setYearlyVacation( original.getYearlyVacation() );
    setTotalVacation( original.getTotalVacation() );
    setMaxFlexibleWorkingHours( original.getMaxFlexibleWorkingHours() );
    setMinFlexibleWorkingHours( original.getMinFlexibleWorkingHours() );
    setMaxSpecialTime( original.getMaxSpecialTime() );
    setMinSpecialTime( original.getMinSpecialTime() );
    setPlannedTimeMonday( original.getPlannedTimeMonday() );
    setPlannedTimeTuesday( original.getPlannedTimeTuesday() );
    setPlannedTimeWednesday( original.getPlannedTimeWednesday() );
    setPlannedTimeThursday( original.getPlannedTimeThursday() );
    setPlannedTimeFriday( original.getPlannedTimeFriday() );
    setPlannedTimeSaturday( original.getPlannedTimeSaturday() );
    setPlannedTimeSunday( original.getPlannedTimeSunday() );
    // Strings are wrapped as returned, so a null period or note from the original is stored inside
    // a wrapper rather than leaving the field reference null.
    setPeriod( original.getPeriod() );
    setMaxCapability( original.getMaxCapability() );
    setWorkTime( original.getWorkTime() );
    setNote( original.getNote() );
    setMaxFlexibleTimeGrowth( original.getMaxFlexibleTimeGrowth() );
    setNoUnionContract( original.getNoUnionContract() );
  }


  /* (non-Javadoc)
   * @see de.norvovex.pmkernel2.entities.EmployeeContract#getEmployeeContract()
   */
  public String getEmployeeContract() {
    // Falls back to DEFAULT_EmployeeContract when the field is unset or the wrapper reports null
    // content. The same value serves as the snapshot's id through getId.
    if ( getNull_EmployeeContract() ) {
      return DEFAULT_EmployeeContract;
    }
    return employeeContract.stringValue();
  }


  /* (non-Javadoc)
   * @see de.norvovex.pmkernel2.entities.EmployeeContract#setEmployeeContract(java.lang.String)
   */
  public void setEmployeeContract( String value ) {
    // Wraps even a null argument. The field then counts as present for has("employeeContract"),
    // while getNull_EmployeeContract may still report it as null through isNull.
    this.employeeContract = new SnapshotValue( value );
  }


  public boolean getNull_EmployeeContract() {
    // Treats a missing wrapper and a wrapper with null content alike. Every getter consults its
    // getNull_ method before unwrapping, which keeps the unwrap call from reaching a null
    // reference.
    return employeeContract == null || employeeContract.isNull();
  }


  public void setNull_EmployeeContract() {
    // Drops the wrapper entirely, unlike setting a null value, so has("employeeContract") turns
    // false as well.
    employeeContract = null;
  }


  /* (non-Javadoc)
   * @see de.norvovex.pmkernel2.entities.EmployeeContract#getEmployee()
   */
  public Employee getEmployee() throws DataNotFoundException {
    // Returns DEFAULT_Employee when unset. Otherwise the wrapped entity is read through
    // entityValue and cast to Employee, the only type setEmployee accepts. The declared
    // DataNotFoundException is the one the copy constructor catches.
    if ( getNull_Employee() ) {
      return DEFAULT_Employee;
    }
    return (Employee) employee.entityValue();
  }


  /* (non-Javadoc)
   * @see de.norvovex.pmkernel2.entities.EmployeeContract#setEmployee(de.norvovex.pmkernel2.entities.Employee)
   */
  public void setEmployee( Employee value ) {
    this.employee = new SnapshotValue( value );
  }


  public boolean getNull_Employee() {
    return employee == null || employee.isNull();
  }


  public void setNull_Employee() {
    employee = null;
  }


  /* (non-Javadoc)
   * @see de.norvovex.pmkernel2.entities.EmployeeContract#getContractBegin()
   */
  public Date getContractBegin() {
    // An unset begin date yields DEFAULT_ContractBegin, so the wrapper is never touched in that
    // case.
    if ( getNull_ContractBegin() ) {
      return DEFAULT_ContractBegin;
    }
    return contractBegin.dateValue();
  }


  /* (non-Javadoc)
   * @see de.norvovex.pmkernel2.entities.EmployeeContract#setContractBegin(java.util.Date)
   */
  public void setContractBegin( Date value ) {
    this.contractBegin = new SnapshotValue( value );
  }


  public boolean getNull_ContractBegin() {
    return contractBegin == null || contractBegin.isNull();
  }


  public void setNull_ContractBegin() {
    contractBegin = null;
  }


  /* (non-Javadoc)
   * @see de.norvovex.pmkernel2.entities.EmployeeContract#getContractEnd()
   */
  public Date getContractEnd() {
    // The end date follows the same rule, using DEFAULT_ContractEnd.
    if ( getNull_ContractEnd() ) {
      return DEFAULT_ContractEnd;
    }
    return contractEnd.dateValue();
  }


  /* (non-Javadoc)
   * @see de.norvovex.pmkernel2.entities.EmployeeContract#setContractEnd(java.util.Date)
   */
  public void setContractEnd( Date value ) {
    this.contractEnd = new SnapshotValue( value );
  }


  public boolean getNull_ContractEnd() {
    return contractEnd == null || contractEnd.isNull();
  }


  public void setNull_ContractEnd() {
    contractEnd = null;
  }


  /* (non-Javadoc)
   * @see de.norvovex.pmkernel2.entities.EmployeeContract#getSalary()
   */
  public double getSalary() {
    // An unset salary reads as 0.0. For example, a snapshot from the no-argument constructor
    // returns 0.0 here and true from getNull_Salary; only the latter separates a missing salary
    // from a real zero.
    if ( getNull_Salary() ) {
      return 0.0;
    }
    return salary.doubleValue();
  }


  /* (non-Javadoc)
   * @see de.norvovex.pmkernel2.entities.EmployeeContract#setSalary(double)
   */
  public void setSalary( double value ) {
    // Wraps the primitive, so after setSalary(0.0) the getter still returns 0.0 but has("salary")
    // becomes true.
    this.salary = new SnapshotValue( value );
  }


  public boolean getNull_Salary() {
    return salary == null || salary.isNull();
  }


  public void setNull_Salary() {
    // Clearing resets the getter to its 0.0 fallback and makes has("salary") false again.
    salary = null;
  }


  /* (non-Javadoc)
   * @see de.norvovex.pmkernel2.entities.EmployeeContract#getInternalPrice()
   */
  public double getInternalPrice() {
    if ( getNull_InternalPrice() ) {
      return 0.0;
    }
    return internalPrice.doubleValue();
  }


  /* (non-Javadoc)
   * @see de.norvovex.pmkernel2.entities.EmployeeContract#setInternalPrice(double)
   */
  public void setInternalPrice( double value ) {
    this.internalPrice = new SnapshotValue( value );
  }


  public boolean getNull_InternalPrice() {
    return internalPrice == null || internalPrice.isNull();
  }


  public void setNull_InternalPrice() {
    internalPrice = null;
  }


  /* (non-Javadoc)
   * @see de.norvovex.pmkernel2.entities.EmployeeContract#getExternalPrice()
   */
  public double getExternalPrice() {
    if ( getNull_ExternalPrice() ) {
      return 0.0;
    }
    return externalPrice.doubleValue();
  }


  /* (non-Javadoc)
   * @see de.norvovex.pmkernel2.entities.EmployeeContract#setExternalPrice(double)
   */
  public void setExternalPrice( double value ) {
    this.externalPrice = new SnapshotValue( value );
  }


  public boolean getNull_ExternalPrice() {
    return externalPrice == null || externalPrice.isNull();
  }


  public void setNull_ExternalPrice() {
    externalPrice = null;
  }


  /* (non-Javadoc)
   * @see de.norvovex.pmkernel2.entities.EmployeeContract#getYearlyVacation()
   */
  public double getYearlyVacation() {
    if ( getNull_YearlyVacation() ) {
      return 0.0;
    }
    return yearlyVacation.doubleValue();
  }


  /* (non-Javadoc)
   * @see de.norvovex.pmkernel2.entities.EmployeeContract#setYearlyVacation(double)
   */
  public void setYearlyVacation( double value ) {
    this.yearlyVacation = new SnapshotValue( value );
  }


  public boolean getNull_YearlyVacation() {
    return yearlyVacation == null || yearlyVacation.isNull();
  }


  public void setNull_YearlyVacation() {
    yearlyVacation = null;
  }


  /* (non-Javadoc)
   * @see de.norvovex.pmkernel2.entities.EmployeeContract#getTotalVacation()
   */
  public double getTotalVacation() {
    // Total and yearly vacation are separate fields; the total is stored as given, not derived
    // from the yearly amount.
    if ( getNull_TotalVacation() ) {
      return 0.0;
    }
    return totalVacation.doubleValue();
  }


  /* (non-Javadoc)
   * @see de.norvovex.pmkernel2.entities.EmployeeContract#setTotalVacation(double)
   */
  public void setTotalVacation( double value ) {
    this.totalVacation = new SnapshotValue( value );
  }


  public boolean getNull_TotalVacation() {
    return totalVacation == null || totalVacation.isNull();
  }


  public void setNull_TotalVacation() {
    totalVacation = null;
  }


  /* (non-Javadoc)
   * @see de.norvovex.pmkernel2.entities.EmployeeContract#getMaxFlexibleWorkingHours()
   */
  public double getMaxFlexibleWorkingHours() {
    // Maximum and minimum flexible working hours both read 0.0 when unset, so an empty snapshot
    // reports a range from 0.0 to 0.0.
    if ( getNull_MaxFlexibleWorkingHours() ) {
      return 0.0;
    }
    return maxFlexibleWorkingHours.doubleValue();
  }


  /* (non-Javadoc)
   * @see de.norvovex.pmkernel2.entities.EmployeeContract#setMaxFlexibleWorkingHours(double)
   */
  public void setMaxFlexibleWorkingHours( double value ) {
    this.maxFlexibleWorkingHours = new SnapshotValue( value );
  }


  public boolean getNull_MaxFlexibleWorkingHours() {
    return maxFlexibleWorkingHours == null || maxFlexibleWorkingHours.isNull();
  }


  public void setNull_MaxFlexibleWorkingHours() {
    maxFlexibleWorkingHours = null;
  }


  /* (non-Javadoc)
   * @see de.norvovex.pmkernel2.entities.EmployeeContract#getMinFlexibleWorkingHours()
   */
  public double getMinFlexibleWorkingHours() {
    if ( getNull_MinFlexibleWorkingHours() ) {
      return 0.0;
    }
    return minFlexibleWorkingHours.doubleValue();
  }


  /* (non-Javadoc)
   * @see de.norvovex.pmkernel2.entities.EmployeeContract#setMinFlexibleWorkingHours(double)
   */
  public void setMinFlexibleWorkingHours( double value ) {
    this.minFlexibleWorkingHours = new SnapshotValue( value );
  }


  public boolean getNull_MinFlexibleWorkingHours() {
    return minFlexibleWorkingHours == null || minFlexibleWorkingHours.isNull();
  }


  public void setNull_MinFlexibleWorkingHours() {
    minFlexibleWorkingHours = null;
  }


  /* (non-Javadoc)
   * @see de.norvovex.pmkernel2.entities.EmployeeContract#getMaxSpecialTime()
   */
  public double getMaxSpecialTime() {
    if ( getNull_MaxSpecialTime() ) {
      return 0.0;
    }
    return maxSpecialTime.doubleValue();
  }


  /* (non-Javadoc)
   * @see de.norvovex.pmkernel2.entities.EmployeeContract#setMaxSpecialTime(double)
   */
  public void setMaxSpecialTime( double value ) {
    this.maxSpecialTime = new SnapshotValue( value );
  }


  public boolean getNull_MaxSpecialTime() {
    return maxSpecialTime == null || maxSpecialTime.isNull();
  }


  public void setNull_MaxSpecialTime() {
    maxSpecialTime = null;
  }


  /* (non-Javadoc)
   * @see de.norvovex.pmkernel2.entities.EmployeeContract#getMinSpecialTime()
   */
  public double getMinSpecialTime() {
    if ( getNull_MinSpecialTime() ) {
      return 0.0;
    }
    return minSpecialTime.doubleValue();
  }


  /* (non-Javadoc)
   * @see de.norvovex.pmkernel2.entities.EmployeeContract#setMinSpecialTime(double)
   */
  public void setMinSpecialTime( double value ) {
    this.minSpecialTime = new SnapshotValue( value );
  }


  public boolean getNull_MinSpecialTime() {
    return minSpecialTime == null || minSpecialTime.isNull();
  }


  public void setNull_MinSpecialTime() {
    minSpecialTime = null;
  }


  /* (non-Javadoc)
   * @see de.norvovex.pmkernel2.entities.EmployeeContract#getPlannedTimeMonday()
   */
  public double getPlannedTimeMonday() {
    // Each weekday getter reads only its own field. A sum of all seven counts any unset day as
    // 0.0, so it reflects the planned week only when every day is set.
    if ( getNull_PlannedTimeMonday() ) {
      return 0.0;
    }
    return plannedTimeMonday.doubleValue();
  }


  /* (non-Javadoc)
   * @see de.norvovex.pmkernel2.entities.EmployeeContract#setPlannedTimeMonday(double)
   */
  public void setPlannedTimeMonday( double value ) {
    this.plannedTimeMonday = new SnapshotValue( value );
  }


  public boolean getNull_PlannedTimeMonday() {
    return plannedTimeMonday == null || plannedTimeMonday.isNull();
  }


  public void setNull_PlannedTimeMonday() {
    plannedTimeMonday = null;
  }


  /* (non-Javadoc)
   * @see de.norvovex.pmkernel2.entities.EmployeeContract#getPlannedTimeTuesday()
   */
  public double getPlannedTimeTuesday() {
    if ( getNull_PlannedTimeTuesday() ) {
      return 0.0;
    }
    return plannedTimeTuesday.doubleValue();
  }


  /* (non-Javadoc)
   * @see de.norvovex.pmkernel2.entities.EmployeeContract#setPlannedTimeTuesday(double)
   */
  public void setPlannedTimeTuesday( double value ) {
    this.plannedTimeTuesday = new SnapshotValue( value );
  }


  public boolean getNull_PlannedTimeTuesday() {
    return plannedTimeTuesday == null || plannedTimeTuesday.isNull();
  }


  public void setNull_PlannedTimeTuesday() {
    plannedTimeTuesday = null;
  }


  /* (non-Javadoc)
   * @see de.norvovex.pmkernel2.entities.EmployeeContract#getPlannedTimeWednesday()
   */
  public double getPlannedTimeWednesday() {
    if ( getNull_PlannedTimeWednesday() ) {
      return 0.0;
    }
    return plannedTimeWednesday.doubleValue();
  }


  /* (non-Javadoc)
   * @see de.norvovex.pmkernel2.entities.EmployeeContract#setPlannedTimeWednesday(double)
   */
  public void setPlannedTimeWednesday( double value ) {
    this.plannedTimeWednesday = new SnapshotValue( value );
  }


  public boolean getNull_PlannedTimeWednesday() {
    return plannedTimeWednesday == null || plannedTimeWednesday.isNull();
  }


  public void setNull_PlannedTimeWednesday() {
    plannedTimeWednesday = null;
  }


  /* (non-Javadoc)
   * @see de.norvovex.pmkernel2.entities.EmployeeContract#getPlannedTimeThursday()
   */
  public double getPlannedTimeThursday() {
    if ( getNull_PlannedTimeThursday() ) {
      return 0.0;
    }
    return plannedTimeThursday.doubleValue();
  }


  /* (non-Javadoc)
   * @see de.norvovex.pmkernel2.entities.EmployeeContract#setPlannedTimeThursday(double)
   */
  public void setPlannedTimeThursday( double value ) {
    this.plannedTimeThursday = new SnapshotValue( value );
  }


  public boolean getNull_PlannedTimeThursday() {
    return plannedTimeThursday == null || plannedTimeThursday.isNull();
  }


  public void setNull_PlannedTimeThursday() {
    plannedTimeThursday = null;
  }


  /* (non-Javadoc)
   * @see de.norvovex.pmkernel2.entities.EmployeeContract#getPlannedTimeFriday()
   */
  public double getPlannedTimeFriday() {
    if ( getNull_PlannedTimeFriday() ) {
      return 0.0;
    }
    return plannedTimeFriday.doubleValue();
  }


  /* (non-Javadoc)
   * @see de.norvovex.pmkernel2.entities.EmployeeContract#setPlannedTimeFriday(double)
   */
  public void setPlannedTimeFriday( double value ) {
    this.plannedTimeFriday = new SnapshotValue( value );
  }


  public boolean getNull_PlannedTimeFriday() {
    return plannedTimeFriday == null || plannedTimeFriday.isNull();
  }


  public void setNull_PlannedTimeFriday() {
    plannedTimeFriday = null;
  }


  /* (non-Javadoc)
   * @see de.norvovex.pmkernel2.entities.EmployeeContract#getPlannedTimeSaturday()
   */
  public double getPlannedTimeSaturday() {
    if ( getNull_PlannedTimeSaturday() ) {
      return 0.0;
    }
    return plannedTimeSaturday.doubleValue();
  }


  /* (non-Javadoc)
   * @see de.norvovex.pmkernel2.entities.EmployeeContract#setPlannedTimeSaturday(double)
   */
  public void setPlannedTimeSaturday( double value ) {
    this.plannedTimeSaturday = new SnapshotValue( value );
  }


  public boolean getNull_PlannedTimeSaturday() {
    return plannedTimeSaturday == null || plannedTimeSaturday.isNull();
  }


  public void setNull_PlannedTimeSaturday() {
    plannedTimeSaturday = null;
  }


  /* (non-Javadoc)
   * @see de.norvovex.pmkernel2.entities.EmployeeContract#getPlannedTimeSunday()
   */
  public double getPlannedTimeSunday() {
    if ( getNull_PlannedTimeSunday() ) {
      return 0.0;
    }
    return plannedTimeSunday.doubleValue();
  }


  /* (non-Javadoc)
   * @see de.norvovex.pmkernel2.entities.EmployeeContract#setPlannedTimeSunday(double)
   */
  public void setPlannedTimeSunday( double value ) {
    this.plannedTimeSunday = new SnapshotValue( value );
  }


  public boolean getNull_PlannedTimeSunday() {
    return plannedTimeSunday == null || plannedTimeSunday.isNull();
  }


  public void setNull_PlannedTimeSunday() {
    plannedTimeSunday = null;
  }


  /* (non-Javadoc)
   * @see de.norvovex.pmkernel2.entities.EmployeeContract#getPeriod()
   */
  public String getPeriod() {
    // Period is a string falling back to DEFAULT_Period, like the id and note, rather than to a
    // numeric zero.
    if ( getNull_Period() ) {
      return DEFAULT_Period;
    }
    return period.stringValue();
  }


  /* (non-Javadoc)
   * @see de.norvovex.pmkernel2.entities.EmployeeContract#setPeriod(java.lang.String)
   */
  public void setPeriod( String value ) {
    this.period = new SnapshotValue( value );
  }


  public boolean getNull_Period() {
    return period == null || period.isNull();
  }


  public void setNull_Period() {
    period = null;
  }


  /* (non-Javadoc)
   * @see de.norvovex.pmkernel2.entities.EmployeeContract#getMaxCapability()
   */
  public double getMaxCapability() {
    if ( getNull_MaxCapability() ) {
      return 0.0;
    }
    return maxCapability.doubleValue();
  }


  /* (non-Javadoc)
   * @see de.norvovex.pmkernel2.entities.EmployeeContract#setMaxCapability(double)
   */
  public void setMaxCapability( double value ) {
    this.maxCapability = new SnapshotValue( value );
  }


  public boolean getNull_MaxCapability() {
    return maxCapability == null || maxCapability.isNull();
  }


  public void setNull_MaxCapability() {
    maxCapability = null;
  }


  /* (non-Javadoc)
   * @see de.norvovex.pmkernel2.entities.EmployeeContract#getWorkTime()
   */
  public double getWorkTime() {
    if ( getNull_WorkTime() ) {
      return 0.0;
    }
    return workTime.doubleValue();
  }


  /* (non-Javadoc)
   * @see de.norvovex.pmkernel2.entities.EmployeeContract#setWorkTime(double)
   */
  public void setWorkTime( double value ) {
    this.workTime = new SnapshotValue( value );
  }


  public boolean getNull_WorkTime() {
    return workTime == null || workTime.isNull();
  }


  public void setNull_WorkTime() {
    workTime = null;
  }


  /* (non-Javadoc)
   * @see de.norvovex.pmkernel2.entities.EmployeeContract#getNote()
   */
  public String getNote() {
    // Note falls back to DEFAULT_Note. As with every string field, the check goes through
    // getNull_Note, so a wrapper with null content also yields the default.
    if ( getNull_Note() ) {
      return DEFAULT_Note;
    }
    return note.stringValue();
  }


  /* (non-Javadoc)
   * @see de.norvovex.pmkernel2.entities.EmployeeContract#setNote(java.lang.String)
   */
  public void setNote( String value ) {
    this.note = new SnapshotValue( value );
  }


  public boolean getNull_Note() {
    return note == null || note.isNull();
  }


  public void setNull_Note() {
    note = null;
  }


  /* (non-Javadoc)
   * @see de.norvovex.pmkernel2.entities.EmployeeContract#getMaxFlexibleTimeGrowth()
   */
  public double getMaxFlexibleTimeGrowth() {
    // Maximum flexible time growth is read like the other doubles: an unset value and a limit of
    // 0.0 both return 0.0.
    if ( getNull_MaxFlexibleTimeGrowth() ) {
      return 0.0;
    }
    return maxFlexibleTimeGrowth.doubleValue();
  }


  /* (non-Javadoc)
   * @see de.norvovex.pmkernel2.entities.EmployeeContract#setMaxFlexibleTimeGrowth(double)
   */
  public void setMaxFlexibleTimeGrowth( double value ) {
    this.maxFlexibleTimeGrowth = new SnapshotValue( value );
  }


  public boolean getNull_MaxFlexibleTimeGrowth() {
    return maxFlexibleTimeGrowth == null || maxFlexibleTimeGrowth.isNull();
  }


  public void setNull_MaxFlexibleTimeGrowth() {
    maxFlexibleTimeGrowth = null;
  }


  /* (non-Javadoc)
   * @see de.norvovex.pmkernel2.entities.EmployeeContract#getNoUnionContract()
   */
  public boolean getNoUnionContract() {
    // An unset flag reads as false, the same as an explicit false; getNull_NoUnionContract is the
    // only way to tell them apart.
    if ( getNull_NoUnionContract() ) {
      return false;
    }
    return noUnionContract.booleanValue();
  }


  /* (non-Javadoc)
   * @see de.norvovex.pmkernel2.entities.EmployeeContract#setNoUnionContract(boolean)
   */
  public void setNoUnionContract( boolean value ) {
    // Wraps the boolean, so even setNoUnionContract(false) makes the field present for has.
    this.noUnionContract = new SnapshotValue( value );
  }


  public boolean getNull_NoUnionContract() {
    return noUnionContract == null || noUnionContract.isNull();
  }


  public void setNull_NoUnionContract() {
    noUnionContract = null;
  }


  /**
   * The id is not a field of its own: getId and setId read and write the employeeContract wrapper,
   * so changing either changes both.
   */
  public String getId() {
    return getEmployeeContract();
  }


  /**
   * Writing the id replaces the employeeContract wrapper, so setId(null) leaves
   * has("employeeContract") true.
   */
  public void setId( String value ) {
    setEmployeeContract( value );
  }


  /**
   * Compares the name against each field in turn with case-sensitive equals, so names must use the
   * lower camel-case spelling below. A null name throws NullPointerException at the first
   * comparison.
   */
  public boolean has( String field ) {
    if ( field.equals( "employeeContract" ) ) {
      // Tests only whether a wrapper exists, not isNull. A field set to a null string therefore
      // counts as present while its getNull_ method returns true.
      return employeeContract != null;
    }
    if ( field.equals( "employee" ) ) {
      return employee != null;
    }
    if ( field.equals( "contractBegin" ) ) {
      return contractBegin != null;
    }
    if ( field.equals( "contractEnd" ) ) {
      return contractEnd != null;
    }
    if ( field.equals( "salary" ) ) {
      return salary != null;
    }
    if ( field.equals( "internalPrice" ) ) {
      return internalPrice != null;
    }
    if ( field.equals( "externalPrice" ) ) {
      return externalPrice != null;
    }
    if ( field.equals( "yearlyVacation" ) ) {
      return yearlyVacation != null;
    }
    if ( field.equals( "totalVacation" ) ) {
      return totalVacation != null;
    }
    if ( field.equals( "maxFlexibleWorkingHours" ) ) {
      return maxFlexibleWorkingHours != null;
    }
    if ( field.equals( "minFlexibleWorkingHours" ) ) {
      return minFlexibleWorkingHours != null;
    }
    if ( field.equals( "maxSpecialTime" ) ) {
      return maxSpecialTime != null;
    }
    if ( field.equals( "minSpecialTime" ) ) {
      return minSpecialTime != null;
    }
    if ( field.equals( "plannedTimeMonday" ) ) {
      return plannedTimeMonday != null;
    }
    if ( field.equals( "plannedTimeTuesday" ) ) {
      return plannedTimeTuesday != null;
    }
    if ( field.equals( "plannedTimeWednesday" ) ) {
      return plannedTimeWednesday != null;
    }
    if ( field.equals( "plannedTimeThursday" ) ) {
      return plannedTimeThursday != null;
    }
    if ( field.equals( "plannedTimeFriday" ) ) {
      return plannedTimeFriday != null;
    }
    if ( field.equals( "plannedTimeSaturday" ) ) {
      return plannedTimeSaturday != null;
    }
    if ( field.equals( "plannedTimeSunday" ) ) {
      return plannedTimeSunday != null;
    }
    if ( field.equals( "period" ) ) {
      return period != null;
    }
    if ( field.equals( "maxCapability" ) ) {
      return maxCapability != null;
    }
    if ( field.equals( "workTime" ) ) {
      return workTime != null;
    }
    if ( field.equals( "note" ) ) {
      return note != null;
    }
    if ( field.equals( "maxFlexibleTimeGrowth" ) ) {
      return maxFlexibleTimeGrowth != null;
    }
    if ( field.equals( "noUnionContract" ) ) {
      return noUnionContract != null;
    }
    // Any unknown name, including a differently cased one such as "Salary", returns false rather
    // than failing.
    return false;
  }


  /* (non-Javadoc)
   * @see com.cyteto.v20.entity.Entity#getEntityType()
   */
  public EntityType getEntityType() {
    // Returns null, as do getRealm, checkValid, getCaption, createView and
    // getIndividualAccessRights, so callers must handle null from each.
    return null;
  }


  /* (non-Javadoc)
   * @see com.cyteto.v20.entity.Entity#getRealm()
   */
  public EntityRealm getRealm() {
    return null;
  }


  /* (non-Javadoc)
   * @see com.cyteto.v20.entity.Entity#checkValid()
   */
  public DocumentValidity checkValid() {
    return null;
  }


  /* (non-Javadoc)
   * @see com.cyteto.v20.entity.Entity#save()
   */
  public void save() throws ApplicationException, DatastoreException {
  }


  /* (non-Javadoc)
   * @see com.cyteto.v20.entity.Entity#save(com.cyteto.v20.datastore.UpdateHints)
   */
  public void save( UpdateHints updateHints ) throws ApplicationException, DatastoreException {
  }


  /* (non-Javadoc)
   * @see com.cyteto.v20.entity.Entity#remove()
   */
  public void remove() throws ApplicationException, DatastoreException {
  }


  /* (non-Javadoc)
   * @see com.cyteto.v20.entity.Entity#getRemoveAllowed()
   */
  public boolean getRemoveAllowed() {
    // Removal is refused while update and read are allowed. The setters in this class work
    // regardless of these flags; the flags only report permissions.
    return false;
  }


  /* (non-Javadoc)
   * @see com.cyteto.v20.entity.Entity#getUpdateAllowed()
   */
  public boolean getUpdateAllowed() {
    return true;
  }


  /* (non-Javadoc)
   * @see com.cyteto.v20.entity.Entity#getCaption(boolean)
   */
  public String getCaption( boolean includeType ) {
    return null;
  }


  /* (non-Javadoc)
   * @see com.cyteto.v20.entity.Entity#reload()
   */
  public void reload() throws DatastoreException {
  }


  /**
   * This overload takes an Entity rather than Object, so it does not replace Object.equals. It
   * returns false for every argument, including the snapshot itself.
   */
  public boolean equals( Entity entity ) {
    return false;
  }


  /**
   * A snapshot is never persistent, matching the empty save, remove and reload methods, which
   * store and reload nothing.
   */
  public boolean isPersistent() {
    return false;
  }


  /* (non-Javadoc)
   * @see com.cyteto.v20.entity.Entity#getReadAllowed()
   */
  public boolean getReadAllowed() {
    return true;
  }


  /* (non-Javadoc)
   * @see com.cyteto.v20.entity.Entity#createView(com.cyteto.v20.application.Application)
   */
  public View createView( Application application ) {
    return null;
  }


  /* (non-Javadoc)
   * @see com.cyteto.v20.entity.Entity#getIndividualAccessRights()
   */
  public IndividualAccessRights getIndividualAccessRights() {
    return null;
  }


  /* (non-Javadoc)
   * @see com.cyteto.v20.entity.Entity#setIndividualAccessRights(com.cyteto.v20.access.model.IndividualAccessRights)
   */
  public void setIndividualAccessRights( IndividualAccessRights individualAccessRights ) {
  }


  /* (non-Javadoc)
   * @see com.cyteto.v20.entity.Entity#rightsHaveChanged()
   */
  public boolean rightsHaveChanged() {
    // Reports no change in rights, consistent with setIndividualAccessRights ignoring its
    // argument.
    return false;
  }

}
