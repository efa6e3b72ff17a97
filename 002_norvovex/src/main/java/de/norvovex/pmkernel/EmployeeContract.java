package de.norvovex.pmkernel;

import java.util.Date;

/**
 * A contract of an employee
 */
public interface EmployeeContract extends Entity {
	
	/**
	 * Returns the begin date of the contract
	 */
	public Date getBegin ();
	
	/**
	 * Returns the end date of the contract
	 */
	public Date getEnd ();
	
	/**
	 * Returns true, if the contract has a cost center
	 */
	public boolean getHasCostCenter ();
	
	/**
	 * Returns the cost center if the contract has one
	 */
	public CostCenter getCostCenter ();
	
	/**
	 * Returns true, if the contract has an SAP effort type string
	 */
	public boolean getHasSapEffortType ();
	
	/**
	 * Returns the SAP effort type string if the contract has one
	 */
	public String getSapEffortType ();

	/**
	 * Returns the maximum capability of this employee
	 */
	public double getMaxCapability ();

	/**
	 * Returns the working time in hours per day
	 */
	public double getWorkTime ();

	/**
	 * Returns true, if weekday capacities are set
	 */
	public boolean getHasWeekdayCapacities ();

	/**
	 * Capacity for one day of the week, used when weekday capacities are set.
	 */
	public double getWeekdayCapacity (int dayOfWeek);

	public double getPlannedTimeMonday ();
	
	public double getPlannedTimeTuesday ();
	
	public double getPlannedTimeWednesday ();
	
	public double getPlannedTimeThursday ();
	
	public double getPlannedTimeFriday ();
	
	public double getPlannedTimeSaturday ();
	
	public double getPlannedTimeSunday ();
	
	/**
	 * Total vacation is only meaningful when this returns true.
	 */
	public boolean getHasTotalVacation ();
	
	public double getYearlyVacation ();
	
	public double getTotalVacation ();
	
	/**
	 * Yearly salary is only meaningful when this returns true.
	 */
	public boolean getHasYearlySalary ();
	
	public double getYearlySalary ();
	
	/**
	 * Returns the employee that owns this contract
	 */
	public Employee getEmployee ();
	
	public double getSalary ();
	
	public String getSection ();
	
}
