/*
 * Wraps EWS calls on one mailbox's calendar folder: creating, binding, searching, saving, updating
 * and hard-deleting appointments. Each call takes the service from the shared
 * ExchangeServiceFactory, so the connection is renewed once its keepalive expires. Both searches
 * pass their results through filter, which by default drops appointments whose state value is
 * above 1.
 */
package com.cyteto.excomm.sync.exchange;

import com.cyteto.excomm.service.ExchangeServiceFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.service.ConflictResolutionMode;
import microsoft.exchange.webservices.data.core.enumeration.service.DeleteMode;
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException;
import microsoft.exchange.webservices.data.core.service.folder.CalendarFolder;
import microsoft.exchange.webservices.data.core.service.item.Appointment;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.ItemId;
import microsoft.exchange.webservices.data.property.complex.Mailbox;
import microsoft.exchange.webservices.data.search.CalendarView;
import microsoft.exchange.webservices.data.search.FindItemsResults;

import org.joda.time.DateTime;

/**
 * Exchange appointment management for a single account.
 *
 */
public class AppointmentManager {

	
	private ExchangeServiceFactory exchangeServiceFactory;
	/**
	 * Calendar folder of the account's mailbox, fixed at construction; insert, both searches and
	 * accountExists use it.
	 */
	private FolderId folderId;
	private String account;
	/**
	 * Defaults to true; the setter lets callers switch off filtering of search results.
	 */
	private boolean filterCancelledAndReceived = true;
	

	public AppointmentManager( ExchangeServiceFactory exchangeServiceFactory, String account ) {
		this.exchangeServiceFactory = exchangeServiceFactory;
		this.account = account;
		Mailbox mailbox = new Mailbox(account);
		folderId = new FolderId(WellKnownFolderName.Calendar, mailbox);
	}
	
	
	public Appointment createNew() throws Exception {
		// The appointment is tied to the current service but not stored; insert must be called to
		// save it.
		return new Appointment(exchangeServiceFactory.getService());
	}
	
	
	/**
	 * Returns null for a server error response; any other failure, such as an unreachable server
	 * or a timeout, is thrown to the caller.
	 */
	public Appointment get( String id ) throws Exception {
		try {
			// Binding with ExchangeUtils.PLAINTEXT returns the first-class properties with the
			// body as text.
			return Appointment.bind( exchangeServiceFactory.getService(), new ItemId(id), ExchangeUtils.PLAINTEXT );
		} catch (ServiceResponseException ex) {
			return null;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
	}
	
	
	public List<Appointment> findAllBetween( Date start, Date end ) throws Exception {

		CalendarFolder folder = CalendarFolder.bind(exchangeServiceFactory.getService(), folderId);
		// A CalendarView search expands recurring series into their single occurrences inside the
		// window.
		FindItemsResults<Appointment> findResults = folder.findAppointments(
				new CalendarView(start, end));

		return filter(findResults.getItems());
		
	}
	
	
	public List<Appointment> findAllOnDay( Date day ) throws Exception {  // in folder identified by folderId
		
		CalendarFolder folder = CalendarFolder.bind(exchangeServiceFactory.getService(), folderId);
		
		// Day bounds use Joda's default time zone: for a day value of 10:30 on the 5th, the window
		// runs from 00:00 on the 5th to 00:00 on the 6th, which also holds on 23- or 25-hour days.
		DateTime dateTime = new DateTime(day);
		Date morning = dateTime.withTimeAtStartOfDay().toDate();
		dateTime = dateTime.plusDays(1);
		Date midnight = dateTime.withTimeAtStartOfDay().toDate();
				
		FindItemsResults<Appointment> findResults = folder.findAppointments(
				new CalendarView(morning, midnight));
		
		return filter(findResults.getItems());

	}
	
	

	/**
	 * Returns the given list untouched when filtering is off, otherwise a new list; an appointment
	 * whose state cannot be read is printed and left out.
	 */
	private List<Appointment> filter(List<Appointment> items) {
		if (filterCancelledAndReceived) {
			List<Appointment> filtered = new ArrayList<Appointment>();
			for (Appointment appointment : items) {
				try {
					// keeps only appointments whose state value is at most 1
					if (appointment.getAppointmentState().intValue() <= 1) {
						filtered.add(appointment);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			items = filtered;
		}
		return items;
	}

	
	public String insert( Appointment appointment ) throws Exception {
		// save stores the appointment in the account's calendar folder, after which the
		// server-assigned id can be read.
		appointment.save( folderId );
		return appointment.getId().toString();
	}
	
	
	public void update( Appointment appointment ) throws Exception {
		// AlwaysOverwrite makes these values win over any server-side changes made since the
		// appointment was loaded.
		appointment.update( ConflictResolutionMode.AlwaysOverwrite );
	}
	
	
	public void delete( Appointment appointment ) throws ServiceLocalException, Exception {
		// HardDelete removes the item permanently rather than moving it to deleted items.
		appointment.delete(DeleteMode.HardDelete);
	}


	/**
	 * Any failure to bind the calendar folder, including a connection error, counts as the account
	 * not existing.
	 */
	public boolean accountExists() {
		boolean accountExists;
		try {
			CalendarFolder.bind( exchangeServiceFactory.getService(), folderId );
			accountExists = true;
		} catch (Exception ex) {
			accountExists = false;
		}
		return accountExists;
	}


	public boolean isFilterCancelledAndReceived() {
		return filterCancelledAndReceived;
	}


	public void setFilterCancelledAndReceived( boolean filterCancelledAndReceived ) {
		this.filterCancelledAndReceived = filterCancelledAndReceived;
	}


	public String getAccount() {
		return account;
	}
	
	
}
