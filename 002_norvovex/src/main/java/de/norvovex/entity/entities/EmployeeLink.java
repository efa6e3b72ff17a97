package de.norvovex.entity.entities;

import com.cyteto.v20.application.Application;

import de.norvovex.entity.EntityLink;

/**
 * Lightweight reference to an employee, resolved to a snapshot on demand.
 */
public interface EmployeeLink extends EntityLink {

	EmployeeSnapshot snapshot( Application application );

	// not necessarily unique!!!
	// don't use as document id
	String getEmployeeId();
}
