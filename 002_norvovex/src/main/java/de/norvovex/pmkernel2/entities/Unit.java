/*
 * Declares an organizational unit that can form a hierarchy. ParentUnit points upward as a plain
 * Entity and Subunits holds a raw Collection downward, set through separate setters with no
 * declared link. Seven properties each have a getter, a setter, a boolean getNull_ query, a
 * no-argument setNull_ and a DEFAULT_ constant, and all defaults are null. Only getParentUnit
 * declares DataNotFoundException.
 */
package de.norvovex.pmkernel2.entities;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.entity.Entity;

import java.util.Collection;

public interface Unit extends Entity {

    public static final String DEFAULT_Unit = null;
    public static final String DEFAULT_Description = null;
    /**
     * UnitManagers and UnitMembers are two separate raw Collections. The interface does not
     * require managers to appear among the members.
     */
    public static final Collection DEFAULT_UnitManagers = null;
    public static final Collection DEFAULT_UnitMembers = null;
    public static final Entity DEFAULT_ParentUnit = null;
    public static final Collection DEFAULT_Subunits = null;
    public static final String DEFAULT_Note = null;


    public String getUnit();
    public void setUnit( String pNewValue );
    public boolean getNull_Unit();
    public void setNull_Unit();


    public String getDescription();
    public void setDescription( String pNewValue );
    public boolean getNull_Description();
    public void setNull_Description();


    public Collection getUnitManagers();
    public void setUnitManagers( Collection pNewValue );
    public boolean getNull_UnitManagers();
    public void setNull_UnitManagers();


    public Collection getUnitMembers();
    public void setUnitMembers( Collection pNewValue );
    public boolean getNull_UnitMembers();
    public void setNull_UnitMembers();


    /**
     * Parent Unit
     */
    public Entity getParentUnit() throws DataNotFoundException;
    /**
     * setParentUnit accepts any Entity, not only a Unit, so the type system does not restrict the
     * parent's kind.
     */
    public void setParentUnit( Entity pNewValue );
    public boolean getNull_ParentUnit();
    public void setNull_ParentUnit();


    public Collection getSubunits();
    public void setSubunits( Collection pNewValue );
    public boolean getNull_Subunits();
    public void setNull_Subunits();


    public String getNote();
    public void setNote( String pNewValue );
    public boolean getNull_Note();
    public void setNull_Note();


}
