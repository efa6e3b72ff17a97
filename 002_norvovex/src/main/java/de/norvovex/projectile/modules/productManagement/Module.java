/*
 * Declares the property contract for a module entity: five fields, each with a getter, a setter, a
 * null test and a null setter, plus a default per field. ModuleImpl reads and writes these through
 * its data store, while ModuleSnapshot keeps them in memory.
 */
package de.norvovex.projectile.modules.productManagement;

import com.cyteto.v20.entity.Entity;

public interface Module extends Entity {

    /**
     * ModuleSnapshot's getters return these defaults when their field is unset or holds a null
     * value.
     */
    public final static String DEFAULT_Name  =  "ProductManagement";
    public final static boolean DEFAULT_InServer  =  true;
    public final static boolean DEFAULT_InClient  =  true;
    public final static String DEFAULT_Classname  =  "de.norvovex.modules.productManagement.ProductManagementModule";
    public final static boolean DEFAULT_InheritAccessRights  =  true;

    public String getName();
    public void setName( String value );
    public boolean getNull_Name();
    public void setNull_Name();

    public boolean getInServer();
    public void setInServer( boolean value );
    public boolean getNull_InServer();
    public void setNull_InServer();

    public boolean getInClient();
    public void setInClient( boolean value );
    public boolean getNull_InClient();
    public void setNull_InClient();

    public String getClassname();
    public void setClassname( String value );
    public boolean getNull_Classname();
    public void setNull_Classname();

    public boolean getInheritAccessRights();
    public void setInheritAccessRights( boolean value );
    public boolean getNull_InheritAccessRights();
    public void setNull_InheritAccessRights();

}
