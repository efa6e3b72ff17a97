/*
 * View of a job: its employee, client and id.
 */
package de.norvovex.entity.entities;

import de.norvovex.entity.EntitySnapshot;

public interface JobSnapshot extends EntitySnapshot {

	EmployeeLink getEmployee();

	String getClientId();
	String getId();
}
