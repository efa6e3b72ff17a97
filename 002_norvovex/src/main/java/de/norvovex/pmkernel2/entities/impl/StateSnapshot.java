/*
 * Holds a detached copy of a State's field values, each wrapped in a SnapshotValue, so the copy
 * can be read through the same State getters as the original. The copy constructor reads each
 * field through the original's getters and stores it through the matching setter. Each field has a
 * getter that falls back to a default when the field is unassigned or its SnapshotValue reports
 * null, plus a setter, a null test and a clearing method. The Entity persistence, rights and view
 * methods return fixed values or have empty bodies, so save, remove and reload leave everything
 * unchanged.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.UpdateHints;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.entity.Entity;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.EntityType;
import com.cyteto.v20.entity.base.AbstractSnapshotEntity;
import com.cyteto.v20.entity.base.SnapshotValue;
import com.cyteto.v20.gui.View;

import de.norvovex.pmkernel2.entities.Project;
import de.norvovex.pmkernel2.entities.State;

import java.util.Date;

public class StateSnapshot extends AbstractSnapshotEntity
				implements  State
{
    /**
     * Each field stays null until its setter runs; setNull_ puts it back to null, and both
     * getNull_ and has() test for that null.
     */
    private SnapshotValue iD;
    private SnapshotValue number;
    private SnapshotValue project;
    private SnapshotValue reportDate;
    private SnapshotValue state;
    private SnapshotValue employee;
    private SnapshotValue note;
    private SnapshotValue explanation;
    

    /**
     * Leaves every field unassigned, so each getter returns its default and has() returns false
     * for every name.
     */
    public StateSnapshot ()
    {
    }


    /**
     * original must not be null, since its getters are called directly.
     */
    public StateSnapshot ( State original )
    {
        setID ( original.getID ());
        setNumber ( original.getNumber ());
        // If the project lookup throws DataNotFoundException, project stays unassigned, so
        // getProject later returns DEFAULT_Project and has("project") is false, instead of
        // construction failing.
        try {
            setProject ( original.getProject ());
        } catch ( DataNotFoundException ex ) {}
        setReportDate ( original.getReportDate ());
        setState ( original.getState ());
        // Same fallback as project: a failed employee lookup leaves the field unassigned.
        try {
            setEmployee ( original.getEmployee ());
        } catch ( DataNotFoundException ex ) {}
        setNote ( original.getNote ());
        setExplanation ( original.getExplanation ());
    }


    /**
     * Returns DEFAULT_ID both when nothing was assigned and when the stored SnapshotValue reports
     * null; only has("iD") tells these cases apart.
     */
    public String getID ()
    {
        if ( getNull_ID ()) return DEFAULT_ID;
        return iD.stringValue ();
    }


    public void setID ( String value )
    {
        // Each call allocates a fresh wrapper that replaces the previous one.
        this.iD = new SnapshotValue ( value );
    }


    public boolean getNull_ID ()
    {
        return iD == null || iD.isNull ();
    }


    public void setNull_ID ()
    {
        this.iD = null;
    }
    
    
    public String getNumber ()
    {
        if ( getNull_Number ()) return DEFAULT_Number;
        return number.stringValue ();
    }


    public void setNumber ( String value )
    {
        this.number = new SnapshotValue ( value );
    }


    public boolean getNull_Number ()
    {
        return number == null || number.isNull ();
    }


    public void setNull_Number ()
    {
        this.number = null;
    }
    
    
    /**
     * The cast holds for values stored through setProject, which only takes a Project.
     */
    public Project getProject () throws DataNotFoundException
    {
        if ( getNull_Project ()) return DEFAULT_Project;
        return (Project) project.entityValue ();
    }


    public void setProject ( Project value )
    {
        this.project = new SnapshotValue ( value );
    }


    public boolean getNull_Project ()
    {
        return project == null || project.isNull ();
    }


    public void setNull_Project ()
    {
        this.project = null;
    }
    
    
    public Date getReportDate ()
    {
        if ( getNull_ReportDate ()) return DEFAULT_ReportDate;
        return reportDate.dateValue ();
    }


    public void setReportDate ( Date value )
    {
        this.reportDate = new SnapshotValue ( value );
    }


    public boolean getNull_ReportDate ()
    {
        return reportDate == null || reportDate.isNull ();
    }


    public void setNull_ReportDate ()
    {
        this.reportDate = null;
    }
    
    
    /**
     * Falls back to the literal 0.0, so an unset state reads the same as a stored 0.0; use
     * getNull_State to tell them apart.
     */
    public double getState ()
    {
        if ( getNull_State ()) return 0.0;
        return state.doubleValue ();
    }


    public void setState ( double value )
    {
        this.state = new SnapshotValue ( value );
    }


    public boolean getNull_State ()
    {
        return state == null || state.isNull ();
    }


    public void setNull_State ()
    {
        this.state = null;
    }
    
    
    /**
     * Unlike project, the stored entity is returned without a cast, because setEmployee accepts
     * any Entity.
     */
    public Entity getEmployee () throws DataNotFoundException
    {
        if ( getNull_Employee ()) return DEFAULT_Employee;
        return employee.entityValue ();
    }


    public void setEmployee ( Entity value )
    {
        this.employee = new SnapshotValue ( value );
    }


    public boolean getNull_Employee ()
    {
        return employee == null || employee.isNull ();
    }


    public void setNull_Employee ()
    {
        this.employee = null;
    }
    
    
    public String getNote ()
    {
        if ( getNull_Note ()) return DEFAULT_Note;
        return note.stringValue ();
    }


    public void setNote ( String value )
    {
        this.note = new SnapshotValue ( value );
    }


    public boolean getNull_Note ()
    {
        return note == null || note.isNull ();
    }


    public void setNull_Note ()
    {
        this.note = null;
    }
    
    
    public String getExplanation ()
    {
        if ( getNull_Explanation ()) return DEFAULT_Explanation;
        return explanation.stringValue ();
    }


    public void setExplanation ( String value )
    {
        this.explanation = new SnapshotValue ( value );
    }


    public boolean getNull_Explanation ()
    {
        return explanation == null || explanation.isNull ();
    }


    public void setNull_Explanation ()
    {
        this.explanation = null;
    }



    /**
     * getId and setId share the iD field with getID and setID, so a change through one pair shows
     * in the other.
     */
    public String getId()
    {
        return getID();
    }


    public void setId( String value )
    {
        setID( value );
    }


    /**
     * Matching is exact and case-sensitive on the field names, so "ID" or "Id" returns false, as
     * does any unknown name; a null name throws NullPointerException from field.equals.
     */
    @Override
    public boolean has ( String field )
    {
        if ( field.equals ( "iD" ))
        {
            // Returns false only when the field was never assigned or was cleared with setNull_ID.
            // A field set to a null value still returns true.
            return iD != null; 
        }
        if ( field.equals ( "number" ))
        {
            return number != null; 
        }
        if ( field.equals ( "project" ))
        {
            return project != null; 
        }
        if ( field.equals ( "reportDate" ))
        {
            return reportDate != null; 
        }
        if ( field.equals ( "state" ))
        {
            return state != null; 
        }
        if ( field.equals ( "employee" ))
        {
            return employee != null; 
        }
        if ( field.equals ( "note" ))
        {
            return note != null; 
        }
        if ( field.equals ( "explanation" ))
        {
            return explanation != null; 
        }
        return false;
    }


    public EntityType getEntityType()
    {
        return null;
    }


    /**
     * This overload takes an Entity, so it does not override Object.equals; it returns false even
     * when passed this object.
     */
    public boolean equals( Entity entity )
    {
        return false;
    }



    /**
     * Reports the snapshot as not stored, which fits the empty save, remove and reload bodies
     * below.
     */
    public boolean isPersistent()
    {
        return false;
    }



    @Override
    public boolean getReadAllowed()
    {
        return true;
    }


    @Override
    public DocumentValidity checkValid()
    {
        return null;
    }


    /**
     * Empty, so values changed through the setters exist only in this object.
     */
    @Override
    public void save() throws ApplicationException, DatastoreException
    {
    }


    @Override
    public void save( UpdateHints updateHints )
                    throws ApplicationException, DatastoreException
    {
    }


    @Override
    public void remove() throws ApplicationException, DatastoreException
    {
    }


    /**
     * Removal is refused while reading and updating are allowed.
     */
    @Override
    public boolean getRemoveAllowed()
    {
        return false;
    }


    @Override
    public boolean getUpdateAllowed()
    {
        return true;
    }


    @Override
    public EntityRealm getRealm()
    {
        return null;
    }


    @Override
    public View createView( Application application )
    {
        return null;
    }


    @Override
    public IndividualAccessRights getIndividualAccessRights()
    {
        return null;
    }


    @Override
    public void setIndividualAccessRights( IndividualAccessRights access )
    {
    }


    @Override
    public boolean rightsHaveChanged()
    {
        return false;
    }


    @Override
    public String getCaption( boolean includeType )
    {
        return null;
    }


    @Override
    public void reload() throws DatastoreException
    {
    }

}
