/*
 * View of an employee contract: its employee, id, begin date and a link to its stored document.
 */
package de.norvovex.entity.entities;

import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.util.time.PureDate;

import de.norvovex.entity.EntitySnapshot;

public interface EmployeeContractSnapshot extends EntitySnapshot {

	EmployeeLink getEmployee();
	String getId();

	PureDate getContractBegin();

	DocumentLink createDocumentLink();

}
