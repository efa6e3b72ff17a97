package de.norvovex.modules.timesheet;

/**
 * Lifecycle is setProvider and setTimesheetModel, then read, then save; read fails unless both are
 * set.
 */
public interface ImportSession {
	
	public void setProvider( DataProvider provider );
	
	public void setTimesheetModel( TimesheetModel model );
	
	/**
	 * Reads data from the provider.
	 */
	public void read() throws Exception;
	
	/** 
	 * Returns the items that were read.
	 */
	public TimesheetEntry[] getItems();
	
	/**
	 * Check the data if it can be imported
	 */
	public void check() throws Exception;
	
	/**
	 * Save the changes.
	 */
	public void save() throws Exception;

}
