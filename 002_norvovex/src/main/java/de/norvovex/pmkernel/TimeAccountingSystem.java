package de.norvovex.pmkernel;

import java.util.Date;

/**
 * The interface allowing the time book system to interface with other systems
 * which administrate working time.
 */
public interface TimeAccountingSystem {

	/**
	 * Returns the remaining holiday of the given employee until the given date.
	 * 
	 * @param emp
	 *            the Employee to be checked.
	 * @param date
	 *            the date up to which the remaining holiday is determined.
	 * @return remaining holiday of this Employee until the Date.
	 */
	public double getRemainingHolidayUntil(Employee emp, Date date);
}
