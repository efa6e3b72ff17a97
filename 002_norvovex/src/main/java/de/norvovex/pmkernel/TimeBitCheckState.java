package de.norvovex.pmkernel;

/**
 * The check state of a day for an employee in the time book.
 */
public enum TimeBitCheckState {
	/**
	 * Each day of an employee is either CHECKED or UNCHECKED.
	 */
	CHECKED, UNCHECKED;
}
