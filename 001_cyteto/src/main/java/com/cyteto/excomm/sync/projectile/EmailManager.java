/*
 * The first lookup reads every employee through the REST API and builds two maps: id to email, and
 * lower-cased email to id. Later lookups use those maps. The static helpers compute plain set
 * differences for attendee lists.
 */
package com.cyteto.excomm.sync.projectile;

import de.norvovex.api.hr.Employee;
import de.norvovex.restclient.hr.EmployeeManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps employees of the application to their email addresses (case-insensitive) and back, from the
 * employees read once through the REST API.
 */
public class EmailManager implements EmailMapper {

	private EmployeeManager employeeManager;
	private Map<String, String> emails;
	private Map<String, String> employees;


	public EmailManager( EmployeeManager employeeManager ) {
		this.employeeManager = employeeManager;
	}


	@Override
	public String getEmailForEmployee( String uid ) {
		load();
		return emails.get(uid);
	}


	@Override
	public String getEmployeeForEmail( String email ) {
		load();
		// Lower-casing makes "A@X" and "a@x" find the same employee; a null email gives null
		// without a lookup.
		return email == null ? null : employees.get(email.toLowerCase());
	}


	private synchronized void load() {
		if (emails == null) {
			// Both maps are built in locals and assigned only when complete. emails is assigned
			// last because load tests it as the loaded flag.
			Map<String, String> emails = new HashMap<String, String>();
			Map<String, String> employees = new HashMap<String, String>();
			for (Employee employee : employeeManager.findAll()) {
				// Employees without an email are left out. If two employees share an email, the
				// one read last wins in employees.
				if (employee.getEmail() != null && employee.getEmail().length() > 0) {
					emails.put(employee.getId(), employee.getEmail());
					employees.put(employee.getEmail().toLowerCase(), employee.getId());
				}
			}
			this.employees = employees;
			this.emails = emails;
		}
	}


	/**
	 * The values of from that to lacks.
	 */
	public static Collection<String> findToAdd( Collection<String> from, Collection<String> to ) {
		// For example, from [a, b] and to [b, c] give [a], and findToRemove gives [c]. Duplicates
		// in from are kept, and matching uses the collections' own contains.
		List<String> list = new ArrayList<String>();
		for (String value : from) {
			if (!to.contains(value)) {
				list.add(value);
			}
		}
		return list;
	}


	/**
	 * The values of to that from lacks.
	 */
	public static Collection<String> findToRemove( Collection<String> from, Collection<String> to ) {
		return findToAdd(to, from);
	}

}
