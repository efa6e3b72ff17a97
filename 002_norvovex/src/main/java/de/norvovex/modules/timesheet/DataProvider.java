package de.norvovex.modules.timesheet;

/**
 * Data from various sources can be imported. A data provider
 * provides the functionality to read the data from a specific
 * source.
 */
public interface DataProvider {
	
	/**
	 * The provider keeps this configuration and uses it to read its source.
	 */
	public void setConfig( ProviderConfiguration config );
	
	/**
	 * Reads data from the source
	 */
	public TimesheetEntry[] read() throws Exception;

}
