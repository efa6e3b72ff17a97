/*
 * Represents a job document on the JOB dimension and navigates from it to its employee and project
 * through the document's "Employee" and "Project" link fields. Both lookups read the document via
 * getDocument, which may throw DataNotFoundException.
 */
package de.norvovex.controlling.drill.entities;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.controlling.drill.DrillDimension;
import com.cyteto.v20.controlling.drill.impl.AbstractEntity;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;

import de.norvovex.controlling.drill.ProjectileDrillDimension;

public class Job extends AbstractEntity {

	public Job( Application application, DocumentLink jobLink ) {
		super( application, jobLink );
	}

	public Job( Application application, Document jobDocument ) {
		super( application, jobDocument );
	}

	/**
	 * Wraps whatever the "Employee" field holds in a new Employee, and builds a fresh object on
	 * every call.
	 */
	public Employee getEmployee() throws DataNotFoundException {
		return new Employee( application, getDocument().documentLinkValue("Employee") );
	}

	/**
	 * Returns null when the job has no "Project" link; Projects(Jobs) relies on this to skip such
	 * jobs.
	 */
	public Project getProject() throws DataNotFoundException {
		DocumentLink projectLink = getDocument().documentLinkValue( "Project" );
		if ( projectLink != null ) {
			return new Project( application, projectLink );
		}
		else {
			return null;
		}
	}

	public DrillDimension getDimension() {
		return ProjectileDrillDimension.JOB;
	}

}
