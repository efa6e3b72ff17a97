/*
 * Describes one imported timesheet row: the employee document, the date, either a start and end
 * time or only a duration, a type with a job or presence key, free texts, and links to customer,
 * occupation, contract, cost unit and ticket. Status, processing, duration, assessable time and
 * location can be changed through this interface. All other fields are read-only here. getKey
 * supplies the value used to match entries against each other.
 */
package de.norvovex.modules.timesheet;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.time.Time;

import de.norvovex.tracking_2.TTType;

/**
 * Inherits the PROC_ codes from TimesheetConstants, so implementers can use them unqualified.
 * ImportSessionImpl.check passes an entry to the model only when getStatus returns 0.
 * TimesheetEntryImpl derives both equals and hashCode from getKey. Any field that feeds the key
 * therefore also decides whether two entries count as the same.
 */
public interface TimesheetEntry 
	extends TimesheetConstants {
	
	/**
	 * Returns the status of the entry.
	 */
	public byte getStatus();

	// ------------------------------------------------------------------------
	
	public void setStatus( byte status );
	
	// ------------------------------------------------------------------------
	
	public byte getProcessing();
	
	// ------------------------------------------------------------------------
	
	public void setProcessing( byte processing );
	
	// ------------------------------------------------------------------------
	
	public DateTime getDate();
	
	// ------------------------------------------------------------------------
	
	public Document getEmployee();
	
	// ------------------------------------------------------------------------
	
	public TTType getType();
	
	// ------------------------------------------------------------------------
	
	public String getJobOrPresence();
	
	// ------------------------------------------------------------------------
	
	public byte getMode();
	
	// ------------------------------------------------------------------------
	
	public double getDuration();
	
	// ------------------------------------------------------------------------
	
	public void setDuration( double duration );
	
	// ------------------------------------------------------------------------
	
	public String getCaption();
	
	// ------------------------------------------------------------------------
	
	public double getAssessableTime();
	
	// ------------------------------------------------------------------------
	
	public void setAssessableTime( double assessableTime );
	
	// ------------------------------------------------------------------------
	
	public String getNote();
	
	// ------------------------------------------------------------------------
	
	public String getInternalNote();
	
	// ------------------------------------------------------------------------
	
	public DocumentLink getCustomer();
	
	// ------------------------------------------------------------------------
	
	public DocumentLink getOccupation();
	
	// ------------------------------------------------------------------------
	
	public String getLocation();
	
	// ------------------------------------------------------------------------
	
	public void setLocation( String location );
	
	// ------------------------------------------------------------------------
	
	public DocumentLink getContract();
	
	// ------------------------------------------------------------------------
	
	public String getDescriptionText();
	
	// ------------------------------------------------------------------------
	
	public DocumentLink getCostUnit();
	
	// ------------------------------------------------------------------------
	
	public DocumentLink getTicket();
	
	// ------------------------------------------------------------------------
	
	/**
	 * Returns true if this entry does not have a start / end time,
	 * but only a duration.
	 */
	public boolean isDurationEntry();
	
	// ------------------------------------------------------------------------
	
	public Time getStartTime();
	
	// ------------------------------------------------------------------------
	
	public Time getEndTime();
	
	// ------------------------------------------------------------------------
	
	public Object getKey();

}
