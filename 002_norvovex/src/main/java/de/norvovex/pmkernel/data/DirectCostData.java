/*
 * Keeps one direct cost record in memory: text fields, references to employee, project, job, cost,
 * currency and tax, a date, the numbers rate, amount and amountTotal, a note and a cashUp flag.
 * Each accessor pair only stores and returns its value, with nothing computed or checked. Identity
 * works through getCaption and toString, plus a lazily built EntityAddress shared by hashCode and
 * equals.
 */
package de.norvovex.pmkernel.data;

import de.norvovex.pmkernel.Cost;
import de.norvovex.pmkernel.Currency;
import de.norvovex.pmkernel.DirectCost;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.ValueAddedTax;
import java.util.Date;

/**
 * In-memory base of DirectCost entities: the plain properties as fields, with id, caption and the
 * entity address for equality; subclasses bind it to its store.
 */
public abstract class DirectCostData implements DirectCost {

    private String directCost;

    public String getDirectCost() {
        return directCost;
    }

    public void setDirectCost( String directCost ) {
        this.directCost = directCost;
    }

    private String description;

    public String getDescription() {
        return description;
    }

    public void setDescription( String description ) {
        this.description = description;
    }

    private Employee employee;

    public Employee getEmployee() {
        return employee;
    }

    public void setEmployee( Employee employee ) {
        this.employee = employee;
    }

    private Project project;

    public Project getProject() {
        return project;
    }

    public void setProject( Project project ) {
        this.project = project;
    }

    private Job job;

    public Job getJob() {
        return job;
    }

    public void setJob( Job job ) {
        this.job = job;
    }

    /**
     * Keeps the given java.util.Date object itself. Date is mutable, so later changes the caller
     * makes to it show in getDate.
     */
    private Date date;

    public Date getDate() {
        return date;
    }

    public void setDate( Date date ) {
        this.date = date;
    }

    private Currency currency;

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency( Currency currency ) {
        this.currency = currency;
    }

    /**
     * rate, amount and amountTotal are independent doubles, each 0.0 until set. Nothing here
     * derives amountTotal from amount, rate or valueAddedTax. A caller that changes amount must
     * set amountTotal itself if the two are meant to agree.
     */
    private double rate;

    public double getRate() {
        return rate;
    }

    public void setRate( double rate ) {
        this.rate = rate;
    }

    private Cost cost;

    public Cost getCost() {
        return cost;
    }

    public void setCost( Cost cost ) {
        this.cost = cost;
    }

    private double amount;

    public double getAmount() {
        return amount;
    }

    public void setAmount( double amount ) {
        this.amount = amount;
    }

    private ValueAddedTax valueAddedTax;

    public ValueAddedTax getValueAddedTax() {
        return valueAddedTax;
    }

    public void setValueAddedTax( ValueAddedTax valueAddedTax ) {
        this.valueAddedTax = valueAddedTax;
    }

    private double amountTotal;

    public double getAmountTotal() {
        return amountTotal;
    }

    public void setAmountTotal( double amountTotal ) {
        this.amountTotal = amountTotal;
    }

    private String note;

    public String getNote() {
        return note;
    }

    public void setNote( String note ) {
        this.note = note;
    }

    /**
     * Reads false until set.
     */
    private boolean cashUp;

    public boolean getCashUp() {
        return cashUp;
    }

    public void setCashUp( boolean cashUp ) {
        this.cashUp = cashUp;
    }

    private String id;

    public String getId() {
        return id;
    }

    public void setId( String id ) {
        this.id = id;
    }

    public EntityType getEntityType() {
        return EntityType.DIRECT_COST;
    }

    /**
     * The id, with the entity type in front when asked for.
     */
    public String getCaption( boolean includeType ) {
        // With includeType false the result starts with a space, for example " 7" for id "7".
        return ( includeType ? getEntityType().toString() : "" ) + " " + getId();
    }

    private EntityAddress entityAddress;

    /**
     * Made once from this entity and kept, for hashCode and equals; set the id before first use.
     */
    public EntityAddress getEntityAddress() {
        // Built on first need and then reused. hashCode and equals below are the calls that
        // trigger it.
        if ( entityAddress == null ) {
            entityAddress = new EntityAddress( this );
        }
        return entityAddress;
    }

    public int hashCode() {
        return getEntityAddress().hashCode();
    }

    public boolean equals( Object obj ) {
        // A null or non-Entity argument gives false here.
        if ( !( obj instanceof Entity ) ) {
            return false;
        }
        return getEntityAddress().equals( ( (Entity) obj ).getEntityAddress() );
    }

    public String toString() {
        return getCaption( true );
    }

}
