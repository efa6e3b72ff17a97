/*
 * Excomm.perform creates one of these per task and hands it to the ExcommUtils lookups, so they
 * reach the module, the account and both sides' managers through a single object. All fields are
 * set in the constructor and have no setters.
 */
package com.cyteto.excomm;

import com.cyteto.excomm.config.ModuleConfig;
import com.cyteto.excomm.sync.exchange.AppointmentManager;
import com.cyteto.excomm.sync.projectile.EmailManager;

import de.norvovex.restclient.team.CalendarEntryManager;

/**
 * What one sync run works on: a module, one Exchange account with the employee it belongs to, and
 * the managers of both sides.
 */
public class ExecutionContext {

	private ModuleConfig module;
	private String account;
	/**
	 * Null when no employee has the account's email; perform checks this before the
	 * application-side sync.
	 */
	private String employeeId;
	private CalendarEntryManager calendarEntryManager;
	private AppointmentManager appointmentManager;
	private EmailManager emailManager;


	public ExecutionContext( ModuleConfig module, String account, String employeeId,
			CalendarEntryManager calendarEntryManager, AppointmentManager appointmentManager,
			EmailManager emailManager ) {
		this.module = module;
		this.account = account;
		this.employeeId = employeeId;
		this.calendarEntryManager = calendarEntryManager;
		this.appointmentManager = appointmentManager;
		this.emailManager = emailManager;
	}


	public ModuleConfig getModule() {
		return module;
	}


	public String getAccount() {
		return account;
	}


	public String getEmployeeId() {
		return employeeId;
	}


	public CalendarEntryManager getCalendarEntryManager() {
		return calendarEntryManager;
	}


	public AppointmentManager getAppointmentManager() {
		return appointmentManager;
	}


	public EmailManager getEmailManager() {
		return emailManager;
	}

}
