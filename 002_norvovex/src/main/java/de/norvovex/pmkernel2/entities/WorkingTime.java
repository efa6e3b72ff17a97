/*
 * Declares a record that pairs an Entity reference for the employee with a Date and presence data,
 * across eleven properties. Each property has a getter, a setter, a boolean getNull_ query, a
 * no-argument setNull_ and a DEFAULT_ constant. Employee, FurtherNote and FurtherInternalNote are
 * plain Entity references whose getters declare DataNotFoundException. The rest are Strings, a
 * double, an int and a Date read without checked exceptions.
 */
package de.norvovex.pmkernel2.entities;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.entity.Entity;

import java.util.Date;

public interface WorkingTime extends Entity {

    public static final Entity DEFAULT_Employee = null;
    public static final Date DEFAULT_Date = null;
    public static final String DEFAULT_Presence = null;
    public static final String DEFAULT_SubType = null;
    /**
     * Duration is a double while Times is a String. The interface does not derive one from the
     * other, so each is set independently.
     */
    public static final double DEFAULT_Duration = 0;
    public static final String DEFAULT_Times = null;
    /**
     * DEFAULT_Mode is 0, and Mode is the only int property in these interfaces. No range of valid
     * numbers is declared, so any int value compiles.
     */
    public static final int DEFAULT_Mode = 0;
    public static final String DEFAULT_Note = null;
    public static final String DEFAULT_InternalNote = null;
    public static final Entity DEFAULT_FurtherNote = null;
    public static final Entity DEFAULT_FurtherInternalNote = null;


    /**
     * person working (or absent)
     */
    public Entity getEmployee() throws DataNotFoundException;
    public void setEmployee( Entity pNewValue );
    public boolean getNull_Employee();
    public void setNull_Employee();


    public Date getDate();
    public void setDate( Date pNewValue );
    public boolean getNull_Date();
    public void setNull_Date();


    public String getPresence();
    public void setPresence( String pNewValue );
    public boolean getNull_Presence();
    public void setNull_Presence();


    public String getSubType();
    public void setSubType( String pNewValue );
    public boolean getNull_SubType();
    public void setNull_SubType();


    public double getDuration();
    public void setDuration( double pNewValue );
    public boolean getNull_Duration();
    public void setNull_Duration();


    public String getTimes();
    public void setTimes( String pNewValue );
    public boolean getNull_Times();
    public void setNull_Times();


    public int getMode();
    public void setMode( int pNewValue );
    public boolean getNull_Mode();
    public void setNull_Mode();


    /**
     * Note and InternalNote are plain Strings, whereas FurtherNote and FurtherInternalNote are
     * Entity references. Only the reference getters require callers to handle
     * DataNotFoundException.
     */
    public String getNote();
    public void setNote( String pNewValue );
    public boolean getNull_Note();
    public void setNull_Note();


    public String getInternalNote();
    public void setInternalNote( String pNewValue );
    public boolean getNull_InternalNote();
    public void setNull_InternalNote();


    /**
     * FurtherNote
     */
    public Entity getFurtherNote() throws DataNotFoundException;
    public void setFurtherNote( Entity pNewValue );
    public boolean getNull_FurtherNote();
    public void setNull_FurtherNote();


    /**
     * FurtherInternalNote
     */
    public Entity getFurtherInternalNote() throws DataNotFoundException;
    public void setFurtherInternalNote( Entity pNewValue );
    public boolean getNull_FurtherInternalNote();
    public void setNull_FurtherInternalNote();


}
