package de.norvovex.pmkernel;

public interface Unit extends Entity {

    /**
     * Description.
     * @return the description of the unit
     */
    public String getDescription();
    public void setDescription(String aDescription);

    /**
     * Managers and members are tested separately per employee.
     */
    public boolean isManager(Employee aEmployee);
    public boolean isMember(Employee aEmployee);
    
    /**
     * Units form a hierarchy through the parent unit.
     */
    public Unit getParentUnit();
}
