/*
 * Byte codes, 0 to 5, naming how an imported entry is to be processed.
 */
package de.norvovex.modules.timesheet;

public interface TimesheetConstants {
	
	public static final byte PROC_INVALID	= 0;
	
	public static final byte PROC_INSERT = 1;
	
	public static final byte PROC_UPDATE = 2;
	
	public static final byte PROC_ADD = 3;
	
	public static final byte PROC_DELETE = 4;
	
	public static final byte PROC_NONE = 5;

}
