/*
 * Computes the set of jobs selected by a drill restriction, taken from a fixed job set, from
 * employees, or from the projects of a project restriction. Each constructor sets exactly one such
 * source, and it may also set a base job restriction whose result the source then narrows. resolve
 * works recursively: the base is resolved first and filtered by the source; without a base, the
 * source alone yields the jobs. A project restriction given as base is wrapped in a job
 * restriction, so both chain forms follow one path.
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

import de.norvovex.controlling.drill.entities.Employee;
import de.norvovex.controlling.drill.entities.Employees;
import de.norvovex.controlling.drill.entities.Job;
import de.norvovex.controlling.drill.entities.Jobs;
import de.norvovex.controlling.drill.entities.Project;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class JobRestriction extends AbstractRestriction implements EntityRestriction {
	
	
	private Application application;
	private Employees employees;
	private Jobs jobs;
	/**
	 * When null, the source alone decides the result; otherwise the source narrows this base's
	 * result.
	 */
	private JobRestriction baseRestriction;
	private ProjectRestriction projectRestriction;


	public JobRestriction( Application application, Employees employees ) {
		this.application = application;
		this.employees = employees;
	}
	
	
	public JobRestriction( Application application, Employees employees, JobRestriction baseRestriction ) {
		this.application = application;
		this.employees = employees;
		this.baseRestriction = baseRestriction;
	}
	

	public JobRestriction( Application application, Employees employees, ProjectRestriction baseRestriction ) {
		this.application = application;
		this.employees = employees;
		// Wraps the project restriction as the jobs of its projects, so the base resolves like any
		// other job restriction.
		this.baseRestriction = new JobRestriction( application, baseRestriction );
	}
	

	public JobRestriction( Application application, Jobs jobs ) {
		this.application = application;
		this.jobs = jobs;
	}
	
	
	public JobRestriction( Application application, Jobs jobs, JobRestriction baseRestriction ) {
		this.application = application;
		this.jobs = jobs;
		this.baseRestriction = baseRestriction;
	}
	

	public JobRestriction( Application application, Jobs jobs, ProjectRestriction baseRestriction ) {
		this.application = application;
		this.jobs = jobs;
		this.baseRestriction = new JobRestriction( application, baseRestriction );
	}
	

	public JobRestriction( Application application, ProjectRestriction projectRestriction ) {
		this.application = application;
		this.projectRestriction = projectRestriction;
	}
	
	
	public JobRestriction( Application application, ProjectRestriction projectRestriction, JobRestriction baseRestriction ) {
		this.application = application;
		this.projectRestriction = projectRestriction;
		this.baseRestriction = baseRestriction;
	}
	

	public JobRestriction( Application application, ProjectRestriction projectRestriction, ProjectRestriction baseRestriction ) {
		this.application = application;
		this.projectRestriction = projectRestriction;
		this.baseRestriction = new JobRestriction( application, baseRestriction );
	}
	

	@Override
	public DrillEntities resolve() throws DataNotFoundException {
		
		// Collects matches in a set, so a job reached twice is stored once, given Job's equality.
		Collection resolve = new HashSet();
		if ( baseRestriction == null ) {
			if ( jobs != null ) {
				// A fixed job set is returned as is.
				return jobs;
			} else if ( projectRestriction != null ) {
				// Union of the jobs of every project the project restriction resolves to.
				Iterator i = projectRestriction.resolve().getInstances().iterator();
				while ( i.hasNext() ) {
					Project project = (Project) i.next();
					resolve.addAll( project.getJobs().getInstances() );
				}
			} else if ( employees != null ) {
				List values = new ArrayList();
				Iterator i = employees.getInstances().iterator(); 
				while ( i.hasNext() ) {
					Employee employee = (Employee) i.next();
					values.add( new Value( employee.getDocumentLink() ) );
				}
				// One OR query over Job documents whose Employee link equals any selected
				// employee's link; with employees A and B, it asks for Employee = A or Employee =
				// B.
				Query[] queries = QueryUtils.or( "Job", true, 
						"Employee", values );
				CollectionDocument result = QueryUtils.perform( application, queries, false );
				for ( int i1 = 0; i1 < result.getDocumentCount(); i1++ ) {
					resolve.add( new Job( application, result.getDocument( i1 ) ) );
				}
			}
		} else {
			// The base is resolved first; each branch below keeps only jobs taken from it.
			DrillEntities baseJobs = baseRestriction.resolve();
			if ( projectRestriction != null ) {
				Collection restrictedProjects = projectRestriction.resolve().getInstances();
				Iterator i = baseJobs.getInstances().iterator();
				while ( i.hasNext() ) {
					Job baseJob = (Job) i.next();
					Project baseProject = baseJob.getProject();
					// Keeps a base job only if its project is among the restricted ones; for
					// example, base {J1 on P1, J2 on P2, J3 with no project} and projects {P1}
					// give {J1}.
					if ( baseProject != null && restrictedProjects.contains( baseProject ) ) {
						resolve.add( baseJob );
					}
				}
			} else if ( employees != null ) {
				Iterator i = baseJobs.getInstances().iterator();
				while ( i.hasNext() ) {
					Job baseJob = (Job) i.next();
					Iterator e = employees.getInstances().iterator();
					// Compares every base job with every employee, so the cost grows with the
					// number of jobs times the number of employees.
					while ( e.hasNext() ) {
						Employee employee = (Employee) e.next();
						DocumentLink employeeLink = employee.getDocumentLink();
						// jobs without an assigned employee never match
						DocumentLink jobEmployee = baseJob.getDocument().documentLinkValue( "Employee" );
						if ( jobEmployee != null && jobEmployee.equals( employeeLink ) ) {
							resolve.add( baseJob );
						}
					}
				}
			} else if ( jobs != null ) {
				// Keeps the jobs present in both the base result and the fixed set, relying on Job
				// equality.
				resolve.addAll( 
						CollectionUtils.intersection( baseJobs.getInstances(), jobs.getInstances() )
				);
			}
		}
		
		// With no source set, or when nothing matches, this returns an empty Jobs rather than
		// null.
		return new Jobs( resolve );
	}

}
