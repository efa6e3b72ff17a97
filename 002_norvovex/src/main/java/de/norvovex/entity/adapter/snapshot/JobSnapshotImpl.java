/*
 * Snapshot of a job document that holds its id, client id, caption and a link to the assigned
 * employee, all read once in the constructor. The JobDocument constructor delegates to the
 * Document one, and toString prefixes the caption with "Job ".
 */
package de.norvovex.entity.adapter.snapshot;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;

import de.norvovex.entity.entities.EmployeeLink;
import de.norvovex.entity.entities.Employees;
import de.norvovex.entity.entities.JobSnapshot;
import de.norvovex.pmkernel.document.JobDocument;

public class JobSnapshotImpl implements JobSnapshot
{

	private String caption;

	private EmployeeLink employeeLink;

	private String clientId;

	private String id;


	public JobSnapshotImpl( JobDocument source )
	{

		this( source.getDocument() );

	}

	
	public JobSnapshotImpl( Document jobDocument )
	{
	    
	    Application application = jobDocument.getApplication();
	    
		id = jobDocument.stringValue( "Job" );
		clientId = jobDocument.getClientId();
		caption = jobDocument.getCaption( false );
		// The employee link is built from the document's "Employee" link under the job's own
		// client id.
		employeeLink = Employees.createLink( application, jobDocument.getClientId(), jobDocument.documentLinkValue( "Employee" ) );

	}


	@Override
    public String toString()
	{
		return "Job " + caption;
	}



	@Override
    public EmployeeLink getEmployee()
	{
		return employeeLink;
	}



	@Override
    public String getClientId()
	{
		return clientId;
	}


	@Override
	  public String getId()
	{
		return id;
	}

}
