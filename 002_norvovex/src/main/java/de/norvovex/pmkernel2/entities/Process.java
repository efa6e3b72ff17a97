/*
 * Declares the contract for a process entity: identifiers, a description, links to an occupation
 * and a project, an external flag, planned begin and end dates, six time figures and a collection
 * of jobs. Each of the 15 properties follows one pattern: a DEFAULT_ constant, a getter, a setter,
 * and a getNull_/setNull_ pair for reading and setting an unset state. A concrete implementation
 * must supply every method, because the interface carries no logic of its own.
 */
package de.norvovex.pmkernel2.entities;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.entity.Entity;

import java.util.Collection;
import java.util.Date;

public interface Process extends Entity {
    
    
    /**
     * Each default is the Java zero value of the property's type: null for object types, false for
     * the boolean and 0.0 for the doubles.
     */
    public final static String DEFAULT_ProcessId = null;
    public final static String DEFAULT_ProcessNumber = null;
    public final static String DEFAULT_Description = null;
    /**
     * Occupation is typed as plain Entity, while Project uses the Project interface, so the
     * occupation setter's signature accepts an entity of any kind.
     */
    public final static Entity DEFAULT_Occupation = null;
    public final static Project DEFAULT_Project = null;
    public final static boolean DEFAULT_External = false;
    public final static Date DEFAULT_BeginDatePlanning = null;
    public final static Date DEFAULT_EndDatePlanning = null;
    public final static double DEFAULT_ProcessEstimatedTime = 0.0d;
    public final static double DEFAULT_EstimatedTime = 0.0d;
    public final static double DEFAULT_ActualTime = 0.0d;
    public final static double DEFAULT_TimeToCompletion = 0.0d;
    public final static double DEFAULT_AssessableTime = 0.0d;
    public final static double DEFAULT_BilledTime = 0.0d;
    public final static Collection DEFAULT_Jobs = null;
    
    
    public String getProcessId();
    
    
    public void setProcessId( String value );
    public boolean getNull_ProcessId();
    public void setNull_ProcessId();
    
    
    public String getProcessNumber();
    
    
    public void setProcessNumber( String value );
    public boolean getNull_ProcessNumber();
    public void setNull_ProcessNumber();
    
    
    public String getDescription();
    
    
    public void setDescription( String value );
    public boolean getNull_Description();
    public void setNull_Description();
    
    
    /**
     * This getter and getProject are the only ones that declare DataNotFoundException, so callers
     * must catch or propagate it when reading either reference.
     */
    public Entity getOccupation() throws DataNotFoundException;
    
    
    public void setOccupation( Entity service );
    public boolean getNull_Occupation();
    public void setNull_Occupation();
    
    
    public Project getProject() throws DataNotFoundException;
    
    
    public void setProject( Project service );
    public boolean getNull_Project();
    public void setNull_Project();
    
    
    /**
     * A boolean or double getter cannot return null. For these properties, getNull_External and
     * its counterparts for the doubles are the interface's only way to tell an unset value from
     * false or 0.0.
     */
    public boolean getExternal();
    
    
    public void setExternal( boolean value );
    public boolean getNull_External();
    public void setNull_External();
    
    
    public Date getBeginDatePlanning();
    
    
    public void setBeginDatePlanning( Date value );
    public boolean getNull_BeginDatePlanning();
    public void setNull_BeginDatePlanning();
    
    
    public Date getEndDatePlanning();
    
    
    public void setEndDatePlanning( Date value );
    public boolean getNull_EndDatePlanning();
    public void setNull_EndDatePlanning();
    
    
    public double getProcessEstimatedTime();
    
    
    public void setProcessEstimatedTime( double value );
    public boolean getNull_ProcessEstimatedTime();
    public void setNull_ProcessEstimatedTime();
    
    
    public double getEstimatedTime();
    
    
    public void setEstimatedTime( double value );
    public boolean getNull_EstimatedTime();
    public void setNull_EstimatedTime();
    
    
    public double getActualTime();
    
    
    public void setActualTime( double value );
    public boolean getNull_ActualTime();
    public void setNull_ActualTime();
    
    
    public double getTimeToCompletion();
    
    
    public void setTimeToCompletion( double value );
    public boolean getNull_TimeToCompletion();
    public void setNull_TimeToCompletion();
    
    
    public double getAssessableTime();
    
    
    public void setAssessableTime( double value );
    public boolean getNull_AssessableTime();
    public void setNull_AssessableTime();
    
    
    public double getBilledTime();
    
    
    public void setBilledTime( double value );
    public boolean getNull_BilledTime();
    public void setNull_BilledTime();
    
    
    /**
     * Raw Collection: the interface fixes no element type for the jobs.
     */
    public Collection getJobs();
    
    
    public void setJobs( Collection jobList );
    public boolean getNull_Jobs();
    public void setNull_Jobs();
    
    
}
