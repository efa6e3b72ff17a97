/*
 * Declares a planning record that holds one job reference together with relative start, end and
 * time values, built as an Entity with the same five-member group per property as the other entity
 * interfaces here: default constant, getter, setter, getNull_ query and setNull_ call.
 */
package de.norvovex.pmkernel2.entities;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.entity.Entity;

import java.util.Date;

public interface ProjectPlanning extends Entity {

    String DEFAULT_Id = null;
    public String getId ();
    public void setId ( String value );
    public boolean getNull_Id();
    public void setNull_Id();

    Entity DEFAULT_Job = null;
    public Entity getJob () throws DataNotFoundException;
    public void setJob (Entity value);
    public boolean getNull_Job();
    public void setNull_Job();

    double DEFAULT_RelativeStart = 0.0;
    public double getRelativeStart ();
    public void setRelativeStart ( double value );
    public boolean getNull_RelativeStart();
    public void setNull_RelativeStart();

    /**
     * RelativeEnd is a Date while RelativeStart and RelativeTime are doubles, so code that
     * combines them must convert between the two forms; the interface defines no such conversion.
     */
    Date DEFAULT_RelativeEnd = null;
    public Date getRelativeEnd ();
    public void setRelativeEnd ( Date value );
    public boolean getNull_RelativeEnd();
    public void setNull_RelativeEnd();

    double DEFAULT_RelativeTime = 0.0;
    public double getRelativeTime ();
    public void setRelativeTime ( double value );
    public boolean getNull_RelativeTime();
    public void setNull_RelativeTime();

}
