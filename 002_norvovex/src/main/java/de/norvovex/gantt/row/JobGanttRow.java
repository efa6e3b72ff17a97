/*
 * Shows a job. Start, end and breaks come from the job's planned timepoints. The tracked bar comes
 * from the job's first and last tracking day, which EntityBasedGanttRow turns into the start of
 * the first day and the end of the last.
 */
package de.norvovex.gantt.row;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.util.range.Ranges;
import com.cyteto.v20.util.time.PersonDayTime;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.Job;

import java.util.Date;

/**
 * Row of a job: its planned span with the breaks between planned stretches, and its tracked span.
 */
public class JobGanttRow extends EntityBasedGanttRow {

	protected Application application;

	public JobGanttRow( Application application, Job job ) {
		this( application, (Entity)job );
	}

	/**
	 * Takes any Entity so that ProcessGanttRow can reuse this class. Every getter here casts
	 * entity to Job, so a subclass passing a non-job must override all of them, as ProcessGanttRow
	 * does.
	 */
	protected JobGanttRow( Application application, Entity entity ) {
		super( entity );
		this.application = application;
	}

	@Override
	public PersonDayTime getStart() {
		return ( (Job)entity ).getStartTimepoint();
	}

	@Override
	public PersonDayTime getEnd() {
		return ( (Job)entity ).getEndTimepoint();
	}

	/**
	 * The base row returns an empty range set; here the job's own breaks are passed on, so the
	 * chart gets the gaps between planned stretches.
	 */
	@Override
	public Ranges<PersonDayTime> getBreaks() {
		return ( (Job)entity ).getBreaks();
	}

	@Override
	protected Date findFirstTracking() {
		return ( (Job)entity ).findFirstTracking();
	}

	@Override
	protected Date findLastTracking() {
		return ( (Job)entity ).findLastTracking();
	}

}
