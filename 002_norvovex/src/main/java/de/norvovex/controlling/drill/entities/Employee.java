/*
 * Wraps an employee document as a drill entity on the EMPLOYEE dimension. It accepts a link, an
 * already loaded document or a bare id, and the id path builds a link and hands it to the link
 * constructor.
 */
package de.norvovex.controlling.drill.entities;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.controlling.drill.DrillDimension;
import com.cyteto.v20.controlling.drill.impl.AbstractEntity;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

import de.norvovex.controlling.drill.ProjectileDrillDimension;

public class Employee extends AbstractEntity {

	public Employee( Application application, DocumentLink employeeLink ) {
		super( application, employeeLink );
	}

	public Employee( Application application, Document employeeDocument ) {
		super( application, employeeDocument );
	}

	/**
	 * The link uses "Default" and "Employee" as its first two parts and wraps the id in a Value.
	 */
	public Employee( Application application, String employeeId ) {
		this( application, new DocumentLink( "Default", "Employee", new Value( employeeId ) ) );
	}

	public DrillDimension getDimension() {
		return ProjectileDrillDimension.EMPLOYEE;
	}

}
