/*
 * Declares the accessor contract for an employee contract record, an Entity that ties one Employee
 * to contract dates, money amounts, vacation figures, time limits, a planned time for each
 * weekday, and a few text and flag properties. Every property has the same five-part shape: a
 * DEFAULT_ constant, a typed getter, a setter, a getNull_ test, and a setNull_ call that marks the
 * property as null. Only the Employee getter declares a checked exception. The interface declares
 * no order in which these calls must be made.
 */
package de.norvovex.pmkernel2.entities;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.entity.Entity;

import java.util.Date;

public interface EmployeeContract extends Entity {

    /**
     * The default for this String property is null itself, so a default value and a cleared one
     * cannot be told apart by value alone. getNull_EmployeeContract is the declared way to ask
     * whether the property is marked null.
     */
    public static final String DEFAULT_EmployeeContract = null;

    public String getEmployeeContract();
    public void setEmployeeContract( String EmployeeContract );
    public boolean getNull_EmployeeContract();
    public void setNull_EmployeeContract();

    public static final Employee DEFAULT_Employee = null;

    /**
     * The Employee getter declares the checked DataNotFoundException from the datastore package,
     * so every caller must catch or rethrow it. None of the scalar getters in this interface
     * declares a checked exception.
     */
    public Employee getEmployee() throws DataNotFoundException;
    public void setEmployee( Employee Employee );
    public boolean getNull_Employee();
    public void setNull_Employee();

    /**
     * ContractBegin and ContractEnd are separate Date properties, both defaulting to null. Nothing
     * declared here requires the begin to lie before the end.
     */
    public static final Date DEFAULT_ContractBegin = null;

    public Date getContractBegin();
    public void setContractBegin( Date ContractBegin );
    public boolean getNull_ContractBegin();
    public void setNull_ContractBegin();

    public static final Date DEFAULT_ContractEnd = null;

    public Date getContractEnd();
    public void setContractEnd( Date ContractEnd );
    public boolean getNull_ContractEnd();
    public void setNull_ContractEnd();

    /**
     * Salary is a primitive double, which can never be null, so getSalary alone cannot show that
     * the value is absent. getNull_Salary and setNull_Salary carry that state. The same holds for
     * every double property below.
     */
    public static final double DEFAULT_Salary = 0.0;

    public double getSalary();
    public void setSalary( double Salary );
    public boolean getNull_Salary();
    public void setNull_Salary();

    public static final double DEFAULT_InternalPrice = 0.0;

    public double getInternalPrice();
    public void setInternalPrice( double InternalPrice );
    public boolean getNull_InternalPrice();
    public void setNull_InternalPrice();

    public static final double DEFAULT_ExternalPrice = 0.0;

    public double getExternalPrice();
    public void setExternalPrice( double ExternalPrice );
    public boolean getNull_ExternalPrice();
    public void setNull_ExternalPrice();

    public static final double DEFAULT_YearlyVacation = 0.0;

    public double getYearlyVacation();
    public void setYearlyVacation( double YearlyVacation );
    public boolean getNull_YearlyVacation();
    public void setNull_YearlyVacation();

    public static final double DEFAULT_TotalVacation = 0.0;

    public double getTotalVacation();
    public void setTotalVacation( double TotalVacation );
    public boolean getNull_TotalVacation();
    public void setNull_TotalVacation();

    /**
     * Each Max/Min pair, such as MaxFlexibleWorkingHours and MinFlexibleWorkingHours, is two
     * unrelated properties that both default to 0.0. No ordering between them is declared, so
     * nothing shown rejects a minimum set above its maximum.
     */
    public static final double DEFAULT_MaxFlexibleWorkingHours = 0.0;

    public double getMaxFlexibleWorkingHours();
    public void setMaxFlexibleWorkingHours( double MaxFlexibleWorkingHours );
    public boolean getNull_MaxFlexibleWorkingHours();
    public void setNull_MaxFlexibleWorkingHours();

    public static final double DEFAULT_MinFlexibleWorkingHours = 0.0;

    public double getMinFlexibleWorkingHours();
    public void setMinFlexibleWorkingHours( double MinFlexibleWorkingHours );
    public boolean getNull_MinFlexibleWorkingHours();
    public void setNull_MinFlexibleWorkingHours();

    public static final double DEFAULT_MaxSpecialTime = 0.0;

    public double getMaxSpecialTime();
    public void setMaxSpecialTime( double MaxSpecialTime );
    public boolean getNull_MaxSpecialTime();
    public void setNull_MaxSpecialTime();

    public static final double DEFAULT_MinSpecialTime = 0.0;

    public double getMinSpecialTime();
    public void setMinSpecialTime( double MinSpecialTime );
    public boolean getNull_MinSpecialTime();
    public void setNull_MinSpecialTime();

    /**
     * Planned times are seven parallel properties, one per weekday, each with its own 0.0 default
     * and null flag. A weekly total has to be summed by the caller from the seven getters. For
     * example, 8.0 on each of Monday to Friday plus 0.0 on Saturday and Sunday gives 40.0.
     */
    public static final double DEFAULT_PlannedTimeMonday = 0.0;

    public double getPlannedTimeMonday();
    public void setPlannedTimeMonday( double PlannedTimeMonday );
    public boolean getNull_PlannedTimeMonday();
    public void setNull_PlannedTimeMonday();

    public static final double DEFAULT_PlannedTimeTuesday = 0.0;

    public double getPlannedTimeTuesday();
    public void setPlannedTimeTuesday( double PlannedTimeTuesday );
    public boolean getNull_PlannedTimeTuesday();
    public void setNull_PlannedTimeTuesday();

    public static final double DEFAULT_PlannedTimeWednesday = 0.0;

    public double getPlannedTimeWednesday();
    public void setPlannedTimeWednesday( double PlannedTimeWednesday );
    public boolean getNull_PlannedTimeWednesday();
    public void setNull_PlannedTimeWednesday();

    public static final double DEFAULT_PlannedTimeThursday = 0.0;

    public double getPlannedTimeThursday();
    public void setPlannedTimeThursday( double PlannedTimeThursday );
    public boolean getNull_PlannedTimeThursday();
    public void setNull_PlannedTimeThursday();

    public static final double DEFAULT_PlannedTimeFriday = 0.0;

    public double getPlannedTimeFriday();
    public void setPlannedTimeFriday( double PlannedTimeFriday );
    public boolean getNull_PlannedTimeFriday();
    public void setNull_PlannedTimeFriday();

    public static final double DEFAULT_PlannedTimeSaturday = 0.0;

    public double getPlannedTimeSaturday();
    public void setPlannedTimeSaturday( double PlannedTimeSaturday );
    public boolean getNull_PlannedTimeSaturday();
    public void setNull_PlannedTimeSaturday();

    public static final double DEFAULT_PlannedTimeSunday = 0.0;

    public double getPlannedTimeSunday();
    public void setPlannedTimeSunday( double PlannedTimeSunday );
    public boolean getNull_PlannedTimeSunday();
    public void setNull_PlannedTimeSunday();

    /**
     * Period is a free String, and the interface fixes no allowed values for it.
     */
    public static final String DEFAULT_Period = null;

    public String getPeriod();
    public void setPeriod( String Period );
    public boolean getNull_Period();
    public void setNull_Period();

    public static final double DEFAULT_MaxCapability = 0.0;

    public double getMaxCapability();
    public void setMaxCapability( double MaxCapability );
    public boolean getNull_MaxCapability();
    public void setNull_MaxCapability();

    public static final double DEFAULT_WorkTime = 0.0;

    public double getWorkTime();
    public void setWorkTime( double WorkTime );
    public boolean getNull_WorkTime();
    public void setNull_WorkTime();

    public static final String DEFAULT_Note = null;

    public String getNote();
    public void setNote( String Note );
    public boolean getNull_Note();
    public void setNull_Note();

    public static final double DEFAULT_MaxFlexibleTimeGrowth = 0.0;

    public double getMaxFlexibleTimeGrowth();
    public void setMaxFlexibleTimeGrowth( double MaxFlexibleTimeGrowth );
    public boolean getNull_MaxFlexibleTimeGrowth();
    public void setNull_MaxFlexibleTimeGrowth();

    /**
     * NoUnionContract is a primitive boolean defaulting to false. A false from the getter can
     * therefore mean either an explicit false or a property marked null, and only
     * getNull_NoUnionContract separates the two.
     */
    public static final boolean DEFAULT_NoUnionContract = false;

    public boolean getNoUnionContract();
    public void setNoUnionContract( boolean NoUnionContract );
    public boolean getNull_NoUnionContract();
    public void setNull_NoUnionContract();

}
