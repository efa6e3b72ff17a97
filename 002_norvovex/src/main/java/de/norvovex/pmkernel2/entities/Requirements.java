/*
 * Declares a requirements record with an id, a name, a text and a ProductionUnit reference, using
 * the same five-member group per property as the other entity interfaces here.
 */
package de.norvovex.pmkernel2.entities;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.entity.Entity;

public interface Requirements extends Entity {
    String DEFAULT_Id = null;
    public String getId ();
    public void setId ( String value );
    public boolean getNull_Id();
    public void setNull_Id();

    String DEFAULT_Name = null;
    public String getName ();
    public void setName ( String value );
    public boolean getNull_Name();
    public void setNull_Name();

    /**
     * ProductionUnit is the single reference property here and the only getter that declares
     * DataNotFoundException; the String getters declare nothing.
     */
    ProductionUnit DEFAULT_ProductionUnit = null;
    public ProductionUnit getProductionUnit () throws DataNotFoundException;
    public void setProductionUnit (ProductionUnit value);
    public boolean getNull_ProductionUnit();
    public void setNull_ProductionUnit();

    String DEFAULT_Text = null;
    public String getText ();
    public void setText ( String value );
    public boolean getNull_Text();
    public void setNull_Text();

}
