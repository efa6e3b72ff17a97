/*
 * Describes a dependency between two processes or milestones within a project, with a minimum and
 * a maximum buffer in days and a count of working days per week. The setters for source and target
 * reject any other entity type, and the project is fetched on demand through the subclass's
 * loadProject. Both buffer methods funnel into shift, which walks the calendar one day at a time
 * and counts only days inside the week's working range. The two PersonDayTime forms move the day
 * and keep the person time unchanged.
 */
package de.norvovex.pmkernel.data;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Linkable;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.ProjectTiming;

import com.cyteto.v20.util.time.PersonDayTime;

import java.util.Calendar;
import java.util.Date;

public abstract class ProjectTimingData
    implements ProjectTiming {
    
	private Linkable source;
	private Linkable target;
	private Project project;
	private String projectOrder;
	private int minTime;
	private int maxTime;
	private int daysPerWeek;
	private String note;
	private String id;
	private EntityAddress entityAddress;

	//--- domain logic -----------------------------------------------------------------------

	public Linkable getSource() { return source; }

	public void setSource( Linkable source ) {
		// The source must not be null, since its type is read without a check; the target check
		// below lets null through.
		if ( ( source.getEntityType() != EntityType.PROCESS ) && ( source.getEntityType() != EntityType.MILESTONE ) ) {
			throw new RuntimeException( "Project timings are allowed only between entities of types: Process and Milestone" );
		}
		this.source = source;
	}

	public Linkable getTarget() { return target; }

	public void setTarget( Linkable target ) {
		if ( ( target != null ) && ( target.getEntityType() != EntityType.PROCESS ) && ( target.getEntityType() != EntityType.MILESTONE ) ) {
			throw new RuntimeException( "Project timings are allowed only between entities of types: Process and Milestone" );
		}
		this.target = target;
	}
	
	public Project getProject() {
		// Loaded on first access; if loadProject leaves the field null, it runs again on the next
		// call.
		if ( project == null ) { loadProject(); }
		return project;
	}

	public void setProject( Project project ) { this.project = project; }

	protected abstract void loadProject();

	public String getProjectOrder() { return projectOrder; }
	
	public void setProjectOrder( String projectOrder ) { this.projectOrder = projectOrder; }
	
	public int getMinTime() { return minTime; }
	
	public void setMinTime( int minTime ) { this.minTime = minTime; }
	
	public int getMaxTime() { return maxTime; }
	
	public void setMaxTime( int maxTime ) { this.maxTime = maxTime; }
	
	public int getDaysPerWeek() { return daysPerWeek; }
	
	public void setDaysPerWeek( int daysPerWeek ) { this.daysPerWeek = daysPerWeek; }
	
	public String getNote() { return note; }

	public void setNote( String note ) { this.note = note; }

	/**
	 * Moves the date on (forward) or back by the minimum time, counted in days of the timing's week
	 * (with DaysPerWeek below 7 only the first days of each week from Monday count).
	 */
	public Date applyMinBufferTime( Date date, boolean forward ) { return shift( date, minTime, forward ); }

	public PersonDayTime applyMinBufferTime( PersonDayTime date, boolean forward ) {
		return new PersonDayTime( applyMinBufferTime( date.getDay(), forward ), date.getPersonTime() );
	}

	/**
	 * The same with the maximum time.
	 */
	public Date applyMaxBufferTime( Date date, boolean forward ) { return shift( date, maxTime, forward ); }

	public PersonDayTime applyMaxBufferTime( PersonDayTime date, boolean forward ) {
		return new PersonDayTime( applyMaxBufferTime( date.getDay(), forward ), date.getPersonTime() );
	}

	private Date shift( Date date, int days, boolean forward ) {
		// Uses the default time zone; the time of day of the given date is kept while whole days
		// are added.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime( date );
		// Zero or negative days skip the loop and return the same instant.
		int left = days;
		while ( left > 0 ) {
			calendar.add( Calendar.DATE, forward ? 1 : -1 );
			// Monday 0 to Sunday 6
			int weekday = ( calendar.get( Calendar.DAY_OF_WEEK ) + 5 ) % 7;
			// With daysPerWeek 5, Saturday (5) and Sunday (6) are stepped over without counting,
			// so moving 2 days forward from a Friday passes Saturday and Sunday and lands on
			// Tuesday. Values of 0 or below, or 7 or above, count every day.
			if ( daysPerWeek <= 0 || daysPerWeek >= 7 || weekday < daysPerWeek ) {
				left--;
			}
		}
		return calendar.getTime();
	}

	public EntityType getEntityType() { return EntityType.PROJECT_TIMING; }

	public String getId() { return id; }

	public void setId( String id ) { this.id = id; }

	public String getCaption( boolean includeType ) {
		// Source and target appear through their own toString.
		return ( includeType ? getEntityType().toString() : "" ) + " " + getId() + " " + getSource() + " -> " + getTarget();
	}

	//--- global stuff -----------------------------------------------------------------------

	public int hashCode() { return getEntityAddress().hashCode(); }
	/**
	 * Equal when the entity addresses match; the argument must implement Entity.
	 */
	public boolean equals( Object obj ) { return getEntityAddress().equals( ( (Entity) obj ).getEntityAddress() ); }

	public EntityAddress getEntityAddress() {
		if ( entityAddress == null ) { entityAddress = new EntityAddress( this ); }
		return entityAddress;
	}

	public String toString() { return getCaption( true ); }
}
