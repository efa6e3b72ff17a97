/*
 * Collects customer entities for the CUSTOMER dimension from one of three sources: the projects a
 * restriction resolves to, all projects, or a collection of link values. The project-based paths
 * ask each project for its customer and skip any project that has none.
 */
package de.norvovex.controlling.drill.entities;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.controlling.drill.DrillDimension;
import com.cyteto.v20.controlling.drill.impl.AbstractEntities;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Value;

import de.norvovex.controlling.drill.ProjectileDrillDimension;
import de.norvovex.controlling.drill.restrictions.ProjectRestriction;

import java.util.Collection;
import java.util.Iterator;

public class Customers extends AbstractEntities {
	
	/**
	 * The result of resolve is cast to Projects, so the restriction must resolve to that type or a
	 * ClassCastException follows.
	 */
	public Customers( Application application, ProjectRestriction restriction ) throws DataNotFoundException {
		getCustomers( application, (Projects) restriction.resolve() );
	}

	public Customers( Application application ) throws DataNotFoundException {
		getCustomers( application, new Projects( application ) );
	}

	/**
	 * Each element must be a Value holding a document link, or the cast fails.
	 */
	public Customers( Application application, Collection values ) {
		Iterator i = values.iterator();
		while ( i.hasNext() ) {
			add( new Customer( application, ((Value)i.next()).documentLinkValue() ) );
		}
	}

	private void getCustomers( Application application, Projects projects ) throws DataNotFoundException {
		Iterator i = projects.getInstances().iterator();
		while ( i.hasNext() ) {
			Project project = (Project) i.next();
			Customer customer = project.getCustomer();
			// Project.getCustomer returns null when the project has no "Customer" link, so those
			// projects add nothing.
			if ( customer != null ) {
				add( customer );
			}
		}
	}

	public DrillDimension getDimension() {
		return ProjectileDrillDimension.CUSTOMER;
	}
	
}
