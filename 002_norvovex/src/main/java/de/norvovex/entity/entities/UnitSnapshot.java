/*
 * Snapshot of a unit: its members, managers, sub-units, representing employee, ids and country.
 */
package de.norvovex.entity.entities;

import com.cyteto.v20.application.Application;

import de.norvovex.entity.EntitySnapshot;

import java.util.List;

public interface UnitSnapshot extends EntitySnapshot {

	List<EmployeeLink> getMembers();
	List<EmployeeLink> getManagers();
	
	/**
	 * Overloads that take an Application can also gather from sub-units when includingSubUnits or
	 * recursive is true.
	 */
	List<EmployeeLink> getMembers( boolean includingSubUnits, Application application );
	List<EmployeeLink> getManagers( boolean includingSubUnits, Application application );
	List<EmployeeLink> getMembersAndManagers( boolean includingSubUnits, Application application );

	List<UnitLink> getSubUnits();
	List<UnitLink> getSubUnits( boolean recursive, Application application );
	
	EmployeeLink getRepresentingEmployee();
	
	String getId();
	String getClientId();
	
	String getCountry();

}
