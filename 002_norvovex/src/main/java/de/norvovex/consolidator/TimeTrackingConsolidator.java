/*
 * Sums tracked hours from TimeBit documents per client and job, splitting them into before, inside
 * and after a requested date range. getInstance lazily creates and starts one shared instance
 * whose query selects TimeBit documents. iterate takes a request, its result and one TimeBit, and
 * fills a TrackedTimes keyed by client and job. getTrackedTime builds a TRACKED request, with
 * helper requests for extra periods, and reads one job's figures.
 */
package de.norvovex.consolidator;

import com.cyteto.v20.J;
import com.cyteto.v20.consolidator2.Consolidator;
import com.cyteto.v20.consolidator2.ConsolidatorConfig;
import com.cyteto.v20.consolidator2.Loop;
import com.cyteto.v20.consolidator2.Request;
import com.cyteto.v20.consolidator2.Result;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.datastore.Transaction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimePeriod;

import java.util.Collection;

public class TimeTrackingConsolidator extends Consolidator {

	private static TimeTrackingConsolidator timeTrackingConsolidator;

	/** The key of the active flag in a transaction. */
	private static final String ACTIVE = TimeTrackingConsolidator.class.getName() + ".active";

	/**
	 * Template indexes of the TimeBit fields, resolved once in the constructor so iterate reads
	 * values by position.
	 */
	private int jobField;
	private int dateField;
	private int timeField;


	/**
	 * Whether the consolidator's results are used in the transaction (by default they are).
	 */
	public static boolean getActive( Transaction transaction ) {
		// A null transaction and an absent key both count as active, so results are used unless
		// setActive(false) was called on that transaction.
		Object active = transaction == null ? null : transaction.get( ACTIVE );
		return active == null || ( (Boolean)active ).booleanValue();
	}


	/**
	 * Turns the use of the consolidator's results in the transaction off or on again.
	 */
	public static void setActive( boolean active, Transaction transaction ) {
		// Needs a non-null transaction; unlike getActive, there is no null check.
		transaction.put( ACTIVE, Boolean.valueOf( active ) );
	}


	public static TimeTrackingConsolidator getInstance() {
		if( timeTrackingConsolidator == null ) {
			ConsolidatorConfig config = ConsolidatorConfig.getInstance();
			timeTrackingConsolidator = new TimeTrackingConsolidator( config );
			timeTrackingConsolidator.start();
		}
		return timeTrackingConsolidator;
	}


	private TimeTrackingConsolidator( ConsolidatorConfig config ) {
		super( "Default", "TimeTrackingConsolidator", config );
		DocumentTemplate template = application.getTemplate( datastore, "TimeBit" );
		jobField = template.getIndex( "Job" );
		dateField = template.getIndex( "Date" );
		timeField = template.getIndex( "Time" );
	}


	public TrackedTime getTrackedTime( String clientId, String jobId, Collection<TimePeriod> additionalPeriods ) {
		Request request = new TrackedTimeRequest( clientId );
		for( TimePeriod period : J.iterable( additionalPeriods ) ) {
			Request helperRequest = new TrackedTimeRequest( clientId, period.getStart(), period.getEnd() );
			request.addHelperRequest( helperRequest );
		}
		Result result = getResult( request );
		// Null when no TimeBit with this client and job was seen, because entries are only created
		// in iterate.
		return ( (TrackedTimes)result ).get( clientId, jobId );
	}


	public TrackedTime getTrackedTime( String clientId, String jobId,
			DateTime startDate, DateTime endDate, Collection<TimePeriod> additionalPeriods ) {
		// Both bounds null means an unbounded range, handled by the overload above; a single null
		// bound is passed through unchanged.
		if( startDate == null && endDate == null ) {
			return getTrackedTime( clientId, jobId, additionalPeriods );
		}

		Request request = new TrackedTimeRequest( clientId, startDate, endDate );
		for( TimePeriod period : J.iterable( additionalPeriods ) ) {
			Request helperRequest = new TrackedTimeRequest( clientId, period.getStart(), period.getEnd() );
			request.addHelperRequest( helperRequest );
		}
		Result result = getResult( request );
		return ( (TrackedTimes)result ).get( clientId, jobId );
	}


	@Override
	protected void iterate( Request request, Result result, Document document ) {

		String requestType = request.getType();

		DateTime date = document.dateValue( dateField );
		String clientId = document.getClientId();
		String jobId = null;
		try {
			// A job link that cannot be resolved is logged and leaves jobId null, so that time is
			// summed under the key ending in ":null".
			jobId = Links.getFirstKey( application, document.documentLinkValue( jobField ) );
		}
		catch( DataNotFoundException ex ) {
			application.log( ex );
		}
		double time = document.doubleValue( timeField );

		// Only TRACKED requests accumulate; the fields above are still read for other request
		// types such as LAST_ESTIMATION, which add nothing here.
		if( requestType.equals( "TRACKED" ) ) {
			TrackedTimes trackedTimes = (TrackedTimes)result;
			TrackedTime trackedTime = trackedTimes.get( clientId, jobId );
			if( trackedTime == null ) {
				trackedTime = new TrackedTime();
				trackedTimes.setTrackedTime( clientId, jobId, trackedTime );
			}
			trackedTime.iterate( (TrackedTimeRequest)request, date, time );
		}
	}


	@Override
	public void createDefaultRequests( Loop loop ) {
		// The default requests use client "0": last estimations as of today's midnight, and an
		// unbounded tracked-time request.
		DateTime today = new DateTime();
		today.setMidnight( true );
		loop.addRequest( new LastEstimationRequest( "0", today ) );
		loop.addRequest( new TrackedTimeRequest( "0" ) );
	}


	@Override
	protected Query createQuery() {
		Query query = Query.create( false, "TimeBit" );
		// Early-loads exactly the three fields iterate reads, with documents sorted on Date.
		query.sort( "Date", true );
		SQLDatastore.earlyLoad( query, "Job" );
		SQLDatastore.earlyLoad( query, "Date" );
		SQLDatastore.earlyLoad( query, "Time" );
		return query;
	}

}
