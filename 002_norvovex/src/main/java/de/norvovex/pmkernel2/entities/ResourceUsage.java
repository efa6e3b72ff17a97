/*
 * Declares the contract for one use of a resource, with twelve properties. Each property has a
 * getter, a setter, a boolean getNull_ query, a no-argument setNull_ and a DEFAULT_ constant. Two
 * properties are typed links to other interfaces here: Type returns a ResourceItem and Project
 * returns a Project. Both of those getters declare the checked DataNotFoundException, and every
 * other getter returns a plain value or a raw Collection without it.
 */
package de.norvovex.pmkernel2.entities;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.entity.Entity;

import java.util.Collection;
import java.util.Date;

public interface ResourceUsage extends Entity {

    public static final String DEFAULT_ResourceUsage = null;
    public static final String DEFAULT_Description = null;
    /**
     * Each constant carries its property's exact type. DEFAULT_Type is therefore a null
     * ResourceItem and DEFAULT_Project a null Project, not a generic Entity.
     */
    public static final ResourceItem DEFAULT_Type = null;
    public static final String DEFAULT_ResourceStatus = null;
    public static final Project DEFAULT_Project = null;
    /**
     * Employee holds a raw Collection rather than a single reference. The element type is
     * unchecked, so readers must cast each element.
     */
    public static final Collection DEFAULT_Employee = null;
    public static final Date DEFAULT_DateStart = null;
    public static final Date DEFAULT_DateEnd = null;
    public static final double DEFAULT_DurationOfUse = 0;
    public static final double DEFAULT_ActualTime = 0;
    public static final double DEFAULT_BilledTime = 0;
    public static final String DEFAULT_Note = null;


    public String getResourceUsage();
    public void setResourceUsage( String pNewValue );
    public boolean getNull_ResourceUsage();
    public void setNull_ResourceUsage();


    public String getDescription();
    public void setDescription( String pNewValue );
    public boolean getNull_Description();
    public void setNull_Description();


    /**
     * requested resource
     */
    public ResourceItem getType() throws DataNotFoundException;
    /**
     * setType takes the ResourceItem object itself rather than an identifier. Unlike getType, it
     * declares no checked exception.
     */
    public void setType( ResourceItem pNewValue );
    public boolean getNull_Type();
    public void setNull_Type();


    public String getResourceStatus();
    public void setResourceStatus( String pNewValue );
    public boolean getNull_ResourceStatus();
    public void setNull_ResourceStatus();


    /**
     * project
     */
    public Project getProject() throws DataNotFoundException;
    public void setProject( Project pNewValue );
    public boolean getNull_Project();
    public void setNull_Project();


    public Collection getEmployee();
    public void setEmployee( Collection pNewValue );
    public boolean getNull_Employee();
    public void setNull_Employee();


    /**
     * DateStart and DateEnd are set independently. This contract declares no ordering between
     * them.
     */
    public Date getDateStart();
    public void setDateStart( Date pNewValue );
    public boolean getNull_DateStart();
    public void setNull_DateStart();


    public Date getDateEnd();
    public void setDateEnd( Date pNewValue );
    public boolean getNull_DateEnd();
    public void setNull_DateEnd();


    /**
     * DurationOfUse, ActualTime and BilledTime are three unrelated doubles, so ActualTime 8.0 with
     * BilledTime 6.5 is representable. Being primitive, each reads as 0 when unset unless its
     * getNull_ query is checked.
     */
    public double getDurationOfUse();
    public void setDurationOfUse( double pNewValue );
    public boolean getNull_DurationOfUse();
    public void setNull_DurationOfUse();


    public double getActualTime();
    public void setActualTime( double pNewValue );
    public boolean getNull_ActualTime();
    public void setNull_ActualTime();


    public double getBilledTime();
    public void setBilledTime( double pNewValue );
    public boolean getNull_BilledTime();
    public void setNull_BilledTime();


    public String getNote();
    public void setNote( String pNewValue );
    public boolean getNull_Note();
    public void setNull_Note();


}
