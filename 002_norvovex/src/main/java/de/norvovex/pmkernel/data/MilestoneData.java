/*
 * Keeps a milestone's values in memory. The project, employee, deadlines and the incoming and
 * outgoing timings are fetched lazily: each getter calls an abstract load method while its field
 * is still null, then returns the field. These fields are private, so a subclass's load method
 * fills one by calling the matching setter. If it doesn't, the getter returns null and the next
 * call loads again. The timing getters pass their EntityCache on to the loader, and equality and
 * hashing go through one cached EntityAddress.
 */
package de.norvovex.pmkernel.data;

import com.cyteto.v20.util.time.PersonDayTime;
import de.norvovex.pmkernel.Deadline;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.cache.EntityCache;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Milestone;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.ProjectTiming;
import java.util.Date;

/**
 * In-memory base of Milestone entities: the plain properties as fields, with id, caption and the
 * entity address for equality; subclasses bind it to its store.
 */
public abstract class MilestoneData implements Milestone {

    private String milestone;

    public String getMilestone() {
        return milestone;
    }

    public void setMilestone( String milestone ) {
        this.milestone = milestone;
    }

    private String number;

    public String getNumber() {
        return number;
    }

    public void setNumber( String number ) {
        this.number = number;
    }

    private String description;

    public String getDescription() {
        return description;
    }

    public void setDescription( String description ) {
        this.description = description;
    }

    private Project project;

    /**
     * Loaded by loadProject on first use; null until a load sets it.
     */
    public Project getProject() {
        // Null is the only "not loaded" marker, so setProject(null) makes the next call load
        // again. Example: the first call finds the field null and runs loadProject, which sets it
        // through setProject. A second call then returns that project without loading.
        if ( project == null ) {
            loadProject();
        }
        return project;
    }

    public void setProject( Project project ) {
        this.project = project;
    }

    /**
     * Expected to fill the field through setProject, which is the only way a subclass can reach
     * it.
     */
    protected abstract void loadProject();

    private Date date;

    public Date getDate() {
        return date;
    }

    public void setDate( Date date ) {
        this.date = date;
    }

    private Employee employee;

    /**
     * Loaded by loadEmployee on first use; null until a load sets it.
     */
    public Employee getEmployee() {
        if ( employee == null ) {
            loadEmployee();
        }
        return employee;
    }

    public void setEmployee( Employee employee ) {
        this.employee = employee;
    }

    protected abstract void loadEmployee();

    private Date definitionDate;

    public Date getDefinitionDate() {
        return definitionDate;
    }

    public void setDefinitionDate( Date definitionDate ) {
        this.definitionDate = definitionDate;
    }

    private String note;

    public String getNote() {
        return note;
    }

    public void setNote( String note ) {
        this.note = note;
    }

    private EntityList<Deadline> deadlines;

    /**
     * Loaded by loadDeadlines on first use; null until a load sets it.
     */
    public EntityList<Deadline> getDeadlines() {
        // Once a list has been set, even an empty one, it counts as loaded. Only null triggers
        // loadDeadlines.
        if ( deadlines == null ) {
            loadDeadlines();
        }
        return deadlines;
    }

    public void setDeadlines( EntityList<Deadline> deadlines ) {
        this.deadlines = deadlines;
    }

    protected abstract void loadDeadlines();

    private String mSProjectId;

    public String getMSProjectId() {
        return mSProjectId;
    }

    public void setMSProjectId( String mSProjectId ) {
        this.mSProjectId = mSProjectId;
    }

    private String sortIndex;

    public String getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex( String sortIndex ) {
        this.sortIndex = sortIndex;
    }

    private boolean fixed;

    public boolean getFixed() {
        return fixed;
    }

    public void setFixed( boolean fixed ) {
        this.fixed = fixed;
    }

    /**
     * timepoint and time are stored separately. Neither is derived here from the other or from
     * date.
     */
    private PersonDayTime timepoint;

    public PersonDayTime getTimepoint() {
        return timepoint;
    }

    public void setTimepoint( PersonDayTime timepoint ) {
        this.timepoint = timepoint;
    }

    private double time;

    public double getTime() {
        return time;
    }

    public void setTime( double time ) {
        this.time = time;
    }

    private EntityList<ProjectTiming> incomingTimings;

    /**
     * Loaded by loadIncomingTimings on first use.
     */
    public EntityList<ProjectTiming> getIncomingTimings( EntityCache entityCache ) {
        // The cache argument matters only on a call that loads. Once incomingTimings is set, later
        // calls ignore whatever cache they are given.
        if ( incomingTimings == null ) {
            loadIncomingTimings( entityCache );
        }
        return incomingTimings;
    }

    public void setIncomingTimings( EntityList<ProjectTiming> incomingTimings ) {
        this.incomingTimings = incomingTimings;
    }

    protected abstract void loadIncomingTimings( EntityCache entityCache );

    private EntityList<ProjectTiming> outgoingTimings;

    /**
     * Loaded by loadOutgoingTimings on first use.
     */
    public EntityList<ProjectTiming> getOutgoingTimings( EntityCache entityCache ) {
        // The same rule applies as on the incoming side: only the loading call uses entityCache.
        // The two timing lists are loaded and kept independently of each other.
        if ( outgoingTimings == null ) {
            loadOutgoingTimings( entityCache );
        }
        return outgoingTimings;
    }

    public void setOutgoingTimings( EntityList<ProjectTiming> outgoingTimings ) {
        this.outgoingTimings = outgoingTimings;
    }

    protected abstract void loadOutgoingTimings( EntityCache entityCache );

    private String id;

    public String getId() {
        return id;
    }

    public void setId( String id ) {
        this.id = id;
    }

    public EntityType getEntityType() {
        return EntityType.MILESTONE;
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
        // Created from this milestone on first use by hashCode or equals, and kept afterwards.
        if ( entityAddress == null ) {
            entityAddress = new EntityAddress( this );
        }
        return entityAddress;
    }

    public int hashCode() {
        return getEntityAddress().hashCode();
    }

    public boolean equals( Object obj ) {
        if ( !( obj instanceof Entity ) ) {
            return false;
        }
        // No field of this class is compared directly. The result depends only on the two
        // addresses.
        return getEntityAddress().equals( ( (Entity) obj ).getEntityAddress() );
    }

    public String toString() {
        return getCaption( true );
    }

}
