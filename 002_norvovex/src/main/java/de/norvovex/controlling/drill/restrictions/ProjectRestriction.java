/*
 * Computes the set of projects selected by a drill restriction whose source is customers, project
 * states, a fixed project set or a job restriction. Without a base restriction, the source alone
 * yields the projects, through a datastore query for customers and states. With a base, the base
 * projects are filtered one by one through includes, and a job restriction further intersects them
 * with the projects of its jobs. resolve and JobRestriction.resolve can call each other, so the
 * two kinds chain across dimensions.
 */
package de.norvovex.controlling.drill.restrictions;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.controlling.drill.DrillEntities;
import com.cyteto.v20.controlling.drill.EntityRestriction;
import com.cyteto.v20.controlling.drill.impl.AbstractRestriction;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.util.QueryUtils;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

import de.norvovex.controlling.drill.entities.Customers;
import de.norvovex.controlling.drill.entities.Jobs;
import de.norvovex.controlling.drill.entities.Project;
import de.norvovex.controlling.drill.entities.ProjectStates;
import de.norvovex.controlling.drill.entities.Projects;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.commons.collections.CollectionUtils;

/**
 * A restriction on Project.
 */
public class ProjectRestriction extends AbstractRestriction implements EntityRestriction {
	
	
	private Application application;
	private Customers customers;
	private ProjectStates states;
	private JobRestriction jobRestriction;
	private Projects projects;
	private ProjectRestriction baseRestriction;
	
	public ProjectRestriction( Application application, Customers customers ) {
		this.application = application;
		this.customers = customers;
	}
	
	public ProjectRestriction( Application application, Customers customers, ProjectRestriction baseRestriction ) {
		this.application = application;
		this.customers = customers;
		this.baseRestriction = baseRestriction;
	}
	
	public ProjectRestriction( Application application, Projects projects ) {
		this.application = application;
		this.projects = projects;
	}
	
	public ProjectRestriction( Application application, Projects projects, ProjectRestriction baseRestriction ) {
		this.application = application;
		this.projects = projects;
		this.baseRestriction = baseRestriction;
	}
	
	public ProjectRestriction( Application application, ProjectStates states ) {
		this.application = application;
		this.states = states;
	}
	
	public ProjectRestriction( Application application, ProjectStates states, ProjectRestriction baseRestriction ) {
		this.application = application;
		this.states = states;
		this.baseRestriction = baseRestriction;
	}
	
	public ProjectRestriction( Application application, JobRestriction jobRestriction ) {
		this.application = application;
		this.jobRestriction = jobRestriction;
	}
	
	public ProjectRestriction( Application application, JobRestriction jobRestriction, ProjectRestriction baseRestriction ) {
		this.application = application;
		this.jobRestriction = jobRestriction;
		this.baseRestriction = baseRestriction;
	}

	@Override
	public DrillEntities resolve() throws DataNotFoundException {
		Collection resolve = new HashSet();
		if ( baseRestriction == null ) {
			if ( jobRestriction != null ) {
				// The job result is cast to Jobs and turned into a Projects built from those jobs.
				return new Projects( (Jobs) jobRestriction.resolve() );
			}
			if ( projects != null ) {
				return projects;
			}
			// Reached only when neither a job restriction nor a project set is given, so customers
			// or states decide the query.
			Query[] queries = null;
			if ( customers != null ) {
				// Matches Project documents whose Customer field equals any of the customers'
				// values.
				queries = QueryUtils.or( "Project", true, 
						"Customer", customers.getValues() );
			} else {
				queries = QueryUtils.or( "Project", true, 
						"Active", states.getValues() );
			}
			CollectionDocument result = QueryUtils.perform( application, queries, false );
			// A null result is treated as no match, which yields an empty Projects.
			for ( int i = 0; result != null && i < result.getDocumentCount(); i++ ) {
				resolve.add( new Project( application, result.getDocument( i ) ) );
			}
		} else {
			DrillEntities baseProjects = baseRestriction.resolve();
			Iterator i = baseProjects.getInstances().iterator(); 
			while ( i.hasNext() ) {
				Project project = (Project) i.next();
				if ( includes( project ) ) {
					resolve.add( project );
				}
			}
			// includes passes every project when a job restriction is set, so the filtering
			// happens here; for example, base {P1, P2} and job projects {P2, P3} leave {P2}.
			if ( jobRestriction != null ) {
				Projects jobProjects = new Projects( (Jobs) jobRestriction.resolve() );
				resolve = CollectionUtils.intersection( resolve, jobProjects.getInstances() );
			}
		}
		return new Projects( resolve );
	}

	/**
	 * Tests one project against the source, checked in the order customers, states, job
	 * restriction, project set; the first source that is set decides, and none set means false.
	 */
	public boolean includes( Project project ) throws DataNotFoundException {
		if ( customers != null ) {
			DocumentLink projectCustomer = project.getDocument().documentLinkValue( "Customer" );
			if ( projectCustomer == null ) {
				return false;
			}
			// Wraps the link in a Value so it compares in the same form that customers.getValues
			// returns.
			return customers.getValues().contains( new Value( projectCustomer ) );
		}
		else if ( states != null ) {
			// The project's Active value must be one of the selected state values.
			return states.getValues().contains( project.getDocument().getValue( "Active" ) );
		}
		else if ( jobRestriction != null ) {
			return true;
		} else if ( projects != null ) {
			return projects.getInstances().contains( project );
		}
		
		return false;
	}

}
