/*
 * Helpers for syncing Projectile calendar entries with Exchange appointments. The two copyValues
 * methods copy attendees, start, end and subject in opposite directions, translating employee ids
 * and email addresses through an EmailMapper. An end time exactly at midnight is moved one day
 * forward on the way to Exchange and one day back on the way to Projectile. Other helpers load
 * appointments with a text body, pick the first employee who has an Exchange account, and probe a
 * module's Exchange connection into a ModuleStatus.
 */
package com.cyteto.excomm.sync.exchange;

import com.cyteto.excomm.config.ModuleConfig;
import com.cyteto.excomm.service.ExchangeServiceFactory;
import com.cyteto.excomm.status.ExchangeStatus;
import com.cyteto.excomm.status.ModuleStatus;
import com.cyteto.excomm.sync.projectile.CalendarItem;
import com.cyteto.excomm.sync.projectile.EmailManager;
import com.cyteto.excomm.sync.projectile.EmailMapper;
import com.cyteto.syncengine.EastItem;
import com.cyteto.syncengine.WestItem;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.time.Time;

import de.norvovex.api.hr.Employee;
import de.norvovex.api.team.CalendarEntry;
import de.norvovex.restclient.RestClientException;
import de.norvovex.restclient.hr.EmployeeManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.BodyType;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.service.folder.CalendarFolder;
import microsoft.exchange.webservices.data.core.service.item.Appointment;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.Mailbox;

public class ExchangeUtils {

	
	/**
	 * First-class properties with the body requested as plain text; AppointmentManager.get and
	 * loadFully use it.
	 */
	public static PropertySet PLAINTEXT = new PropertySet( BasePropertySet.FirstClassProperties );
	static {
		PLAINTEXT.setRequestedBodyType(BodyType.Text);
	}

	
	
	public static void copyValues( CalendarItem calendarItem, AppointmentItem to, EmailMapper emailMapper ) throws Exception {
		
		CalendarEntry from = calendarItem.getCalendarEntry();
		
		// Employees with no email mapping are skipped; the linked set drops duplicate addresses
		// and keeps their order.
		Set<String> fromAttendees = new LinkedHashSet<String>();
		for (String employeeId : from.getEmployees()) {
			String emailAddress = emailMapper.getEmailForEmployee(employeeId);
			if (emailAddress != null) {
				fromAttendees.add(emailAddress);
			}
		}
		
		Set<String> toAttendees = new LinkedHashSet<String>();
		for (String attendeeEmail : to.getRequiredAttendees()) {
			toAttendees.add(attendeeEmail);
		}
		
		// Removals are applied before additions, using the collections EmailManager derives from
		// the two attendee sets.
		Collection<String> toAdd = EmailManager.findToAdd(fromAttendees, toAttendees);
		Collection<String> toRemove = EmailManager.findToRemove(fromAttendees, toAttendees);
		for (String email : toRemove) {
			to.removeAttendee(email);
		}
		for (String email : toAdd) {
			to.addAttendee(email);
		}
		Date start = from.getStart();
		Date end = from.getEnd();
		// For example, an entry ending at 00:00 on the 5th is sent to Exchange as ending at 00:00
		// on the 6th.
		if (isMidnight(end)) {
			end = nextDay(end);
		}
		to.setStart(start);
		to.setEnd(end);
		// The appointment subject is taken from the entry's TimeEntry_Name.
		to.setSubject(from.getTimeEntry_Name());
		
	}
	
	
	public static void copyValues( EastItem from, WestItem to, 
			boolean initialize,  
			EmailMapper emailManager ) {
		
		AppointmentItem appointment = (AppointmentItem)from;
		CalendarEntry calendarEntry = ((CalendarItem)to).getCalendarEntry();
		
		List<String> attendeeEmails;
		attendeeEmails = appointment.getRequiredAttendees();
		String organizer = appointment.getOrganizer();
		// The organizer counts as an attendee too, added once if not already listed.
		if ( organizer != null && !attendeeEmails.contains(organizer) ) {
			attendeeEmails.add(organizer);
		}
		
		List<String> fromAttendees = new ArrayList<String>();
		for (String attendeeEmail : attendeeEmails) {
			String employeeId = emailManager.getEmployeeForEmail(attendeeEmail);
			// Addresses that map to no employee are dropped, and each employee id is kept once.
			if (employeeId != null && ! fromAttendees.contains(employeeId)) {
				fromAttendees.add(employeeId);
			}
		}
		
		Set<String> toAttendees = new HashSet<String>();
		
		// A null employee list on the entry is treated as empty.
		if (calendarEntry.getEmployees() != null) {
			toAttendees.addAll(calendarEntry.getEmployees());
		}
		
		Collection<String> toAdd = EmailManager.findToAdd(fromAttendees, toAttendees);
		Collection<String> toRemove = EmailManager.findToRemove(fromAttendees, toAttendees);
		for (String id : toRemove) {
			toAttendees.remove(id);
		}
		for (String id : toAdd) {
			toAttendees.add(id);
		}
		
		// The list is built from a HashSet, so the written employee order is not defined.
		calendarEntry.setEmployees(new ArrayList<String>(toAttendees));
		
		Date start = appointment.getStart();
		Date end = appointment.getEnd();
		// Round trip: an entry ending at 00:00 on the 6th goes to Exchange as 00:00 on the 7th and
		// comes back as 00:00 on the 6th.
		if (isMidnight(end) && end.compareTo(start) > 0) {
			// Bug workaround. End should be midnight, but it is stored as next-day midnight.
			// Do that only, though, if end is after start. 
			end = previousDay(end);
		}
		calendarEntry.setStart(start);
		calendarEntry.setEnd(end);
		
		String description = appointment.getSubject();
		// Type and category are set only when initialize is true; otherwise the entry keeps its
		// existing values.
		if (initialize) {
			calendarEntry.setType("TimeEntry");
			calendarEntry.setTimeEntry_Category("Intern");
		}
		
		calendarEntry.setTimeEntry_Name(description);
		
	}

	
	private static Date nextDay( Date end ) {
		DateTime localTime = new DateTime(end);
		// nextDay and previousDay are meant as opposite shifts.
		localTime.add( Calendar.DATE, 1);
		return localTime.getTime();
	}

	
	private static Date previousDay( Date end ) {
		DateTime localTime = new DateTime(end);
		localTime.add( Calendar.DATE, -1);
		return localTime.getTime();
	}

	
	private static boolean isMidnight( Date end ) {
		// Midnight means the Time helper reports exactly zero milliseconds since midnight, so
		// 00:00:00.001 does not count.
		return new Time(end).getMilliSinceMidnight() == 0;
	}

	
	public static void loadFully( Appointment appointment ) throws Exception {
		// Reloads the appointment's first-class properties with the body as text.
		appointment.load(PLAINTEXT);
	}


	/**
	 * Returns the first email of an employee of which an exchange account exists.
	 * If no account is found, null is returned.
	 * @param calendarEntry The calendar entry for which to find the account
	 * @return The email
	 */
	public static String findAccount( CalendarEntry calendarEntry, String module, EmployeeManager employeeManager, AccountManager accountManager ) {
		// Employees are tried in the entry's order, and the first whose email is among the
		// module's accounts wins.
		for (String employeeId : calendarEntry.getEmployees()) {
			try {
				Employee employee = employeeManager.get(employeeId);
				if (employee != null) {
					String email = employee.getEmail();
					if (accountManager.getAccounts(module).contains(email)) {
						return email;
					}
				}
			} catch (RestClientException ex) {
				ex.printStackTrace();
			}
		}
		return null;
	}


	/**
	 * Tests the connection to Exchange. 
	 */
	public static void testConnection(ModuleConfig module, ModuleStatus status) {
		// Probes the calendar folder of the module's configured Exchange user.
		String account = module.getExchange().getUser();
		Mailbox mailbox = new Mailbox(account);
		FolderId folderId = new FolderId(WellKnownFolderName.Calendar, mailbox);
		
		// A new factory is built for each test, separate from any factory the sync uses.
		ExchangeServiceFactory exchangeServiceFactory = new ExchangeServiceFactory(module.getExchange());
		
		try {
			CalendarFolder folder = CalendarFolder.bind( exchangeServiceFactory.getService(), folderId );
			// A null bind result and a thrown error both mark NO_CONNECTION; only the message
			// added differs.
			if (folder == null) {
				status.setExchange(ExchangeStatus.NO_CONNECTION);
				status.getMessages().add("Cannot open calendar for user " + account);
			} else {
				status.setExchange(ExchangeStatus.OK);
			}
		} catch (Exception ex) {
			status.setExchange(ExchangeStatus.NO_CONNECTION);
			status.getMessages().add(ex.getMessage());
		}
		
	}
	
	
}
