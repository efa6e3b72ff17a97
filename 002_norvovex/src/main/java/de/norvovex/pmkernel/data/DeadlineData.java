package de.norvovex.pmkernel.data;

import de.norvovex.pmkernel.Deadline;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Milestone;
import java.util.Date;

/**
 * In-memory base of Deadline entities: the plain properties as fields, with id, caption and the
 * entity address for equality; subclasses bind it to its store.
 */
public abstract class DeadlineData implements Deadline {

    private String deadline;

    public String getDeadline() {
        return deadline;
    }

    public void setDeadline( String deadline ) {
        this.deadline = deadline;
    }

    /**
     * milestone and milestoneDate are set separately. milestoneDate is not taken from the
     * milestone, so the two can disagree.
     */
    private Milestone milestone;

    public Milestone getMilestone() {
        return milestone;
    }

    public void setMilestone( Milestone milestone ) {
        this.milestone = milestone;
    }

    /**
     * Same Date object as passed in, so a caller changing it later changes this value too.
     */
    private Date reportDate;

    public Date getReportDate() {
        return reportDate;
    }

    public void setReportDate( Date reportDate ) {
        this.reportDate = reportDate;
    }

    private Date milestoneDate;

    public Date getMilestoneDate() {
        return milestoneDate;
    }

    public void setMilestoneDate( Date milestoneDate ) {
        this.milestoneDate = milestoneDate;
    }

    private Employee employee;

    public Employee getEmployee() {
        return employee;
    }

    public void setEmployee( Employee employee ) {
        this.employee = employee;
    }

    private String note;

    public String getNote() {
        return note;
    }

    public void setNote( String note ) {
        this.note = note;
    }

    private String id;

    public String getId() {
        return id;
    }

    public void setId( String id ) {
        this.id = id;
    }

    public EntityType getEntityType() {
        return EntityType.DEADLINE;
    }

    /**
     * The id, with the entity type in front when asked for.
     */
    public String getCaption( boolean includeType ) {
        // Leading space even when includeType is false, e.g. " 12". A null id gives "null".
        return ( includeType ? getEntityType().toString() : "" ) + " " + getId();
    }

    private EntityAddress entityAddress;

    /**
     * Made once from this entity and kept, for hashCode and equals; set the id before first use.
     */
    public EntityAddress getEntityAddress() {
        // Made once; later calls return the same address.
        if ( entityAddress == null ) {
            entityAddress = new EntityAddress( this );
        }
        return entityAddress;
    }

    public int hashCode() {
        return getEntityAddress().hashCode();
    }

    public boolean equals( Object obj ) {
        // null is unequal; the other object only needs to be an Entity.
        if ( !( obj instanceof Entity ) ) {
            return false;
        }
        return getEntityAddress().equals( ( (Entity) obj ).getEntityAddress() );
    }

    public String toString() {
        return getCaption( true );
    }

}
