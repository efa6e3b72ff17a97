package com.cyteto.excomm.sync.exchange;

import com.cyteto.syncengine.EastItem;

import java.util.Date;
import java.util.List;

/**
 * An Exchange appointment as the sync sees it: subject, times and attendees by email address.
 */
public interface AppointmentItem extends EastItem {

	/**
	 * A new list on each call; changing it does not change the appointment.
	 */
	List<String> getRequiredAttendees();

	void addAttendee( String email ) throws Exception;

	void removeAttendee( String email ) throws Exception;

	/**
	 * Email address of the organizer, or null when unknown.
	 */
	String getOrganizer();

	/**
	 * The implementation returns null when start or end cannot be read.
	 */
	Date getStart();

	void setStart( Date start ) throws Exception;

	Date getEnd();

	void setEnd( Date end ) throws Exception;

	String getSubject();

	void setSubject( String subject ) throws Exception;

}
