package de.norvovex.pmkernel;

import java.util.Date;

public interface ValueAddedTax extends Entity {

    /**
     * The rate is identified by a string value; the numeric percentage is held in getTaxAmount.
     */
    public String getValueAddedTax();
    public void setValueAddedTax(String aValue);

    /**
     * Returns the date on which the tax rate goes into force.
     *
     * @return the date on which the tax rate goes into force
     */
    public Date getDate();
    public void setDate(Date aDate);

    public String getDescription();
    public void setDescription(String aValue);

    /**
     * Returns the country code.
     *
     * @return the country code, could be null
     */
    public String getCountry();
    public void setCountry(String aValue);

    /**
     * @return the tax amount. unit %.
     */
    public double getTaxAmount();
    /**
     * Expressed in percent, so 19 means 19 %, not 0.19.
     */
    public void setTaxAmount(double aValue);

    /**
     * Returns the textual code of the tax rate in the accounting system.
     *
     * @return the textual code of the tax rate in the accounting system
     */
    public String getBillexTaxCode();
    /**
     * Must match the code the accounting system uses for this rate.
     */
    public void setBillexTaxCode(String aValue);
    
}
