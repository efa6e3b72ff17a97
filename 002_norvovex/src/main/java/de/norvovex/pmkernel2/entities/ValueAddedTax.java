/*
 * Declares a tax record with six plain-valued properties. Each property has a getter, a setter, a
 * boolean getNull_ query, a no-argument setNull_ and a DEFAULT_ constant. It holds no references
 * to other entities and imports no DataNotFoundException, so no getter here declares a checked
 * exception.
 */
package de.norvovex.pmkernel2.entities;

import com.cyteto.v20.entity.Entity;

import java.util.Date;

public interface ValueAddedTax extends Entity {

    public static final String DEFAULT_ValueAddedTax = null;
    public static final Date DEFAULT_Date = null;
    public static final String DEFAULT_Description = null;
    public static final String DEFAULT_Country = null;
    /**
     * TaxAmount is a primitive double defaulting to 0. Through getTaxAmount a zero amount and an
     * unset one read alike, so getNull_TaxAmount must be checked to tell them apart.
     */
    public static final double DEFAULT_TaxAmount = 0;
    public static final String DEFAULT_BillexTaxCode = null;


    public String getValueAddedTax();
    public void setValueAddedTax( String pNewValue );
    public boolean getNull_ValueAddedTax();
    public void setNull_ValueAddedTax();


    public Date getDate();
    public void setDate( Date pNewValue );
    public boolean getNull_Date();
    public void setNull_Date();


    public String getDescription();
    public void setDescription( String pNewValue );
    public boolean getNull_Description();
    public void setNull_Description();


    public String getCountry();
    public void setCountry( String pNewValue );
    public boolean getNull_Country();
    public void setNull_Country();


    public double getTaxAmount();
    public void setTaxAmount( double pNewValue );
    public boolean getNull_TaxAmount();
    public void setNull_TaxAmount();


    public String getBillexTaxCode();
    public void setBillexTaxCode( String pNewValue );
    public boolean getNull_BillexTaxCode();
    public void setNull_BillexTaxCode();


}
