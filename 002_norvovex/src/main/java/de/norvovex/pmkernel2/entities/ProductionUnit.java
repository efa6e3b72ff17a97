/*
 * Declares the contract for a production unit with an id, a name, a description and a collection
 * of requirements. Each property is paired with a DEFAULT_ constant of null, a getter, a setter
 * and a getNull_/setNull_ pair for the unset state.
 */
package de.norvovex.pmkernel2.entities;

import com.cyteto.v20.entity.Entity;

import java.util.Collection;

public interface ProductionUnit extends Entity {
    
    
    public final static String DEFAULT_Id = null;
    public final static String DEFAULT_Name = null;
    public final static String DEFAULT_Description = null;
    public final static Collection DEFAULT_Requirements = null;
    
    
    public String getId();
    
    
    public void setId( String value );
    public boolean getNull_Id();
    public void setNull_Id();
    
    
    public String getName();
    
    
    public void setName( String value );
    public boolean getNull_Name();
    public void setNull_Name();
    
    
    public String getDescription();
    
    
    public void setDescription( String value );
    public boolean getNull_Description();
    public void setNull_Description();
    
    
    /**
     * Raw Collection, so no element type is fixed for the requirements.
     */
    public Collection getRequirements();
    
    
    public void setRequirements( Collection requirementsList );
    public boolean getNull_Requirements();
    public void setNull_Requirements();
    
    
}
