/*
 * Declares the accessor contract for an Item Entity. It holds Item, Description, Group and Unit
 * text; purchase and selling prices, Stock, MinStock and Garantie as numbers; a Supplier
 * reference; and a Note. Each property comes with a DEFAULT_ constant, getter, setter and
 * getNull_/setNull_ pair. Only the Supplier getter declares DataNotFoundException.
 */
package de.norvovex.pmkernel2.entities;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.entity.Entity;

public interface Item extends Entity {

    public static final String DEFAULT_Item = null;

    public String getItem();
    public void setItem( String Item );
    public boolean getNull_Item();
    public void setNull_Item();

    public static final String DEFAULT_Description = null;

    public String getDescription();
    public void setDescription( String Description );
    public boolean getNull_Description();
    public void setNull_Description();

    public static final String DEFAULT_Group = null;

    public String getGroup();
    public void setGroup( String Group );
    public boolean getNull_Group();
    public void setNull_Group();

    public static final String DEFAULT_Unit = null;

    public String getUnit();
    public void setUnit( String Unit );
    public boolean getNull_Unit();
    public void setNull_Unit();

    /**
     * Prices and stock values are primitive doubles defaulting to 0.0, so a 0.0 from a getter such
     * as getStock can be a real zero or a property marked null. Only the matching getNull_ call
     * tells them apart. Nothing here relates Stock to MinStock, or the purchase price to the
     * selling price.
     */
    public static final double DEFAULT_PurchasePrice = 0.0;

    public double getPurchasePrice();
    public void setPurchasePrice( double PurchasePrice );
    public boolean getNull_PurchasePrice();
    public void setNull_PurchasePrice();

    public static final double DEFAULT_SellingPrice = 0.0;

    public double getSellingPrice();
    public void setSellingPrice( double SellingPrice );
    public boolean getNull_SellingPrice();
    public void setNull_SellingPrice();

    public static final double DEFAULT_Stock = 0.0;

    public double getStock();
    public void setStock( double Stock );
    public boolean getNull_Stock();
    public void setNull_Stock();

    public static final double DEFAULT_MinStock = 0.0;

    public double getMinStock();
    public void setMinStock( double MinStock );
    public boolean getNull_MinStock();
    public void setNull_MinStock();

    public static final double DEFAULT_Garantie = 0.0;

    public double getGarantie();
    public void setGarantie( double Garantie );
    public boolean getNull_Garantie();
    public void setNull_Garantie();

    /**
     * Supplier is typed as the general Entity, so its concrete type must be checked or cast by the
     * caller.
     */
    public static final Entity DEFAULT_Supplier = null;

    public Entity getSupplier() throws DataNotFoundException;
    public void setSupplier( Entity Supplier );
    public boolean getNull_Supplier();
    public void setNull_Supplier();

    public static final String DEFAULT_Note = null;

    public String getNote();
    public void setNote( String Note );
    public boolean getNull_Note();
    public void setNull_Note();

}
