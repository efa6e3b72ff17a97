/*
 * Represents a project document on the PROJECT dimension and derives related entities from its
 * fields. Jobs come from the "Jobs" collection of links and employees from those jobs. The state
 * comes from "Active" and the customer from the "Customer" link. Each getter rereads the document
 * via getDocument and builds new objects on every call.
 */
package de.norvovex.controlling.drill.entities;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.controlling.drill.DrillDimension;
import com.cyteto.v20.controlling.drill.impl.AbstractEntity;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

import de.norvovex.controlling.drill.ProjectileDrillDimension;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

public class Project extends AbstractEntity {

	public Project( Application application, DocumentLink projectLink ) {
		super( application, projectLink );
	}

	public Project( Application application, Document projectDocument ) {
		super( application, projectDocument );
	}

	/**
	 * Builds the jobs first and then asks each job for its employee. The HashSet keeps one of any
	 * employees that compare equal, so three jobs staffed by two people can yield two employees.
	 */
	public Employees getEmployees() throws DataNotFoundException {
		Collection employees = new HashSet();
		Iterator i = getJobs().getInstances().iterator();
		while ( i.hasNext() ) {
			Job job = (Job)i.next();
			employees.add( job.getEmployee() );
		}
		return new Employees( employees );
	}

	/**
	 * Each element of "Jobs" must be a Value holding a document link; the ArrayList keeps their
	 * order.
	 */
	public Jobs getJobs() throws DataNotFoundException {
		Collection jobs = new ArrayList();
		Iterator i = getDocument().collectionValue( "Jobs" ).iterator();
		while ( i.hasNext() ) {
			jobs.add( new Job( application, ((Value)i.next()).documentLinkValue() ) );
		}
		return new Jobs( jobs );
	}

	/**
	 * The raw text of the "Active" field becomes the state, and ProjectStates groups projects by
	 * that text.
	 */
	public ProjectState getProjectState() throws DataNotFoundException {
		return new ProjectState( getDocument().stringValue( "Active" ) );
	}

	/**
	 * Returns null when no customer is linked; Customers skips such projects.
	 */
	public Customer getCustomer() throws DataNotFoundException {
		DocumentLink customerLink = getDocument().documentLinkValue( "Customer" );
		if ( customerLink != null ) {
			return new Customer( application, customerLink );
		}
		else {
			return null;
		}
	}

	public DrillDimension getDimension() {
		return ProjectileDrillDimension.PROJECT;
	}

}
