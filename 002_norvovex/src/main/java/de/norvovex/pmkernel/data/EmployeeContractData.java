package de.norvovex.pmkernel.data;

import de.norvovex.pmkernel.CostCenter;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.EmployeeContract;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityType;

import java.util.Calendar;
import java.util.Date;

/**
 * In-memory base of EmployeeContract entities: the plain properties as fields, with id, caption and the
 * entity address for equality; subclasses bind it to its store.
 */
public abstract class EmployeeContractData implements EmployeeContract {

    /**
     * These fields are protected so subclasses fill them directly; this class has no setters for
     * them.
     */
    protected Date begin;
    protected Date end;
    protected double workTime;
    protected boolean hasWeekdayCapacities;
    protected double plannedTimeMonday;
    protected double plannedTimeTuesday;
    protected double plannedTimeWednesday;
    protected double plannedTimeThursday;
    protected double plannedTimeFriday;
    protected double plannedTimeSaturday;
    protected double plannedTimeSunday;

    /**
     * The planned time of the weekday (java.util.Calendar.SUNDAY ... SATURDAY); 0 for any other
     * number.
     */
    public double getWeekdayCapacity( int dayOfWeek ) {
        // Reads through the getters, not the fields, and does not consult hasWeekdayCapacities.
        // Calendar.MONDAY is 2, so 2 gives Monday's time, while 0 or 8 gives 0.
        switch ( dayOfWeek ) {
            case Calendar.MONDAY: return getPlannedTimeMonday();
            case Calendar.TUESDAY: return getPlannedTimeTuesday();
            case Calendar.WEDNESDAY: return getPlannedTimeWednesday();
            case Calendar.THURSDAY: return getPlannedTimeThursday();
            case Calendar.FRIDAY: return getPlannedTimeFriday();
            case Calendar.SATURDAY: return getPlannedTimeSaturday();
            case Calendar.SUNDAY: return getPlannedTimeSunday();
            default: return 0;
        }
    }

    protected CostCenter costCenter;

    /**
     * Loaded by loadCostCenter on first use; null while the contract has none.
     */
    public CostCenter getCostCenter() {
        // If loadCostCenter leaves the field null, every call runs it again.
        if ( costCenter == null ) {
            loadCostCenter();
        }
        return costCenter;
    }

    /**
     * Implementations must assign costCenter themselves, since there is no setter.
     */
    protected abstract void loadCostCenter();

    private Employee employee;

    /**
     * Loaded by loadEmployee on first use.
     */
    public Employee getEmployee() {
        // A null employee, including one set by setEmployee(null), makes the next call run
        // loadEmployee.
        if ( employee == null ) {
            loadEmployee();
        }
        return employee;
    }

    public void setEmployee( Employee employee ) {
        this.employee = employee;
    }

    protected abstract void loadEmployee();

    protected String id;

    public String getId() {
        return id;
    }

    public void setId( String id ) {
        this.id = id;
    }

    public EntityType getEntityType() {
        return EntityType.EMPLOYEE_CONTRACT;
    }

    /**
     * The id, with the entity type in front when asked for.
     */
    public String getCaption( boolean includeType ) {
        return ( includeType ? getEntityType().toString() : "" ) + " " + getId();
    }

    private EntityAddress entityAddress;

    /**
     * Made once from this entity and kept, for hashCode and equals; set the id before first use.
     */
    public EntityAddress getEntityAddress() {
        // Built once; hashCode and equals keep using this address.
        if ( entityAddress == null ) {
            entityAddress = new EntityAddress( this );
        }
        return entityAddress;
    }

    public int hashCode() {
        return getEntityAddress().hashCode();
    }

    public boolean equals( Object obj ) {
        // False for null and non-Entity objects.
        if ( !( obj instanceof Entity ) ) {
            return false;
        }
        return getEntityAddress().equals( ( (Entity) obj ).getEntityAddress() );
    }

    public String toString() {
        return getCaption( true );
    }

}
