/*
 * Gathers employee entities for the EMPLOYEE dimension. The project-based constructor asks each
 * project for its employees, which Project derives from its jobs, and appends them straight to the
 * inherited instances collection. The other constructors take link values or an existing
 * collection.
 */
package de.norvovex.controlling.drill.entities;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.controlling.drill.DrillDimension;
import com.cyteto.v20.controlling.drill.impl.AbstractEntities;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Value;

import de.norvovex.controlling.drill.ProjectileDrillDimension;

import java.util.Collection;
import java.util.Iterator;

public class Employees extends AbstractEntities {

	public Employees( Projects projects ) throws DataNotFoundException {
		Iterator i = projects.getInstances().iterator();
		while ( i.hasNext() ) {
			Project project = (Project) i.next();
			// Goes through instances.addAll rather than add, so each project's employee set is
			// appended in one step.
			instances.addAll( project.getEmployees().getInstances() );
		}
	}

	public Employees( Application application, Collection values ) {
		Iterator i = values.iterator();
		while ( i.hasNext() ) {
			add( new Employee( application, ((Value)i.next()).documentLinkValue() ) );
		}
	}

	/**
	 * Runs the full project query, so every project document is read for its jobs and every job
	 * for its employee.
	 */
	public Employees( Application application ) throws DataNotFoundException {
		this( new Projects( application ) );
	}

	public Employees(Collection employees) {
		instances.addAll( employees );
	}

	public DrillDimension getDimension() {
		return ProjectileDrillDimension.EMPLOYEE;
	}

}
