/*
 * Declares the settings a data provider reads while parsing its source: the date, time and
 * duration patterns, whether durations count minutes, the script as text or as a file, and two
 * job-related flags.
 */
package de.norvovex.modules.timesheet;

import java.io.File;

/**
 * Provides configuration data to the provider
 */
public interface ProviderConfiguration {

	/**
	 * TimesheetModule answers this with a dotted day, month, year pattern when the configuration
	 * leaves the format null.
	 */
	public String getDateFormat();
	
	// ------------------------------------------------------------------------
	
	public String getTimeFormat();
	
	// ------------------------------------------------------------------------
	
	public String getDurationFormat();
	
	// ------------------------------------------------------------------------
	
	public boolean getDurationIsMinutes();
	
	// ------------------------------------------------------------------------
	
	public String getScript();
	
	// ------------------------------------------------------------------------
	
	public File getScriptFile();
	
	// ------------------------------------------------------------------------
	
	public boolean getDefaultIsJob();
	
	// ------------------------------------------------------------------------
	
	public boolean getUseJobKey();
	
}
