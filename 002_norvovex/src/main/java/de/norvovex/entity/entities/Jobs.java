/*
 * Creates job snapshots and builds the default description text for a new job from its project
 * and, optionally, the employee's first skill.
 */
package de.norvovex.entity.entities;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.ValueList;

import de.norvovex.entity.adapter.snapshot.JobSnapshotImpl;
import de.norvovex.pmkernel.document.JobDocument;
import de.norvovex.projectile.TimeTracker;
import de.norvovex.tracking_2.config.TTConfigAdapter;

public class Jobs {

	public static JobSnapshot createSnapshot( JobDocument d ) {
		return new JobSnapshotImpl( d );
	}

	
	public static JobSnapshot createSnapshot( Document d ) {
		return new JobSnapshotImpl( d );
	}


	public static String createDefaultJobDescription( Document project, Document employee ) {
		String jobDescription = "";
		// A null project gives an empty description and leaves the employee unread.
		if( project != null ) {
			jobDescription = project.stringValue( "Description" );
			Application application = project.getApplication();
			TTConfigAdapter configAdapter = application.getComponentOfType( TTConfigAdapter.class );
			TimeTracker ttConfig = configAdapter.getConfig();

			// With the skill option on, a project "Relaunch" and first skill "Design" give
			// "Relaunch (Design)"; no skills, or a skill that fails to load, keep the project text
			// alone.
			if( ttConfig.getCreateJob_JobDescriptionIncludesSkill() ) {
				ValueList skills = employee.collectionValue( "Skills" );
				if( skills.size() > 0 ) {
					try {
						Document occ = application.load( skills.get( 0 ).documentLinkValue() );
						if( occ != null )
							jobDescription += " (" + occ.stringValue( "Description" ) + ")";
					}
					catch( DataNotFoundException ex ) {
						// fall throug!
					}

				}
			}
		}
		return jobDescription;
	}


}
