/*
 * Reference to an employee contract, resolvable into a snapshot via an Application.
 */
package de.norvovex.entity.entities;

import com.cyteto.v20.application.Application;

import de.norvovex.entity.EntityLink;

public interface EmployeeContractLink extends EntityLink {

	EmployeeContractSnapshot snapshot( Application application );

	String getId();
}
