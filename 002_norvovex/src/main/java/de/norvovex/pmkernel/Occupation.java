package de.norvovex.pmkernel;

import java.util.Date;
import java.util.Set;

/**
 * Occupations are used to describe jobs waiting to be done. An occupation
 * is matched with one or more employee by the occupation list in the employee.
 *
 * Each occupation can have a hourly price which will be used to calculate the
 * cost and sales prices respectively.
 */
public interface Occupation extends Entity {
    public String getOccupation();
    public void setOccupation(String occupation);

    public String getDescription();
    public void setDescription(String description);

    /**
     * The amount of money for an hour of work bidded for this kind of duty.
     */
    double getHourlyPrice();
    /**
     * The sales side; used to work out sales prices.
     */
    void setHourlyPrice(double hourlyPrice);

    /**
     * Bidded cost price for an hour of work.
     */
    double getHourlyPriceInternal();
    /**
     * The cost side; used to work out cost prices.
     */
    void setHourlyPriceInternal(double hourlyPriceInternal);

    /**
     * Factory price for an hour of work.
     */
    double getHourlyPriceProduction();
    void setHourlyPriceProduction(double hourlyPriceProduction);

    public Occupation getParentOccupation();
    public void setParentOccupation(Occupation parentOccupation);

    public EntityList getSubOccupations();
    public void setSubOccupations(EntityList subOccupations);

    public String getNote();
    public void setNote(String note);

    /**
     * Returns the subset of employees from the argument set that are assigned to
     * this or a sub occupation. The date is used for checking the validity of
     * the occupation assignment.
     *
     * @param employees
     * @param dateTime
     */
    Set<Employee> getSuitableEmployees( Set employees, Date dateTime );

    /**
     * True when this occupation has no parent occupation.
     */
    public boolean getIsTopOccupation();
}
