/*
 * Declares the contract for a resource record as an Entity, with sixteen properties. Each property
 * has a typed getter, a setter, a boolean getNull_ query, a no-argument setNull_ and a DEFAULT_
 * constant of the same type. Values are plain Strings, doubles, Dates, one boolean and two raw
 * Collections, plus two Entity references, Occupation and Responsible. Only those two getters
 * declare DataNotFoundException, so callers must handle that checked exception when reading them
 * and nowhere else in this type.
 */
package de.norvovex.pmkernel2.entities;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.entity.Entity;

import java.util.Collection;
import java.util.Date;

public interface ResourceItem extends Entity {

    /**
     * Interface fields are implicitly public static final, so every implementation shares these
     * constants. Each one matches its property's type: null for object types, 0 for the doubles
     * and false for the Overlap boolean.
     */
    public static final String DEFAULT_Resource = null;
    public static final String DEFAULT_Description = null;
    public static final double DEFAULT_Amount = 0;
    public static final String DEFAULT_Entity = null;
    public static final String DEFAULT_Type = null;
    public static final Entity DEFAULT_Occupation = null;
    public static final double DEFAULT_PriceInternal = 0;
    public static final double DEFAULT_PriceExternal = 0;
    public static final Date DEFAULT_Start = null;
    public static final Date DEFAULT_End = null;
    public static final Entity DEFAULT_Responsible = null;
    public static final String DEFAULT_Filiale = null;
    /**
     * Unit and Employees use the raw Collection type. The compiler checks no element type, so
     * readers must cast whatever elements they take out.
     */
    public static final Collection DEFAULT_Unit = null;
    public static final Collection DEFAULT_Employees = null;
    public static final boolean DEFAULT_Overlap = false;
    public static final String DEFAULT_Note = null;


    public String getResource();
    public void setResource( String pNewValue );
    public boolean getNull_Resource();
    public void setNull_Resource();


    public String getDescription();
    public void setDescription( String pNewValue );
    public boolean getNull_Description();
    public void setNull_Description();


    /**
     * getAmount returns a primitive double, which cannot be null. A stored 0 and the default 0
     * look the same through this getter, which is why the separate getNull_Amount query sits
     * beside it.
     */
    public double getAmount();
    public void setAmount( double pNewValue );
    public boolean getNull_Amount();
    public void setNull_Amount();


    public String getEntity();
    public void setEntity( String pNewValue );
    public boolean getNull_Entity();
    public void setNull_Entity();


    public String getType();
    public void setType( String pNewValue );
    public boolean getNull_Type();
    public void setNull_Type();


    /**
     * getOccupation declares the checked DataNotFoundException, so each caller must catch or
     * rethrow it. setOccupation has no throws clause, so assigning a reference cannot raise that
     * checked exception.
     */
    public Entity getOccupation() throws DataNotFoundException;
    public void setOccupation( Entity pNewValue );
    public boolean getNull_Occupation();
    public void setNull_Occupation();

    /**
     * PriceInternal and PriceExternal are two independent doubles. The interface enforces no
     * relation between them, and each can be set, cleared or defaulted to 0 on its own.
     */
    public double getPriceInternal();

    public void setPriceInternal( double pNewValue );

    public boolean getNull_PriceInternal();

    public void setNull_PriceInternal();


    public double getPriceExternal();

    public void setPriceExternal( double pNewValue );

    public boolean getNull_PriceExternal();

    public void setNull_PriceExternal();


    /**
     * Start and End are separate Date properties with separate setters. Nothing in this contract
     * requires Start to precede End, or either one to be set.
     */
    public Date getStart();
    public void setStart( Date pNewValue );
    public boolean getNull_Start();
    public void setNull_Start();


    public Date getEnd();
    public void setEnd( Date pNewValue );
    public boolean getNull_End();
    public void setNull_End();


    public Entity getResponsible() throws DataNotFoundException;
    public void setResponsible( Entity pNewValue );
    public boolean getNull_Responsible();
    public void setNull_Responsible();


    public String getFiliale();
    public void setFiliale( String pNewValue );
    public boolean getNull_Filiale();
    public void setNull_Filiale();


    public Collection getUnit();
    public void setUnit( Collection pNewValue );
    public boolean getNull_Unit();
    public void setNull_Unit();


    public Collection getEmployees();
    public void setEmployees( Collection pNewValue );
    public boolean getNull_Employees();
    public void setNull_Employees();


    /**
     * getOverlap returns a primitive boolean, so it can never report an unset value itself. The
     * answer false is both the default and a possible stored value.
     */
    public boolean getOverlap();
    public void setOverlap( boolean pNewValue );
    public boolean getNull_Overlap();
    public void setNull_Overlap();


    public String getNote();
    public void setNote( String pNewValue );
    public boolean getNull_Note();
    public void setNull_Note();


}
