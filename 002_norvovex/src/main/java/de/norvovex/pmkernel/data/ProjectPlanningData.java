/*
 * Represents one planned span of work on a job: a start and end as PersonDayTime plus a number of
 * hours, in an abstract entity whose job a subclass fetches on demand through loadJob. pasteOver
 * checks overlaps, then cuts the other planning into at most two leftover pieces. The pieces come
 * from createProjectPlanning and are filled in by createPart, which splits the hours in proportion
 * to each piece's diff. Equality and hashing go through a lazily created EntityAddress, and
 * sorting follows the start.
 */
package de.norvovex.pmkernel.data;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.time.PersonDayTime;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.ProjectPlanning;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.projectile.Projectile;

import java.util.ArrayList;
import java.util.List;

public abstract class ProjectPlanningData
    implements ProjectPlanning, Comparable {
    
    private Job job;
    private PersonDayTime start;
    private PersonDayTime end;
    private double time;
    private String id;
    private EntityAddress entityAddress;
    
    //--- domain logic -----------------------------------------------------------------------
    
    public Job getJob() {
        // Loads on first access; loadJob is expected to fill the field through setJob, and if it
        // leaves the field null the load runs again on the next call.
        if ( job == null ) { loadJob(); }
        return job;
    }
    
    public void setJob( Job job ) { this.job = job; }
    
    protected abstract void loadJob();
    
    /**
     * A new planning of the same kind, for the parts that pasteOver leaves.
     */
    protected abstract ProjectPlanning createProjectPlanning();
    
    /**
     * True when the two plannings share some time; touching ends do not overlap.
     */
    public boolean overlaps( ProjectPlanning planning ) {
        // Needs start and end set on both plannings, since before is called on each of them.
        return getStart().before( planning.getEnd() ) && planning.getStart().before( getEnd() );
    }
    
    /**
     * Lays this planning over the given one and returns what is left of the given one outside
     * this planning's span: nothing, the part before, the part after, or both. Each part keeps the
     * share of the given planning's time that its length (in working days) has of the whole; a
     * planning that does not overlap comes back unchanged.
     */
    public ProjectPlanning[] pasteOver(
        Projectile projectile,
        ProjectPlanning planning,
        ComputationCache cache,
        boolean isDeleteAllEntriesOfCurrentJobWhenOverlaps ) {
        // The same object is returned, not a copy.
        if ( !overlaps( planning ) ) { return new ProjectPlanning[] { planning }; }
        double length = planning.getStart().diff( planning.getEnd() );
        List<ProjectPlanning> parts = new ArrayList<ProjectPlanning>();
        // Front piece runs from the given start up to this start; it is skipped when the given
        // planning starts at or after this one, so a fully covered planning yields an empty array.
        if ( planning.getStart().before( getStart() ) ) {
            parts.add( createPart( planning, planning.getStart(), getStart(), length ) );
        }
        // Back piece runs from this end to the given end; when the given planning reaches past
        // this one on both sides, the array holds the front piece first, then the back one.
        if ( getEnd().before( planning.getEnd() ) ) {
            parts.add( createPart( planning, getEnd(), planning.getEnd(), length ) );
        }
        return parts.toArray( new ProjectPlanning[ parts.size() ] );
    }
    
    private ProjectPlanning createPart( ProjectPlanning planning, PersonDayTime start, PersonDayTime end, double length ) {
        ProjectPlanning part = createProjectPlanning();
        // The part keeps the given planning's job, not this one's.
        part.setJob( planning.getJob() );
        part.setStart( start );
        part.setEnd( end );
        // Hours scale by the part's share of the span: a 40 h planning whose diff is 10, with a
        // part whose diff is 4, gets 40 * 4 / 10 = 16 h; a zero or negative length gives 0 h
        // instead of being divided by.
        part.setTime( length <= 0.0 ? 0.0 : planning.getTime() * start.diff( end ) / length );
        return part;
    }
    
    public PersonDayTime getStart() { return start; }
    
    public void setStart( PersonDayTime start ) { this.start = start; }

    public PersonDayTime getEnd() { return end; }
    
    public void setEnd( PersonDayTime end ) { this.end = end; }
    
    public double getTime() { return time; }
    
    public void setTime( double time ) { this.time = time; }
    
    public EntityType getEntityType() { return EntityType.PROJECT_PLANNING; }
    
    public String getId() { return id; }
    
    public void setId( String id ) { this.id = id; }
    
    public String getCaption( boolean includeType ) {
        return
            ( includeType ? getEntityType().toString() : "" ) +
            " " + getStart() + " - " + getEnd() + " " + getTime() + "h";
    }
    
    //--- global stuff -----------------------------------------------------------------------
    
    public int hashCode() { return getEntityAddress().hashCode(); }
    /**
     * Equal when the entity addresses match; the argument must implement Entity for the cast.
     */
    public boolean equals( Object obj ) { return getEntityAddress().equals( ( (Entity) obj ).getEntityAddress() ); }
    
    public EntityAddress getEntityAddress() {
        if ( entityAddress == null ) { entityAddress = new EntityAddress( this ); }
        return entityAddress;
    }
    
    public String toString() {
        StringList result = new StringList( " " );
        PersonDayTime start = getStart();
        if ( start == null ) { result.add( "null" ); }
        else { result.add( start.toString() ); }
        result.add( "-" );
        PersonDayTime end = getEnd();
        if ( end == null ) { result.add( "null" ); }
        else { result.add( end.toString() ); }
        // Hours are rounded to two decimals here, while getCaption prints them unrounded.
        result.add( Value.round( getTime(), 2 ) + " h" );
        return result.toString();
    }
    
    public int compareTo( Object object ) {
        // Orders by start alone, so two plannings with the same start compare as 0 even when their
        // ends differ.
        return getStart().compareTo( ( (ProjectPlanning) object ).getStart() );
    }
}
