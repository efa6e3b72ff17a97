/*
 * Reads and writes go straight to the wrapped Appointment. The setters and attendee changes alter
 * only the object in memory and save nothing. The subject, time, organizer and timestamp getters
 * turn library exceptions into null or 0, so the checksum of a new or partly loaded appointment
 * can still be computed. getId and getRequiredAttendees rethrow as RuntimeException instead.
 */
package com.cyteto.excomm.sync.exchange;

import com.cyteto.excomm.utils.Checksum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import microsoft.exchange.webservices.data.core.service.item.Appointment;
import microsoft.exchange.webservices.data.property.complex.Attendee;

/**
 * AppointmentItem over an ews-java-api Appointment. The checksum covers subject, start and end (to
 * the second) and the sorted attendees.
 */
public class ExchangeAppointmentItem implements AppointmentItem {

	private Appointment appointment;


	public ExchangeAppointmentItem( Appointment appointment ) {
		this.appointment = appointment;
	}


	public Appointment getAppointment() {
		return appointment;
	}


	@Override
	public String getId() {
		try {
			// Null for an appointment that has no id yet.
			return appointment.getId() == null ? null : appointment.getId().getUniqueId();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}


	@Override
	public long getTimestamp() {
		try {
			// Milliseconds since the epoch; 0 both when no time is set and when reading it fails.
			return appointment.getLastModifiedTime() == null ? 0 : appointment.getLastModifiedTime().getTime();
		} catch (Exception ex) {
			// a new appointment has no modification time yet
			return 0;
		}
	}


	@Override
	public String getChecksum() {
		List<String> values = new ArrayList<String>();
		values.add(getSubject());
		// Truncating to seconds means 12:00:00.100 and 12:00:00.900 give the same value, so
		// sub-second differences leave the checksum unchanged.
		values.add(seconds(getStart()));
		values.add(seconds(getEnd()));
		List<String> attendees = getRequiredAttendees();
		// Sorting makes attendee order irrelevant, and it sorts a new list, leaving the
		// appointment alone. The comparison is case-sensitive, so "A@x" and "a@x" give different
		// checksums.
		Collections.sort(attendees);
		values.addAll(attendees);
		return String.valueOf(Checksum.crc(values));
	}


	@Override
	public List<String> getRequiredAttendees() {
		List<String> list = new ArrayList<String>();
		try {
			for (Attendee attendee : appointment.getRequiredAttendees()) {
				list.add(attendee.getAddress());
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		return list;
	}


	@Override
	public void addAttendee( String email ) throws Exception {
		appointment.getRequiredAttendees().add(email);
	}


	@Override
	public void removeAttendee( String email ) throws Exception {
		Attendee found = null;
		for (Attendee attendee : appointment.getRequiredAttendees()) {
			// Matches case-insensitively. If several attendees match, the loop keeps the last one,
			// and only that one is removed.
			if (email.equalsIgnoreCase(attendee.getAddress())) {
				found = attendee;
			}
		}
		if (found != null) {
			appointment.getRequiredAttendees().remove(found);
		}
	}


	@Override
	public String getOrganizer() {
		try {
			return appointment.getOrganizer() == null ? null : appointment.getOrganizer().getAddress();
		} catch (Exception ex) {
			// not loaded for a new appointment
			return null;
		}
	}


	@Override
	public Date getStart() {
		try {
			return appointment.getStart();
		} catch (Exception ex) {
			return null;
		}
	}


	@Override
	public void setStart( Date start ) throws Exception {
		appointment.setStart(start);
	}


	@Override
	public Date getEnd() {
		try {
			return appointment.getEnd();
		} catch (Exception ex) {
			return null;
		}
	}


	@Override
	public void setEnd( Date end ) throws Exception {
		appointment.setEnd(end);
	}


	@Override
	public String getSubject() {
		try {
			return appointment.getSubject();
		} catch (Exception ex) {
			return null;
		}
	}


	@Override
	public void setSubject( String subject ) throws Exception {
		appointment.setSubject(subject);
	}


	private static String seconds( Date date ) {
		return date == null ? null : String.valueOf(date.getTime() / 1000);
	}

}
