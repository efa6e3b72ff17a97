package de.norvovex.modules.timesheet;

import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.util.DateTime;

import java.util.List;
import java.util.Set;

/**
 * Holds the entries of one import session for the employees and date span set by the session.
 */
public interface TimesheetModel 
	extends TimesheetConstants {
	
	/**
	 * Returns the start day of the import session. 
	 */
	public DateTime getStart();
	
	// ------------------------------------------------------------------------
	
	public void setStart( DateTime start );
	
	// ------------------------------------------------------------------------
	
	/**
	 * Returns the end day of the import session.
	 */
	public DateTime getEnd();
	
	// ------------------------------------------------------------------------
	
	public void setEnd( DateTime end );
	
	// ------------------------------------------------------------------------
	
	/**
	 * Returns all employees occurring in the import session.
	 */
	public Set getEmployees();
	
	// ------------------------------------------------------------------------

	public void addEmployee( Document employee );
	
	// ------------------------------------------------------------------------
	
	/** 
	 * Returns all entries for a specific date / employee
	 */
	public List getEntries( DateTime date, Document employee );
	
	// ------------------------------------------------------------------------

	public byte processEntry( TimesheetEntry entry );
	
	// ------------------------------------------------------------------------
	
	/**
	 * Saves the imported data.
	 */
	public void save() throws ApplicationException, DatastoreException;
	
	// ------------------------------------------------------------------------
	
	/**
	 * Finds an entry in the model
	 */
	public TimesheetEntry findEntry( TimesheetEntry entry );
	
	// ------------------------------------------------------------------------
	
	public void clear();

}
