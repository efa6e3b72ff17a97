package de.norvovex.gantt.row;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.util.time.PersonDayTime;

import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Process;

import java.util.Date;

/**
 * Row of a process: the span of its jobs and their tracked span. The chart treats it like a job row
 * (a process stands for its jobs when jobs are hidden).
 */
public class ProcessGanttRow extends JobGanttRow {

	public ProcessGanttRow( Application application, Process process ) {
		super( application, process );
	}

	@Override
	public PersonDayTime getStart() {
		return ( (Process)entity ).getStartTimepoint();
	}

	@Override
	public PersonDayTime getEnd() {
		return ( (Process)entity ).getEndTimepoint();
	}

	@Override
	public com.cyteto.v20.util.range.Ranges<PersonDayTime> getBreaks() {
		// No breaks, so the process bar is one unbroken span.
		return new com.cyteto.v20.util.range.SimpleRanges<PersonDayTime>();
	}

	@Override
	protected Date findFirstTracking() {
		return ( (Process)entity ).findFirstTracking();
	}

	/**
	 * The latest last tracking of its jobs.
	 */
	@Override
	protected Date findLastTracking() {
		// Jobs without tracking are skipped. A process whose jobs have none gives null, and so
		// shows no secondary bar.
		Date result = null;
		for ( Job job : ( (Process)entity ).getJobs() ) {
			Date last = job.findLastTracking();
			// Only a strictly later date replaces the result.
			if ( last != null && ( result == null || last.after( result ) ) ) {
				result = last;
			}
		}
		return result;
	}

}
