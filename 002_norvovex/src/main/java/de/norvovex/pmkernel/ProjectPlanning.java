/*
 * Declares a planning entry that ties one job to a span given by start and end PersonDayTime
 * values and an amount of time. It also offers operations that test for overlap with another entry
 * and that paste another entry over this one, returning an array of entries.
 */
package de.norvovex.pmkernel;

import com.cyteto.v20.util.time.PersonDayTime;

import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.projectile.Projectile;

/**
 * A planning that maps a job to a calendar
 *
 */
public interface ProjectPlanning extends Entity {

    @Override
    public String getId() ;
    @Override
    public void setId( String aValue ) ;
    public Job getJob() ;
    public void setJob( Job aValue ) ;
    public PersonDayTime getStart() ;
    public void setStart( PersonDayTime aValue ) ;
    public PersonDayTime getEnd() ;
    public void setEnd( PersonDayTime aValue ) ;
    public double getTime() ;
    public void setTime( double aValue ) ;

    public ProjectPlanning[] pasteOver(
    	Projectile projectile, 
        ProjectPlanning planning,
        ComputationCache cache,
        boolean isDeleteAllEntriesOfCurrentJobWhenOverlaps );
    
    public boolean overlaps( ProjectPlanning planning );

}
