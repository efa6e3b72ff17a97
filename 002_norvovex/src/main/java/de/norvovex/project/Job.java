package de.norvovex.project;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import de.norvovex.pmkernel.DocumentType;

/**
 * For complex or flow-specific processing related to Job documents. A job may stand without a
 * project; its access rights then stay its own.
 */
public class Job extends DirectProjectDependant implements MaybeProjectIndependent {

    public Job( Document bobData ) {
        super( bobData );
    }

    /**
     * The project of the job; null for a job without a project, or, with useAccessRights, for a
     * project the user may not read. A broken link throws.
     */
    public Project getProject( boolean useAccessRights ) {
        Document project = follow( "Project", useAccessRights );
        return project == null ? null : new Project( project );
    }

    public Document getEmployee() {
        return getEmployee( true );
    }

    public Document getEmployee( boolean useAccessRights ) {
        return follow( "Employee", useAccessRights );
    }

    public Document getOccupation( boolean useAccessRights ) {
        return follow( "Occupation", useAccessRights );
    }

    /**
     * All time bits tracked on the job.
     */
    public CollectionDocument getTimeTrackings() {
        Query query = Query.create( false, DocumentType.TIME_BIT );
        query.add( Query.exp( "Job", "=", new Value( bobData.createDocumentLink() ) ) );
        return application.performQuery( query );
    }

    /**
     * The process document the job belongs to (field Process), read without access control;
     * null for a job outside any process or a process that is gone.
     */
    public static Document fetchProcessForJob( Document job ) {
        return new Job( job ).follow( "Process", false );
    }

    /**
     * Whether time is tracked on the job.
     */
    public static boolean hasTrackedTime( Document job ) {
        return new Job( job ).getTimeTrackings().getDocumentCount() > 0;
    }

    /**
     * Whether the employee already works in the process of the job: another job of the process
     * is the employee's or, where several employees may track on free jobs (multiEmp), holds
     * time the employee tracked. False for a job outside any process.
     */
    public static boolean employeeAlreadyInProcess( Document job, Document employee, boolean multiEmp ) {
        Document process = fetchProcessForJob( job );
        if ( process == null || employee == null ) {
            return false;
        }
        Application application = job.getApplication();
        Query query = Query.create( false, "Job" );
        query.add( Query.exp( "Process", "=", new Value( process.createDocumentLink() ) ) );
        Value employeeLink = new Value( employee.createDocumentLink() );
        for ( Document other : application.performQuery( query ) ) {
            if ( other.createDocumentLink().equals( job.createDocumentLink() ) ) {
                continue;
            }
            if ( employeeLink.equals( other.getValue( "Employee" ) ) ) {
                return true;
            }
            if ( multiEmp ) {
                for ( Document timeBit : new Job( other ).getTimeTrackings() ) {
                    if ( employeeLink.equals( timeBit.getValue( "Employee" ) ) ) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private Document follow( String field, boolean useAccessRights ) {
        if ( bobData.getValue( field ).isNull() ) {
            return null;
        }
        try {
            return bobData.followLink( field, useAccessRights );
        } catch ( AccessException ex ) {
            return null;
        } catch ( DataNotFoundException ex ) {
            throw new RuntimeException( "Broken link from '" + bobData + "' via " + field + " " +
                                        bobData.getValue( field ) );
        }
    }

}
