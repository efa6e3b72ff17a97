/*
 * Mutable implementation of TimesheetEntry. Three constructors chain into the last one, which
 * converts the PureDate to a DateTime and stores duration, times, employee, type and the
 * job-or-presence key. Every other field starts at null or zero and is filled through setters.
 * Several setters are protected, so only subclasses and classes in this package can call them.
 * equals and hashCode both go through getKey, which combines date, employee id and key, plus both
 * times when both are set. toString and getDescriptionText give text forms for display.
 */
package de.norvovex.modules.timesheet.model;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundKey;
import com.cyteto.v20.util.time.PureDate;
import com.cyteto.v20.util.time.Time;

import de.norvovex.modules.timesheet.TimesheetConstants;
import de.norvovex.modules.timesheet.TimesheetEntry;
import de.norvovex.tracking_2.TTType;
import de.norvovex.tracking_2.TimeTrackerMessages;

public class TimesheetEntryImpl
	implements TimesheetEntry, TimesheetConstants {

	/**
	 * Starts at 0 by Java default. ImportSessionImpl processes only entries whose status is 0, so
	 * a new entry is processed unless a status is set first.
	 */
	private byte status;
	/**
	 * Starts at 0, which is PROC_INVALID, until setProcessing is called.
	 */
	private byte processing;
	private TTType type;
	private String jobOrPresence;
	private double duration;
	private String caption;
	private byte mode;
	private double assessableTime;
	private String note;
	private String internalNote;
	private DocumentLink customer;
	private DocumentLink occupation;
	private String location;
	private Document employee;
	private DateTime date;
	private DocumentLink contract;
	private DocumentLink costUnit;
	private DocumentLink ticket;
	/**
	 * Times stay null for duration-only entries. If either one is null, the entry counts as a
	 * duration entry and both times are left out of its key.
	 */
	private Time startTime;
	private Time endTime;
	
	// ------------------------------------------------------------------------
	
	public TimesheetEntryImpl( PureDate date, 
			double duration,
			Document employee,
			TTType type,
			String key ) {
		// Passes null for both times, so isDurationEntry returns true and getKey builds the
		// three-part key.
		this( date, duration, null, null, employee, type, key );
	}
	
	// ------------------------------------------------------------------------
	
	public TimesheetEntryImpl( PureDate date, 
			Time startTime,
			Time endTime,
			Document employee,
			TTType type,
			String key ) { 
		// Duration is set to 0 and is not computed from the two times.
		this( date, 0, startTime, endTime, employee, type, key );
	}
	
	// ------------------------------------------------------------------------
	
	public TimesheetEntryImpl( PureDate date,
			double duration,
			Time startTime,
			Time endTime,
			Document employee,
			TTType type,
			String key ) {
		// The entry keeps a DateTime built from the given PureDate, and the key argument becomes
		// jobOrPresence.
		this.date = new DateTime( date );
		this.duration = duration;
		this.startTime = startTime;
		this.endTime = endTime;
		this.employee = employee;
		this.type = type;
		this.jobOrPresence = key;
	}

	// ------------------------------------------------------------------------
	
	public Document getEmployee() {
		return employee;
	}

	// ------------------------------------------------------------------------
	
	public void setEmployee(Document employee) {
		this.employee = employee;
	}

	// ------------------------------------------------------------------------
	
	public DateTime getDate() {
		return date;
	}

	// ------------------------------------------------------------------------
	
	public void setDate(DateTime date) {
		// Date, employee, jobOrPresence, startTime and endTime all feed getKey. Changing any of
		// them changes equals and hashCode, so an entry already stored in a hash-based collection
		// would no longer be found under its old hash.
		this.date = date;
	}

	// ------------------------------------------------------------------------
	
	public byte getStatus() {
		return status;
	}

	// ------------------------------------------------------------------------
	
	public void setStatus( byte status ) {
		this.status = status;
	}
	
	// ------------------------------------------------------------------------
	
	public byte getProcessing() {
		return processing;
	}
	
	// ------------------------------------------------------------------------
	
	public void setProcessing( byte processing ) {
		this.processing = processing;
	}
	
	// ------------------------------------------------------------------------
	
	public TTType getType() {
		return type;
	}
	
	// ------------------------------------------------------------------------
	
	protected void setType( TTType type ) {
		this.type = type;
	}
	
	// ------------------------------------------------------------------------

	public String getJobOrPresence() {
		return jobOrPresence;
	}

	// ------------------------------------------------------------------------
	
	protected void setJobOrPresence( String jobOrPresence ) {
		this.jobOrPresence = jobOrPresence;
	}
	
	// ------------------------------------------------------------------------

	public double getDuration() {
		return duration;
	}

	// ------------------------------------------------------------------------
	
	public void setDuration( double duration ) {
		this.duration = duration;
	}
	
	// ------------------------------------------------------------------------
	
	public String getCaption() {
		return caption;
	}

	// ------------------------------------------------------------------------
	
	protected void setCaption( String caption ) {
		this.caption = caption;
	}
	
	// ------------------------------------------------------------------------
	
	public byte getMode() {
		return mode;
	}
	
	// ------------------------------------------------------------------------
	
	protected void setMode( byte mode ) {
		this.mode = mode;
	}
	
	// ------------------------------------------------------------------------

	public double getAssessableTime() {
		return assessableTime;
	}

	// ------------------------------------------------------------------------
	
	public void setAssessableTime( double assessableTime ) {
		this.assessableTime = assessableTime;
	}

	// ------------------------------------------------------------------------
	
	public String getNote() {
		return note;
	}

	// ------------------------------------------------------------------------
	
	protected void setNote( String note ) {
		this.note = note;
	}
	
	// ------------------------------------------------------------------------

	public DocumentLink getCustomer() {
		return customer;
	}

	// ------------------------------------------------------------------------
	
	protected void setCustomer( DocumentLink customer ) {
		this.customer = customer;
	}

	// ------------------------------------------------------------------------
	
	public DocumentLink getOccupation() {
		return occupation;
	}

	// ------------------------------------------------------------------------
	
	protected void setOccupation( DocumentLink occupation ) {
		this.occupation = occupation;
	}
	
	// ------------------------------------------------------------------------

	public String getLocation() {
		return location;
	}

	// ------------------------------------------------------------------------
	
	public void setLocation( String location ) {
		this.location = location;
	}
	
	// ------------------------------------------------------------------------

	public String toString() {
		// Delegates with a null Translator, which is handed on to the message's
		// toString(Translator).
		return toString( null );
	}
	
	// ------------------------------------------------------------------------
	
	public String getDescriptionText() {
		// Example: processing 1, jobOrPresence J1 and duration 2.5 give "1 <date> J1 2.5", where
		// the date part is whatever DateTime.toString returns.
		return processing + " " + date + " " + jobOrPresence + " " + duration;
	}
	
	// ------------------------------------------------------------------------

	public String toString( Translator translator ) {
		// Example: duration 2.5, key J1 and caption Dev give "2.5 J1 (Dev)
		// [type/status=<type>/<message>]". The status byte is looked up through
		// TimeTrackerMessages.get and rendered with the given translator. A null caption prints as
		// "null".
		return duration + " " + jobOrPresence + " (" + caption + ") " 
			+ "[type/status=" + type + "/" + TimeTrackerMessages.get( status ).toString( translator ) + "]";
	}
	
	// ------------------------------------------------------------------------

	public String getInternalNote() {
		return internalNote;
	}

	// ------------------------------------------------------------------------
	
	public void setInternalNote( String internalNote ) {
		this.internalNote = internalNote;
	}
	
	// ------------------------------------------------------------------------

	public DocumentLink getContract() {
		return contract;
	}

	// ------------------------------------------------------------------------
	
	public void setContract(DocumentLink contract) {
		this.contract = contract;
	}

	// ------------------------------------------------------------------------
	
	public DocumentLink getCostUnit() {
		return costUnit;
	}

	// ------------------------------------------------------------------------
	
	public void setCostUnit( DocumentLink costUnit ) {
		this.costUnit = costUnit;
	}
	
	// ------------------------------------------------------------------------
	
	public DocumentLink getTicket() {
		return ticket;
	}
	
	// ------------------------------------------------------------------------
	
	public void setTicket( DocumentLink ticket ) {
		this.ticket = ticket;
	}
	
	// ------------------------------------------------------------------------

	public boolean isDurationEntry() {
		// True when either time is missing, not only when both are. An entry with a start but no
		// end counts as a duration entry, which matches the test in createKey.
		return startTime == null || endTime == null;
	}
	
	// ------------------------------------------------------------------------
	
	public Time getStartTime() {
		return startTime;
	}
	
	// ------------------------------------------------------------------------
	
	public void setStartTime( Time startTime ) {
		this.startTime = startTime;
	}
	
	// ------------------------------------------------------------------------
	
	public Time getEndTime() {
		return endTime;
	}
	
	// ------------------------------------------------------------------------
	
	public void setEndTime( Time endTime ) {
		this.endTime = endTime;
	}
	
	// ------------------------------------------------------------------------
	
	public boolean equals( Object o ) {
		// Any TimesheetEntry implementation can compare equal, because the other object's getKey
		// is used. A null argument fails the instanceof test and gives false.
		if ( o instanceof TimesheetEntry ) {
			return getKey().equals( ( (TimesheetEntry) o ).getKey() );
		}
		else {
			return false;
		}
	}
	
	// ------------------------------------------------------------------------
	
	public Object getKey() {
		// A new key object is built on every call, from the fields' current values.
		return createKey( date, employee, jobOrPresence, startTime, endTime );
	}
	
	/**
	 * Static, so callers can build a lookup key without an entry. employee must not be null,
	 * because its id is read. Example: a duration entry keys on (date, employee id, J1), while a
	 * timed entry adds its start and end time as the fourth and fifth parts.
	 */
	public static Object createKey( DateTime date, Document employee,
			String jobOrPresence, Time startTime, Time endTime ) {
		if ( startTime == null || endTime == null ) {
			return new SimpleCompoundKey( date, employee.getId(), jobOrPresence );
		}
		else {
			return new SimpleCompoundKey( date, employee.getId(), jobOrPresence,
					startTime, endTime );
		}
	}
	
	// ------------------------------------------------------------------------
	
	public int hashCode() {
		// Stays consistent with equals because both are derived from the same getKey value.
		return getKey().hashCode();
	}

}
