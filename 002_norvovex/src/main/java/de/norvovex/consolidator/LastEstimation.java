package de.norvovex.consolidator;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.lang.Nullable;

import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.cache.TimeTrackingCache;
import de.norvovex.pmkernel.util.JobUtils;

import java.util.Date;

/**
 * Snapshot of the fields of one estimation document for a single job.
 */
public class LastEstimation implements Nullable {

	public Value state;
	public Value timeToCompletion;
	public DateTime lastEstimationDate;
	private DocumentLink job;


	public LastEstimation( Document estimationDocument ) {
		lastEstimationDate = estimationDocument.dateValue( "Date" );
		job = estimationDocument.documentLinkValue( "Job" );
		state = estimationDocument.get( "State" );
		timeToCompletion = estimationDocument.get( "TimeToCompletion" );
	}


	public DateTime getLastEstimationDate() {
		return lastEstimationDate;
	}


	public Date getDate() {
		// Throws NullPointerException when isNull() is true, because the date is missing.
		return lastEstimationDate.getTime();
	}


	public boolean hasState() {
		return state != null && !state.isNull();
	}


	public double getState() {
		// Call only when hasState() is true; otherwise state may be null.
		return state.doubleValue();
	}


	public boolean hasTimeToCompletion() {
		return timeToCompletion != null && !timeToCompletion.isNull();
	}


	public double getTimeToCompletion() {
		return timeToCompletion.doubleValue();
	}


	/**
	 * Get the estimated remaining time. If the job estimation has a time to
	 * completion value, this is what is returned. If the estimation has a
	 * state value only, the time is calculated from the state and the hours
	 * tracked on the job until the estimation date.
	 */
	public double getEstimatedRemainingTime( TimeTrackingCache timeTrackingCache, Application application ) {
		if( hasTimeToCompletion() ) {
			return getTimeToCompletion();
		}
		else {
			// The state is stored as a percentage, so 40 becomes 0.4 before the calculation.
			return JobUtils.calculateTimeToCompletionFromState(
					getJob( application ), getDate(), getState() / 100, timeTrackingCache );
		}
	}


	private Job getJob( Application application ) {
		try {
			Document jobDocument = application.load( job );
			return new Job( jobDocument );
		}
		catch( DataNotFoundException ex ) {
			// Failing to load the job is turned into an unchecked exception, so
			// getEstimatedRemainingTime cannot return a value without the job.
			throw new RuntimeException( "Cannot load job " + job, ex );
		}
	}



	@Override
	public String toString() {
		return J.toString( this );
	}


	@Override
	public boolean isNull() {
		// An estimation without a date counts as null.
		return lastEstimationDate == null;
	}
}
