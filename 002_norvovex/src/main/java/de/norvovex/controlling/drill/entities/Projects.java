/*
 * Holds project entities for the PROJECT dimension. They come from a query over all "Project"
 * documents, from link values, from a ready collection or a single project, or from the projects
 * that a set of jobs belong to.
 */
package de.norvovex.controlling.drill.entities;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.controlling.drill.DrillDimension;
import com.cyteto.v20.controlling.drill.impl.AbstractEntities;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Value;

import de.norvovex.controlling.drill.ProjectileDrillDimension;

import java.util.Collection;
import java.util.Iterator;

public class Projects extends AbstractEntities {

	/**
	 * Performs the query once and wraps each result document by index, so these Project objects
	 * start from a loaded document rather than a link.
	 */
	public Projects( Application application ) {
		Query query = Query.create( true, "Project" );
		CollectionDocument result = application.perform( query );
		for ( int i = 0; i < result.getDocumentCount(); i++ ) {
			add( new Project( application, result.getDocument( i ) ) );
		}
	}

	public Projects( Application application, Collection values ) {
		Iterator i = values.iterator();
		while ( i.hasNext() ) {
			add( new Project( application, ((Value)i.next()).documentLinkValue() ) );
		}
	}

	public Projects( Collection projects ) {
		instances.addAll( projects );
	}

	public Projects( Project project ) {
		add( project );
	}

	/**
	 * Jobs without a project link return null from getProject and are skipped.
	 */
	public Projects( Jobs jobs ) throws DataNotFoundException {
		Iterator i = jobs.getInstances().iterator();
		while ( i.hasNext() ) {
			Job job = (Job) i.next();
			Project project = job.getProject();
			if ( project != null ) {
				add( project );
			}
		}
	}

	public DrillDimension getDimension() {
		return ProjectileDrillDimension.PROJECT;
	}

}
