/*
 * Exchange side of the sync: turns Projectile CalendarItems into Exchange appointments and returns
 * them as ExchangeAppointmentItems, working through an AppointmentManager. Field values go through
 * ExchangeUtils.copyValues, with the EmailManager mapping employees to attendee addresses. Load
 * and store failures are wrapped in the sync engine's LoadException and StoreException.
 */
package com.cyteto.excomm.sync.exchange;

import com.cyteto.excomm.sync.ExchangeBackend;
import com.cyteto.excomm.sync.projectile.CalendarItem;
import com.cyteto.excomm.sync.projectile.EmailManager;
import com.cyteto.syncengine.EastItem;
import com.cyteto.syncengine.LoadException;
import com.cyteto.syncengine.StoreException;
import com.cyteto.syncengine.WestItem;

import microsoft.exchange.webservices.data.core.service.item.Appointment;

public class ExchangeAppointmentBackend implements ExchangeBackend {

	private AppointmentManager manager;
	private EmailManager emailManager;
	
	
	public ExchangeAppointmentBackend( AppointmentManager manager, EmailManager emailManager ) {
		this.manager = manager;
		this.emailManager = emailManager;
	}
	
	
	@Override
	public EastItem load( String id ) throws LoadException {
		try {
			// An id the server rejects yields null rather than an exception.
			Appointment appointment = manager.get(id);
			return appointment == null 
				? null
				: new ExchangeAppointmentItem(appointment);
		} catch (Exception ex) {
			throw new LoadException(ex);
		}
	}


	@Override
	public EastItem create(WestItem westItem) throws StoreException {
		CalendarItem projectileItem = (CalendarItem)westItem;
		try {
			// Values are copied through the item wrapper onto the still unsaved appointment, so
			// insert stores them in a single save.
			Appointment appointment = manager.createNew();
			AppointmentItem appointmentItem = new ExchangeAppointmentItem(appointment);
			ExchangeUtils.copyValues(projectileItem, appointmentItem, emailManager);
			String newId = manager.insert(appointment);
			
			Thread.sleep(2000); // Give Exchange a moment... 
			
			// Exchange returns non-persisted appointment, so we need to load again.
			// We may however run into null if too fast.
			Appointment loaded = manager.get(newId);
			
			// If the reload returned null, the creation is reported as failed.
			if (loaded == null) {
				throw new IllegalStateException("Appointment " + newId + " could not be loaded after insert");
			}
			return new ExchangeAppointmentItem(loaded);
		} catch (Exception ex) {
			// Every failure, including an interrupted sleep or the failed reload, becomes a
			// StoreException.
			throw new StoreException(ex);
		}
	}


	@Override
	public EastItem update(WestItem westItem, EastItem eastItem) throws StoreException {
		CalendarItem calendarItem = (CalendarItem)westItem;
		// The east item must be an ExchangeAppointmentItem, not just any AppointmentItem, because
		// its wrapped Appointment is saved.
		ExchangeAppointmentItem appointmentItem = (ExchangeAppointmentItem)eastItem;
		try {
			Appointment appointment = appointmentItem.getAppointment();
			ExchangeUtils.copyValues(calendarItem, appointmentItem, emailManager);
			manager.update(appointment); 
			// Reloads by id so the caller gets the stored state; a LoadException from the reload
			// is wrapped in StoreException as well.
			return load(eastItem.getId());
		} catch (Exception ex) {
			throw new StoreException(ex);
		}
	}


	@Override
	public void delete(String id) {
		Appointment appointment = null;
		try {
			appointment = manager.get(id);
			// An id that no longer resolves is treated as already deleted.
			if (appointment != null) {
				manager.delete( appointment );
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	
}
