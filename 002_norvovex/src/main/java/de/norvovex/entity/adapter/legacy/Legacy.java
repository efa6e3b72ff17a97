/*
 * Static helpers that turn employee and job links or snapshots into legacy kernel objects by
 * loading their documents. A snapshot is first wrapped in a link implementation. The link is then
 * mapped to a DocumentLink in the "Default" datastore, keyed by its id, and the Application loads
 * that document. The loaded document is wrapped as an EmployeeDocument or JobDocument. A missing
 * document surfaces as DataNotFoundException from the Application's load call and is passed up
 * unchanged through the load and create methods.
 */
package de.norvovex.entity.adapter.legacy;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

import de.norvovex.entity.entities.EmployeeLink;
import de.norvovex.entity.entities.EmployeeSnapshot;
import de.norvovex.entity.entities.JobLink;
import de.norvovex.entity.entities.JobSnapshot;
import de.norvovex.entity.link.EmployeeLinkImpl;
import de.norvovex.entity.link.JobLinkImpl;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.pmkernel.document.JobDocument;

public class Legacy
{
    
    
    /**
     * Resolves the employee link to its document link and asks the Application to load it; nothing
     * is caught here.
     */
    public static Document load( Application documentResolver, EmployeeLink employeeLink ) throws DataNotFoundException
    {
        
        DocumentLink link = createLink( employeeLink );
        return documentResolver.load( link );
        
    }
    
    
    
    
    public static Document load( Application documentResolver, JobLink jobLink ) throws DataNotFoundException
    {
        
        DocumentLink link = createLink( jobLink );
        return documentResolver.load( link );
        
    }
    
    
    
    /**
     * Only the employee id from the link is used, as the key of an "Employee" document in the
     * "Default" datastore.
     */
    public static DocumentLink createLink( EmployeeLink employeeLink )
    {
        
        return new DocumentLink( "Default", "Employee", new Value( employeeLink.getEmployeeId() ) );
        
    }
    
    
    
    /**
     * Same mapping as for employees, keyed by the job id under the "Job" type.
     */
    public static DocumentLink createLink( JobLink jobLink )
    {
        
        return new DocumentLink( "Default", "Job", new Value( jobLink.getJobId() ) );
        
    }
    
    
    
    /**
     * Wraps the snapshot in an EmployeeLinkImpl, so loading goes through the same link-based path
     * as create(EmployeeLink, ...).
     */
    public static Employee create( EmployeeSnapshot employeeSnapshot, Application documentResolver ) throws DataNotFoundException
    {

        return create( new EmployeeLinkImpl( employeeSnapshot ), documentResolver );

    }
    
    
    
    /**
     * Each call builds a new EmployeeDocument wrapper around the document that was loaded for the
     * link.
     */
    public static Employee create( EmployeeLink employeeLink, Application documentResolver ) throws DataNotFoundException
    {

        Document document = load( documentResolver, employeeLink );
        return new EmployeeDocument( document );

    }
    
    
    
    public static Job create( JobSnapshot jobSnapshot, Application documentResolver ) throws DataNotFoundException
    {
        
        return create( new JobLinkImpl( jobSnapshot ), documentResolver );
        
    }
    
    
    
    public static Job create( JobLink jobLink, Application documentResolver ) throws DataNotFoundException
    {
        
        Document document = load( documentResolver, jobLink );
        return new JobDocument( document );
        
    }



}
