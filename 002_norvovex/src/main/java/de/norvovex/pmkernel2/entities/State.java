/*
 * Declares a dated report record, with eight properties. Each property has a getter, a setter, a
 * boolean getNull_ query, a no-argument setNull_ and a DEFAULT_ constant. Project is typed as the
 * Project interface, while Employee is a plain Entity. Both of those getters declare
 * DataNotFoundException, and the remaining properties are Strings, a Date and the double State.
 */
package de.norvovex.pmkernel2.entities;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.entity.Entity;

import java.util.Date;

public interface State extends Entity {

    public static final String DEFAULT_ID = null;
    public static final String DEFAULT_Number = null;
    public static final Project DEFAULT_Project = null;
    public static final Date DEFAULT_ReportDate = null;
    /**
     * DEFAULT_State is 0, and getState returns a primitive double. A stored 0 and an unset value
     * therefore read the same unless getNull_State is consulted.
     */
    public static final double DEFAULT_State = 0;
    public static final Entity DEFAULT_Employee = null;
    public static final String DEFAULT_Note = null;
    public static final String DEFAULT_Explanation = null;


    public String getID();
    public void setID( String pNewValue );
    public boolean getNull_ID();
    public void setNull_ID();


    public String getNumber();
    public void setNumber( String pNewValue );
    public boolean getNull_Number();
    public void setNull_Number();


    /**
     * project
     */
    public Project getProject() throws DataNotFoundException;
    public void setProject( Project pNewValue );
    public boolean getNull_Project();
    public void setNull_Project();


    public Date getReportDate();
    public void setReportDate( Date pNewValue );
    public boolean getNull_ReportDate();
    public void setNull_ReportDate();


    public double getState();
    public void setState( double pNewValue );
    public boolean getNull_State();
    public void setNull_State();


    /**
     * Editor
     */
    public Entity getEmployee() throws DataNotFoundException;
    /**
     * setEmployee accepts any Entity, not only an Employee, so the type system does not restrict
     * what kind of record is stored here.
     */
    public void setEmployee( Entity pNewValue );
    public boolean getNull_Employee();
    public void setNull_Employee();


    public String getNote();
    public void setNote( String pNewValue );
    public boolean getNull_Note();
    public void setNull_Note();


    public String getExplanation();
    public void setExplanation( String pNewValue );
    public boolean getNull_Explanation();
    public void setNull_Explanation();


}
