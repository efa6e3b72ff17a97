/*
 * Holds one uploaded timesheet row as a mutable bean: each value is stored and returned exactly as
 * set, with no parsing, trimming or checks, so any conversion happens where it is mapped to an
 * entry.
 */
package de.norvovex.modules.timesheet.provider;

/**
 * One line of an uploaded timesheet as read from the file, every value as the file gives it (the
 * date and times as text, yes/no flags as text), before it is mapped to a timesheet entry.
 */
public class RawEntry {

	private String processing;
	private String date;
	/**
	 * Start, end and duration are stored independently; nothing here checks that duration matches
	 * the gap between start and end.
	 */
	private String start;
	private String end;
	/**
	 * Boxed Double, so a row without a duration keeps null rather than zero; callers that unbox it
	 * must handle that.
	 */
	private Double duration;
	private String name;
	private String employee;
	/**
	 * Employee, name and the split first and last names are separate fields with no link kept
	 * between them.
	 */
	private String firstName;
	private String lastName;
	/**
	 * Flag texts are not interpreted here; which strings count as yes is up to the caller.
	 */
	private String isJob;
	private String isPresence;
	private String note;
	private String location;

	public void setProcessing( String processing ) {
		this.processing = processing;
	}

	public String getDate() {
		return date;
	}

	public void setDate( String date ) {
		this.date = date;
	}

	public String getStart() {
		return start;
	}

	public void setStart( String start ) {
		this.start = start;
	}

	public String getEnd() {
		return end;
	}

	public void setEnd( String end ) {
		this.end = end;
	}

	public Double getDuration() {
		return duration;
	}

	public void setDuration( Double duration ) {
		this.duration = duration;
	}

	public String getName() {
		return name;
	}

	public void setName( String name ) {
		this.name = name;
	}

	public String getEmployee() {
		return employee;
	}

	public void setEmployee( String employee ) {
		this.employee = employee;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName( String firstName ) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName( String lastName ) {
		this.lastName = lastName;
	}

	public String getIsJob() {
		return isJob;
	}

	public void setIsJob( String isJob ) {
		this.isJob = isJob;
	}

	public String getIsPresence() {
		return isPresence;
	}

	public void setIsPresence( String isPresence ) {
		this.isPresence = isPresence;
	}

	public String getNote() {
		return note;
	}

	public void setNote( String note ) {
		this.note = note;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation( String location ) {
		this.location = location;
	}

}
