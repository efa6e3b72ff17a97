/*
 * Holds job entities for the JOB dimension, built from a ready collection, from the jobs of every
 * given project, from link values, or from a single job.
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

public class Jobs extends AbstractEntities {

	public Jobs( Collection jobs ) {
		instances.addAll( jobs );
	}

	/**
	 * For each project, Project.getJobs reads its "Jobs" field and builds one Job per link; the
	 * jobs are appended in project order.
	 */
	public Jobs( Projects projects ) throws DataNotFoundException {
		Iterator i = projects.getInstances().iterator();
		while ( i.hasNext() ) {
			Project project = (Project)i.next();
			instances.addAll( project.getJobs().getInstances() );
		}
	}

	/**
	 * Each element must be a Value carrying a document link.
	 */
	public Jobs( Application application, Collection values ) {
		Iterator i = values.iterator();
		while ( i.hasNext() ) {
			add( new Job( application, ((Value)i.next()).documentLinkValue() ) );
		}
	}

	public Jobs( Job job ) {
		add( job );
	}

	public DrillDimension getDimension() {
		return ProjectileDrillDimension.JOB;
	}

}
