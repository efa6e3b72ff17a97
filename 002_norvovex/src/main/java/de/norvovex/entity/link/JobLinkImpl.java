/*
 * Links to one job document of a client. It can be built from ids, from a DocumentLink whose first
 * key is taken as the job id, or from a job snapshot. snapshot loads the document and converts it
 * with Jobs, or returns null when the document is not found.
 */
package de.norvovex.entity.link;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.Links;

import de.norvovex.entity.entities.JobLink;
import de.norvovex.entity.entities.JobSnapshot;
import de.norvovex.entity.entities.Jobs;

public class JobLinkImpl extends AbstractLinkImpl implements JobLink {



	private String jobId;



	public JobLinkImpl( String clientId, String jobId ) {

		super( clientId );

		this.jobId = jobId;
	}



	public JobLinkImpl( Application application, String clientId, DocumentLink link ) {

		this( clientId, getKey( application, link ) );
	}



	/**
	 * A DataNotFoundException is logged through the application and gives a null job id instead of
	 * failing the constructor.
	 */
	private static String getKey( Application application, DocumentLink link ) {

		try {

			return Links.getFirstKey( application, link );

		} catch( DataNotFoundException ex ) {

			application.log( ex );

			return null;
		}
	}



	/**
	 * Reuses the snapshot's client id and id, so the link points back at the snapshot's document.
	 */
	public JobLinkImpl( JobSnapshot jobSnapshot ) {

		this(
				jobSnapshot.getClientId(),
				jobSnapshot.getId() );
	}



	@Override
	public JobSnapshot snapshot( Application resolver ) {

		Document document = load( resolver );

		if( document != null ) {

			return Jobs.createSnapshot( document );
		}

		return null;
	}



	@Override
	public String getJobId() {
		return jobId;
	}



	@Override
	public DocumentLink createDocumentLink() {

		return new DocumentLink(
				"Default",
				"Job",
				new Value( jobId ) );
	}

}
