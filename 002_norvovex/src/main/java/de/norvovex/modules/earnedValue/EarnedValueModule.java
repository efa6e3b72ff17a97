/*
 * Computes earned-value figures for jobs over a series of date intervals. createTimeStamps turns a
 * date range into ascending boundary dates with captions; getTimes, getStates and
 * calculateProgresses each read interval i as running from timestamp i to the day before timestamp
 * i+1, except the last interval, which includes its closing timestamp. getTimes replays estimation
 * and time-tracking documents in date order to build one Status per interval and calls
 * calculateEVA_Version2183 for the per-job earned value. createJobGroups splits a project's jobs
 * into display groups. The constructor registers the chart's option collections and copies the
 * configured flags into fields that only the getters expose.
 */
package de.norvovex.modules.earnedValue;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.application.components.impl.SimpleModule;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.SimpleCompoundComparable;

import de.norvovex.modules.baseline.PlanJob;
import de.norvovex.modules.baseline.PlanProject;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.TimeAccountingSystem;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.cache.TimeTrackingCache;
import de.norvovex.pmkernel.document.JobDocument;
import de.norvovex.project.LegacyTimeAccountingSystem;
import de.norvovex.project.Project;
import de.norvovex.project.Status;
import de.norvovex.projectile.Projectile;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

/**
 *
 * This class implements Module
 */
public class EarnedValueModule extends SimpleModule implements EarnedValueConstants {

	private static final long serialVersionUID = 1L;

	/**
	 * The four MODE_ strings are the values forecastMode is compared against elsewhere; the
	 * constructor copies the configured ForecastMode string without checking it against them.
	 */
	public final static String MODE_REST				= "rest";

	public final static String MODE_PLAN				= "plan";

	public final static String MODE_INVOICE_FORECAST	= "invoice";

	public final static String MODE_NONE				= "none";

	/**
	 *
	 * This class, used internally in {@link EarnedValueModule#getTimes(List, List, ComputationCache, TimeTrackingCache)}, holds
	 * some computed time for a special date and job; the time may be a planned caluclated time or a real tracked time.
	 */
	private static class TimeData {

		DocumentLink jobLink;
		DateTime date;
		double time;
		/**
		 * state and timeToCompletion stay null unless an estimation document supplies them;
		 * getTimes treats a non-null state as the sign that an entry is an estimation.
		 */
		Double state;
		Double timeToCompletion;

		/**
		 * Only TIME_TRACKING_DONE and ESTIMATION documents fill the fields; a document of any
		 * other type leaves jobLink and date null and time at 0.
		 */
		private TimeData( Document document ) {

			if ( document.getType().equals( DocumentType.TIME_TRACKING_DONE )) {
				jobLink = document.documentLinkValue( "Job" );
				date = document.dateValue( "Date" );
				time = document.doubleValue( "Time" );
			} else if ( document.getType().equals( DocumentType.ESTIMATION )) {
				jobLink = document.documentLinkValue( "Job" );
				date = document.dateValue( "Date" );
				// An estimation carries no booked hours, so it starts at 0 and adds nothing to
				// tracked totals unless tracking documents are merged into it later.
				time = 0.0;
				if ( document.getValue( "State" ).isNull() == false ) {
					state = document.doubleValue( "State" );
				}
				if ( document.getValue( "TimeToCompletion" ).isNull() == false ) {
					timeToCompletion = document.doubleValue( "TimeToCompletion" );
				}
			}

		}

		/**
		 * getTimes calls this when a tracking document has the same date and job as an entry
		 * already in its map, so one entry can hold an estimation's state and the hours tracked
		 * that day; only TIME_TRACKING_DONE documents add hours.
		 */
		private void addDocument( Document document ) {
			if ( document.getType().equals( DocumentType.TIME_TRACKING_DONE )) {
				time += document.doubleValue( "Time" );
			}
		}

		private DocumentLink getJobLink() {
			return jobLink;
		}

		private DateTime getDate() {
			return date;
		}

		private double getTime() {
			return time;
		}

		private Double getState() {
			return state;
		}

		private Double getTimeToCompletion() {
			return timeToCompletion;
		}

	}

	/**
	 * Each flag keeps the default given here unless the constructor finds the matching field in
	 * the configuration document.
	 */
	private boolean useBudgetAsPlan = true;

	private boolean useBudgetAsCost = true;

	private String forecastMode = MODE_PLAN;

	private boolean useTodayAsFuture = true;

	private boolean useReceiptsAsCost = true;

	private boolean useTravelsAsCost = false;

	private boolean useDrivesAsCost = false;

	private boolean useForInvAsCost = false;

	private boolean useJobPlannings = false;

	/**
	 * Replaced as a whole by the configured IgnoreSAKNR collection when the configuration has that
	 * field.
	 */
	private ValueList ignoreSAKNR = new ValueList();

	/**
	 *
	 * Ermittelt die Laenge der angegebenen Zeitintervalle [start, stop] fuer die gegebenen Jobs
	 *
	 * @return Ein Feld von Status-Objekten, Zeitdauer des Intervalls
	 */
	public static Status[] getTimes( List jobs, List timestamps, ComputationCache computationCache,
		TimeTrackingCache timeTrackingCache )
		throws DatastoreException {

		// Both checks run before any lookup, so an empty job list or fewer than two timestamps
		// fail at once; n timestamps give n - 1 intervals and n - 1 Status objects.
		if ( jobs.size() == 0 ) {
			throw new IllegalArgumentException( "require at least one job" );
		}

		if ( timestamps.size() < 2 ) {
			throw new IllegalArgumentException( "require at least two dates" );
		}

		// The Application and the Projectile component are taken from the first job and used for
		// every query and load below.
		Application application = ((Document)jobs.get( 0 )).getApplication();

		Projectile projectile = application.getComponentOfType( Projectile.class );

		// today is the cutoff for both queries and the point from which the future forecast at the
		// end starts.
		DateTime today = new DateTime();
		today.setMidnight( false );

		// jobLinkVector keeps the links of the passed documents in order and keys every per-job
		// table; jobLinkVectorTimes holds the links the queries search by, which for a PlanJob is
		// its BaselineSource rather than its own link.
		Vector jobLinkVector = new Vector();
		Vector jobLinkVectorTimes = new Vector();
		Hashtable jobTable = new Hashtable(); // JobLink -> Job-Document
		Hashtable remainingTimePerJob = new Hashtable();
		Hashtable currentTimePerJob = new Hashtable();
		Map employeeCache = new HashMap();
		// Keyed by JobDocument wrappers; the final forecast loop iterates these keys to reach
		// every job again.
		Map trackingForecastsByJob = new HashMap(); // Job -> Rest-Berechnungs-Faktor

		TimeAccountingSystem timeAccountingSystem = new LegacyTimeAccountingSystem();

		// neuere Version erkennbar am Feld ShowInProjReport
		boolean version2183 = ((Document)jobs.get( 0 )).hasValue( "ShowInProjReport" );

		DocumentLink jobLink;
		Job job;
		Document document, employee;
		// Zuordnung Job (Baseline-Quelle) -> Planjob
		Map planJobMap = new HashMap();
		DocumentLink bl;

		for ( int i = 0; i < jobs.size(); i++ ) {

			document = (Document)jobs.get( i );
			jobLink = document.createDocumentLink();
			jobLinkVector.addElement( jobLink );
			// Documents of any other type are still put into the per-job tables but add no link to
			// the query list, so no history is loaded for them.
			if ( document.getType().equals( "Job" )) {
				jobLinkVectorTimes.addElement( jobLink );
			} else if ( document.getType().equals( "PlanJob" )) {
				bl = document.documentLinkValue( "BaselineSource" );
				jobLinkVectorTimes.addElement( bl );
				planJobMap.put( bl, jobLink );
			}
			jobTable.put( jobLink, document );
			// Every job starts with its full EstimatedTime as remaining and 0 as tracked; these
			// two tables are updated as history entries are replayed.
			remainingTimePerJob.put( jobLink, new Double( document.doubleValue( "EstimatedTime" )));
			currentTimePerJob.put( jobLink, new Double( 0 ));

			// TODO offen: Planjobs?

			DocumentLink employeeLink = document.documentLinkValue( "Employee" );
			// Each employee link is loaded at most once, with access control off. A
			// DatastoreException is logged and an AccessException ignored; either way the employee
			// stays missing from the cache and later lookups pass null on.
			if ( employeeLink != null && employeeCache.get( employeeLink ) == null ) {
				employeeLink.setAccessControl( false );
				try {
					employee = application.getDocument( employeeLink );
					employeeCache.put( employeeLink, employee );
				} catch ( DatastoreException ex ) {
					application.log( ex );
				} catch ( AccessException ex2 ) {
				}
			}

			job = new JobDocument( document );
			// The factor is computed once per job against today and is later multiplied with the
			// employee's planned hours to forecast future time.
			trackingForecastsByJob.put( job, new Double( job.findTrackingForecastFactor(
				projectile, today.getTime(), timeAccountingSystem, computationCache, false, timeTrackingCache )));
		}

		DateTime date;
		DateTime begin = (DateTime)timestamps.get( 0 );
		DateTime end = (DateTime)timestamps.get( timestamps.size() - 1 );

		Query estimationQuery = new Query();
		estimationQuery.setAccessControl( false );
		estimationQuery.setType( DocumentType.ESTIMATION );
		estimationQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ));

		// Both queries stop at the earlier of the last timestamp and today, so no entry after
		// today is ever loaded.
		if ( end.getTime().before( today.getTime())) {
			estimationQuery.add( Query.exp( "Date", "<=", new Value( end )));
		} else {
			estimationQuery.add( Query.exp( "Date", "<=", new Value( today )));
		}
		// Query soll sortiert sein: zeitl. Verlauf
		Sorting s = new Sorting( application );
		s.sort( "Date", true );
		s.sort( "Job", true );
		estimationQuery.setSorting( s );

		// Loads estimations for all query links at once, so a PlanJob's history is read from its
		// baseline job.
		CollectionDocument estimations = projectile.bulkLoad( estimationQuery, projectile.getQueryPackages( "Job", "=", jobLinkVectorTimes ));

		// Hilfs-Datenstruktur fuer das Zusammenfuehren von TT und Est-Dokumenten
		SortedMap timeDataMap = new TreeMap();

		for ( int e = 0; e < estimations.getDocumentCount(); e++ ) {
			Document estimation = estimations.getDocument( e );
			DateTime estDate = estimation.dateValue( "Date" );
			String estJobString = estimation.stringValue( "Job" );
			SimpleCompoundComparable scc = new SimpleCompoundComparable();
			scc.add( estDate );
			scc.add( estJobString );
			TimeData timeData = new TimeData( estimation );
			timeDataMap.put( scc, timeData );
		}

		// ueber Query alle relevanten Zeiten holen
		Query q = new Query();
		q.setAccessControl( false );
		q.setType( DocumentType.TIME_BIT );
		q.setSpecialProperty( "SQL_LoadAll", new Value( true ));

		if ( end.getTime().before( today.getTime())) {
			q.add( Query.exp( "Date", "<=", new Value( end )));
		} else {
			q.add( Query.exp( "Date", "<=", new Value( today )));
		}

		q.setSorting( s );

		CollectionDocument timeTrackings = projectile.bulkLoad( q, projectile.getQueryPackages( "Job", "=", jobLinkVectorTimes ));

		for ( int i = 0; i < timeTrackings.getDocumentCount(); i++ ) {
			Document timeTracking = timeTrackings.getDocument( i );
			DateTime date1 = timeTracking.dateValue( "Date" );
			String ttJobString = timeTracking.stringValue( "Job" );
			SimpleCompoundComparable scc = new SimpleCompoundComparable();
			scc.add( date1 );
			scc.add( ttJobString );

			// The first tracking for a key creates an entry; further trackings, or one matching an
			// estimation's key, are added to that entry's hours.
			if ( timeDataMap.containsKey( scc ) == false ) {
				TimeData timeData = new TimeData( timeTracking );
				timeDataMap.put( scc, timeData );
			} else {
				TimeData timeData = (TimeData)timeDataMap.get( scc );
				timeData.addDocument( timeTracking );
			}
		}

		// currentTimeInInterval collects tracked hours per job for the interval still open;
		// lastOverallState keeps the overall state at the end of the previous interval so each
		// Status can report the change.
		Hashtable currentTimeInInterval = new Hashtable();
		double lastOverallState = 0.0;

		// fuer den Fall, dass nicht jeder Zeitstempel abgearbeitet wird
		int intervalIndex = 0;

		Status[] result = new Status[timestamps.size() - 1];

		for ( Iterator j = timeDataMap.values().iterator(); j.hasNext(); ) {
			TimeData timeData = (TimeData)j.next();
			date = timeData.getDate();
			boolean noAddingToInterval = false;

			// Entries dated before the first timestamp belong to no interval; they only move the
			// running totals and the starting state.
			if ( intervalIndex == 0 && date.compare((DateTime)timestamps.get( 0 )) < 0 ) {
				noAddingToInterval = true;
			} else {
				// An entry closes every interval whose next boundary it has reached. For inner
				// boundaries the test is >=, so an entry dated on a boundary opens the next
				// interval; for the last interval it is >, so an entry on the final timestamp
				// still counts in it. With boundaries Jan 1, Feb 1 and Mar 1, an entry on Feb 1
				// closes the first interval and one on Mar 1 stays in the second.
				while ( (intervalIndex == timestamps.size() - 2) ? date
					.compare( (DateTime)timestamps.get( intervalIndex + 1 )) > 0 : date.compare( (DateTime)timestamps
					.get( intervalIndex + 1 )) >= 0 ) {

					// Intervall abgearbeitet
					double totalTimeInInterval = 0;

					// The interval's total is taken from the replayed entries collected since the
					// last boundary, not from the per-job working times computed below.
					for ( Iterator c = currentTimeInInterval.values().iterator(); c.hasNext(); ) {
						totalTimeInInterval += ((Double)c.next()).doubleValue();
					}

					DateTime currentIntervallBegin = (DateTime)timestamps.get( intervalIndex );
					// Inner intervals end one day before the next boundary so adjacent intervals
					// share no day: boundaries Jan 1 and Feb 1 give Jan 1 to Jan 31.
					DateTime currentIntervallEnd = new DateTime( (DateTime)timestamps.get( intervalIndex + 1 ));
					if ( intervalIndex != timestamps.size() - 2 ) {
						currentIntervallEnd.add( Calendar.DAY_OF_MONTH, -1 );
					}

					double totalEstimated = 0;
					double currentTime = 0;
					double estimatedTime = 0;
					double targetTime = 0;
					double remainingTime = 0;

					Hashtable estimatedTimePerJob = new Hashtable();
					Hashtable targetTimePerJob = new Hashtable();
					Hashtable actualTimePerJob = new Hashtable();
					Hashtable earnedValuePerJob = new Hashtable();

					for ( int l = 0; l < jobLinkVector.size(); l++ ) {
						jobLink = (DocumentLink)jobLinkVector.get( l );
						// The overall state is tracked hours over tracked plus remaining hours of
						// all jobs, as replayed so far; 30 h tracked and 20 h remaining give 30 /
						// 50 * 100 = 60.
						double remainingTimeJob = ((Double)remainingTimePerJob.get( jobLink )).doubleValue();
						remainingTime += remainingTimeJob;

						totalEstimated += ((Double)currentTimePerJob.get( jobLink )).doubleValue();
						totalEstimated += remainingTimeJob;
						currentTime += ((Double)currentTimePerJob.get( jobLink )).doubleValue();

						Document job1 = (Document)jobTable.get( jobLinkVector.elementAt( l ) );
						de.norvovex.project.Job jobUtil = new de.norvovex.project.Job( job1 );

						// Planned hours of the job inside the interval, using the cached employee
						// document, which may be null if loading it failed.
						double estimatedTimeJob = jobUtil
							.getEstimatedWorkingTime( currentIntervallBegin, currentIntervallEnd, false, false, null,
								((Document)employeeCache.get( job1.documentLinkValue( "Employee" ))) );

						estimatedTime += estimatedTimeJob;
						estimatedTimePerJob.put( jobLink, estimatedTimeJob );

						if ( version2183 ) {
							double targetTimeJob = jobUtil
								.getEstimatedWorkingTime( currentIntervallBegin, currentIntervallEnd, false, false, null, ((Document)employeeCache
									.get( job1.documentLinkValue( "Employee" ))), "TargetTime" );
							targetTime += targetTimeJob;
							targetTimePerJob.put( jobLink, targetTimeJob );
						}

						// Hours actually booked on the job within the interval bounds; these feed
						// both the per-job time table and the earned value.
						double actualTime = jobUtil
							.getWorkingTime( currentIntervallBegin, true, currentIntervallEnd, true, null, false );
						actualTimePerJob.put( jobLink, actualTime );

						if ( version2183 ) {
							earnedValuePerJob.put( jobLink, calculateEVA_Version2183(
								job1, currentIntervallEnd, actualTime, estimatedTimeJob, remainingTimeJob ));
						}
					}

					// With nothing tracked and nothing remaining the state stays 0 instead of
					// dividing by zero.
					double state = 0;
					if ( totalEstimated > 0 ) {
						state = currentTime / totalEstimated * 100.0;
					}
					// The change since the previous interval; because old entries also update
					// lastOverallState, the first interval measures from the state at its own
					// start.
					double intervalState = state - lastOverallState;
					lastOverallState = state;

					Status status =
						new Status( new Value( totalTimeInInterval ), new Value( state ),
							new Vector(), // what states in the current interval?
							new Value( estimatedTime ), new Value( targetTime ),
							new Value( intervalState ), new Value( remainingTime ));

					// Each table is copied so that later changes, especially to
					// remainingTimePerJob during the replay, do not alter a Status already stored.
					status.setTimePerJob( new Hashtable( actualTimePerJob ));
					status.setEstimatedTimePerJob( new Hashtable( estimatedTimePerJob ));
					status.setTargetTimePerJob( new Hashtable( targetTimePerJob ));
					status.setRemainingTimePerJob( new Hashtable( remainingTimePerJob ));
					status.setEarnedValuePerJob( new Hashtable( earnedValuePerJob ));
					result[intervalIndex] = status;
					intervalIndex++;
					// A fresh table for the next interval; hours of the entry that triggered the
					// closing are added to it below.
					currentTimeInInterval = new Hashtable();
				}
			}

			// echten Job gegen den Planjob tauschen
			jobLink = timeData.getJobLink();

			if ( planJobMap.containsKey( jobLink )) {
				jobLink = (DocumentLink)planJobMap.get( jobLink );
			}

			double time = timeData.getTime();
			// Only an entry with a State counts as an estimation; an estimation document without
			// State is treated like a tracked entry.
			boolean estimation = timeData.getState() != null;

			double remainingTime = 0.0;
			// TimeToCompletion takes priority; without it, an estimation with a positive state
			// extrapolates from the tracked hours, and one with state 0 or less falls back to the
			// job's EstimatedTime.
			if ( timeData.getTimeToCompletion() != null ) {
				remainingTime = timeData.getTimeToCompletion().doubleValue();
			} else {
				if ( estimation == true ) {
					double currentState = timeData.getState().doubleValue();

					if ( currentState > 0 ) {
						double currentTime = time;
						currentTime += ((Double)currentTimePerJob.get( jobLink )).doubleValue();
						// This scales the tracked time up to 100 % and subtracts the tracked time.
						// For example, 30 h at state 60 gives 30 / 60 * 100 - 30 = 20.
						remainingTime = currentTime / currentState * 100.0 - currentTime;
					} else {
						remainingTime = ((Document)jobTable.get( jobLink )).doubleValue( "EstimatedTime" );
					}
				}
			}

			currentTimePerJob.put( jobLink,
				new Double( time + ((Double)currentTimePerJob.get( jobLink )).doubleValue()));

			// Before the 2183 format, tracked hours draw down the remaining estimate, floored at
			// 0: 10 h remaining and 12 h tracked leave 0. Otherwise the value computed above
			// replaces the stored remaining time.
			if ( (estimation == false) && (version2183 == false) ) {
				double newRemainingTime = ((Double)remainingTimePerJob.get( jobLink )).doubleValue();
				newRemainingTime -= time;
				if ( newRemainingTime < 0 ) {
					newRemainingTime = 0;
				}
				remainingTimePerJob.put( jobLink, new Double( newRemainingTime ));
			} else {
				remainingTimePerJob.put( jobLink, new Double( remainingTime ));
			}

			// Entries inside an interval add their hours to it; entries before the first timestamp
			// instead recompute the overall state with the same formula used when closing an
			// interval.
			if ( noAddingToInterval == false ) {
				if ( currentTimeInInterval.get( jobLink ) != null ) {
					currentTimeInInterval.put( jobLink, new Double( time
						+ ((Double)currentTimeInInterval.get( jobLink )).doubleValue()));
				} else {
					currentTimeInInterval.put( jobLink, new Double( time ));
				}
			} else {
				// Alter Zeitstempel, nur State upzudaten
				double totalEstimated = 0;
				double currentTime = 0;

				for ( int i2 = 0; i2 < jobLinkVector.size(); i2++ ) {
					totalEstimated += ((Double)currentTimePerJob.get( jobLinkVector.elementAt( i2 ) ))
						.doubleValue();
					totalEstimated += ((Double)remainingTimePerJob.get( jobLinkVector.elementAt( i2 ) ))
						.doubleValue();
					currentTime += ((Double)currentTimePerJob.get( jobLinkVector.elementAt( i2 ) ))
						.doubleValue();
				}

				double state = 0;
				if ( totalEstimated > 0 ) {
					state = currentTime / totalEstimated * 100.0;
				}

				lastOverallState = state;
			}
		}

		// Noch einige TimeStamps ohne History-Daten
		while ( intervalIndex < timestamps.size() - 1 ) {
			double totalTimeInInterval = 0;

			for ( Iterator c = currentTimeInInterval.values().iterator(); c.hasNext(); ) {
				totalTimeInInterval += ((Double)c.next()).doubleValue();
			}

			DateTime currentIntervallBegin = (DateTime)timestamps.get( intervalIndex );
			DateTime currentIntervallEnd = new DateTime( (DateTime)timestamps.get( intervalIndex + 1 ));

			if ( intervalIndex != timestamps.size() - 2 ) {
				currentIntervallEnd.add( Calendar.DAY_OF_MONTH, -1 );
			}

			double totalEstimated = 0;
			double currentTime = 0;
			double estimatedTime = 0;
			double targetTime = 0;
			double remainingTime = 0;

			Hashtable estimatedTimePerJob = new Hashtable();
			Hashtable targetTimePerJob = new Hashtable();
			Hashtable actualTimePerJob = new Hashtable();
			Hashtable earnedValuePerJob = new Hashtable();

			for ( int l = 0; l < jobLinkVector.size(); l++ ) {
				jobLink = (DocumentLink)jobLinkVector.elementAt( l );
				totalEstimated += ((Double)currentTimePerJob.get( jobLink )).doubleValue();
				double remainingTimeJob = ((Double)remainingTimePerJob.get( jobLink )).doubleValue();
				remainingTime += remainingTimeJob;

				totalEstimated += remainingTimeJob;
				currentTime += ((Double)currentTimePerJob.get( jobLink )).doubleValue();

				Document job1 = (Document)jobTable.get( jobLink );
				de.norvovex.project.Job jobUtil = new de.norvovex.project.Job( job1 );

				double estimatedTimeJob = jobUtil
					.getEstimatedWorkingTime( currentIntervallBegin, currentIntervallEnd, false, false, null, ((Document)employeeCache.get( job1.documentLinkValue( "Employee" ))) );

				estimatedTime += estimatedTimeJob;
				estimatedTimePerJob.put( jobLink, estimatedTimeJob );

				if ( version2183 ) {
					double targetTimeJob = jobUtil
						.getEstimatedWorkingTime( currentIntervallBegin, currentIntervallEnd, false, false, null, ((Document)employeeCache
							.get( job1.documentLinkValue( "Employee" ))), "TargetTime" );

					targetTime += targetTimeJob;
					targetTimePerJob.put( jobLink, targetTimeJob );
				}

				double actualTime = jobUtil
					.getWorkingTime( currentIntervallBegin, true, currentIntervallEnd, true, null, false );
				actualTimePerJob.put( jobLink, actualTime );

				if ( version2183 ) {
					earnedValuePerJob.put( jobLink, calculateEVA_Version2183(
						job1, currentIntervallEnd, actualTime, estimatedTimeJob,
						remainingTimeJob ));
				}
			}

			double state = 0;
			if ( totalEstimated > 0 ) {
				state = currentTime / totalEstimated * 100.0;
			}
			double intervalState = state - lastOverallState;
			lastOverallState = state;

			Status status =
				new Status( new Value( totalTimeInInterval ), new Value( state ),
					new Vector(), // what states in the current interval?
					new Value( estimatedTime ), new Value( targetTime ),
					new Value( intervalState ), new Value( remainingTime ));

			status.setTimePerJob( new Hashtable( actualTimePerJob ));
			status.setEstimatedTimePerJob( new Hashtable( estimatedTimePerJob ));
			status.setTargetTimePerJob( new Hashtable( targetTimePerJob ));
			status.setRemainingTimePerJob( new Hashtable( remainingTimePerJob ));
			status.setEarnedValuePerJob( new Hashtable( earnedValuePerJob ));
			result[intervalIndex] = status;

			intervalIndex++;
			currentTimeInInterval = new Hashtable();
		}

		// Zusammenrechnen der zukuenftigen Zeiten
		for ( int i = 0; i < timestamps.size() - 1; i++ ) {
			DateTime intervalStart = (DateTime)timestamps.get( i );
			DateTime intervalEnd = new DateTime( (DateTime)timestamps.get( i + 1 ));
			if ( i != timestamps.size() - 2 ) {
				intervalEnd.add( Calendar.DAY_OF_MONTH, -1 );
			}

			// komme noch in die Zukunft? (in DateTime)
			if ( intervalEnd.compareTo( today ) >= 0 ) {
				// gegebenenfalls heute als Start einsetzen
				intervalStart = new DateTime( DateUtils.getMax( intervalStart.getTime(), today.getTime() ));

				// Every slot is filled by this point, since the two loops above close all
				// intervals from 0 to the last.
				Status status = result[i];
				double time = status.getTime().doubleValue();
				Hashtable timePerJob = status.getTimePerJob();

				for ( Iterator j = trackingForecastsByJob.keySet().iterator(); j.hasNext(); ) {
					job = (Job)j.next();

					Date jobEnd = job.getEndDatePlanning();
					Date jobStart = job.getBeginDatePlanning();

					// A job is forecast if it starts by the interval's end and either still runs
					// into the interval or ended by today; jobs past their planned end keep
					// receiving forecast hours.
					if ( jobStart.after( intervalEnd.getTime()) == false &&
						( (jobEnd.before( intervalStart.getTime()) == false) || (jobEnd
							.after( today.getTime()) == false) ) ) {

						// ermittle das aktuelle Ende des gesamten Projekts
						Document jobDoc = job.getDocument();

						// For a Job the end comes from its top project's planned end; a PlanJob
						// uses its own planned end unless a top plan project is found.
						Date topProjectEnd = null;
						if ( jobDoc.getType().equals( "Job" )) {
							topProjectEnd = job.getProject().getTopProject().getProjectEndDatePlanning();
						} else if ( jobDoc.getType().equals( "PlanJob" )) {
							topProjectEnd = job.getEndDatePlanning();
							Document top = new PlanJob( jobDoc ).getTopProject();
							if ( top != null ) {
								topProjectEnd = top.dateValue( "ProjectEndDatePlanning" ).getTime();
							}
						}

						Date currentStart = intervalStart.getTime();

						// dieses Datum bestimmt, bis zu welchem Datum
						// zukuenftige Zeiten ermittelt werden sollen
						Date currentEnd =
							DateUtils.getMin( intervalEnd.getTime(), topProjectEnd );

						// A job whose plan overlaps the interval is narrowed to that overlap: job
						// Mar 10 to Mar 20 in interval Mar 1 to Mar 31 forecasts Mar 10 to Mar 20.
						if ( jobEnd.before( intervalStart.getTime()) == false &&
							jobStart.after( intervalEnd.getTime()) == false ) {
							currentStart = DateUtils.getMax( intervalStart.getTime(), jobStart );
							currentEnd = DateUtils.getMin( intervalEnd.getTime(), jobEnd );
						}

						// Sums the planned working hours of the job's employee in the window,
						// counting only suitable contracts.
						double employeeTime =
							CollectionUtils.sumDouble( job.getEmployee().findPlannedWorkingTimes(
								projectile, currentStart, currentEnd, computationCache, Employee.FindContract.ONLY_SUITABLE ).values());

						double forecastFactor = ((Double)trackingForecastsByJob.get( job )).doubleValue();

						// Example: 16 planned hours with factor 0.5 add 8 hours both to the
						// interval total and to this job's entry.
						double forecast = forecastFactor * employeeTime;
						time += forecast;
						DocumentLink jobLink1 = job.getDocument().createDocumentLink();

						double timeJob = 0;
						if ( timePerJob.containsKey( jobLink1 )) {
							timeJob = ((Double)timePerJob.get( jobLink1 )).doubleValue();
						}
						timeJob += forecast;
						timePerJob.put( jobLink1, new Double( timeJob ));
					}
				}

				// Stores the new total; the per-job hours were updated through put on the table
				// the Status returned.
				status.setTime( new Value( time ));
			}
		}

		return result;
	}

	/**
	 * Registers EarnedValue as an available chart, creates each option collection only when none
	 * exists, and then copies settings from the configuration document; with a null config every
	 * field keeps its default.
	 */
	public EarnedValueModule( Application application, DocumentBasedEarnedValueConfig config ) {

		super( application, config );

		// write collections if necessary
		ServerCollectionManager collectionManager = Server.getServerCollectionManager();

		ValueList collection = collectionManager.getCollection( application.getClientId(), "AvailableCharts" );
		collection.add( new Value( "EarnedValue" ), (byte)1 );

		collection = collectionManager.getCollection( application.getClientId(), "EarnedValue_Intervals" );
		// Lists that already exist are left as they are, so their values are not overwritten.
		if ( collection == null ) {
			collection = new ValueListImpl();
			collectionManager.setCollection( "EarnedValue_Intervals", collection );
			collection.add( new Value( "WEEKLY" ));
			collection.add( new Value( "MONTHLY" ));
			collection.add( new Value( "QUARTERLY" ));
			collection.add( new Value( "YEARLY" ));
		}

		collection = collectionManager.getCollection( application.getClientId(), "EarnedValue_ProgressCalculation" );
		if ( collection == null ) {
			collection = new ValueListImpl();
			collectionManager.setCollection( "EarnedValue_ProgressCalculation", collection );
			collection.add( new Value( "PROGRESS_FROM_PROJECT" ));
			collection.add( new Value( "PROGRESS_FROM_JOB" ));
			collection.add( new Value( "PROGRESS_FROM_PLAN" ));
			collection.add( new Value( "PROGRESS_0_100" ));
		}

		collection = collectionManager.getCollection( application.getClientId(), "EarnedValue_Grouping" );
		if ( collection == null ) {
			collection = new ValueListImpl();
			collectionManager.setCollection( "EarnedValue_Grouping", collection );
			collection.add( new Value( "GROUP_SUB_PROJECTS" ));
			collection.add( new Value( "GROUP_JOB_PHASE" ));
			collection.add( new Value( "GROUP_JOB_OCCUPATION" ));
			collection.add( new Value( "GROUP_JOB_EMPLOYEE" ));
		}

		// Einstellungen aus der Konfiguration

		if ( config != null ) {
			Document configDocument = config.getDocument();

			if ( configDocument.hasValue( "UseBudgetAsPlan" )) {
				useBudgetAsPlan = configDocument.booleanValue( "UseBudgetAsPlan" );
			}

			if ( configDocument.hasValue( "UseBudgetAsCost" )) {
				useBudgetAsCost = configDocument.booleanValue( "UseBudgetAsCost" );
			}

			// ForecastMode needs both the field and a non-null value; the boolean settings only
			// need the field to be present.
			if ( configDocument.hasValue( "ForecastMode" ) && (configDocument.getValue( "ForecastMode" ).isNull() == false) ) {
				forecastMode = configDocument.stringValue( "ForecastMode" );
			}

			if ( configDocument.hasValue( "UseTodayAsFuture" )) {
				useTodayAsFuture = configDocument.booleanValue( "UseTodayAsFuture" );
			}

			if ( configDocument.hasValue( "UseReceiptsAsCost" )) {
				useReceiptsAsCost = configDocument.booleanValue( "UseReceiptsAsCost" );
			}

			if ( configDocument.hasValue( "UseTravelsAsCost" )) {
				useTravelsAsCost = configDocument.booleanValue( "UseTravelsAsCost" );
			}

			if ( configDocument.hasValue( "UseDrivesAsCost" )) {
				useDrivesAsCost = configDocument.booleanValue( "UseDrivesAsCost" );
			}

			if ( configDocument.hasValue( "UseForInvAsCost" )) {
				useForInvAsCost = configDocument.booleanValue( "UseForInvAsCost" );
			}

			if ( configDocument.hasValue( "UseJobPlannings" )) {
				useJobPlannings = configDocument.booleanValue( "UseJobPlannings" );
			}

			if ( configDocument.hasValue( "IgnoreSAKNR" )) {
				ignoreSAKNR = configDocument.collectionValue( "IgnoreSAKNR" );
			}
		}
	}

	/**
	 *
	 * Erzeugt einen sinnvollen Satz von Zeitstempeln fuer den angegebenen
	 * Zeitbereich.
	 *
	 * @param	start		Das Startdatum
	 * @param	end			Das Enddatum
	 * @param	captions	This list will be filled with corresponding
	 *						date labels
	 *
	 * @return	Eine Liste von {@link DateTime}
	 */
	public static List<DateTime> createTimeStamps( DateTime start, DateTime end, String intervals,
		Translator translator, List captions ) {

		// i is the moving cursor; each pass records it and then advances it to the next boundary.
		List<DateTime> result = new ArrayList<>();
		DateTime i = new DateTime( start );

		boolean yearChange = false;

		// yearChange marks ranges that cross a calendar year and are longer than 183 days; there
		// bare interval numbers could repeat, so full captions are forced.
		if ( (start.get( Calendar.YEAR ) < end.get( Calendar.YEAR )) && (start.daysUntil( end ) > 183) ) {
			yearChange = true;
		}

		// A Value serves as a changeable holder because the anonymous formatters below can only
		// capture final variables.
		final Value showIntervalNumberOnly = new Value( false );

		// If reading the configuration fails the error is logged and captions keep their full
		// form.
		try {
			Document configDocument = ConfigDatastore.readConfigDocument( "Module", "EarnedValue" );
			showIntervalNumberOnly.setValue( (configDocument != null) &&
				configDocument.hasValue( "ShowIntervalNumberOnly" ) &&
				configDocument.booleanValue( "ShowIntervalNumberOnly" ) && (yearChange == false) );
		} catch ( Exception ex ) {
			BsmLogger.log( ex );
		}

		DateFormat dateFormat;
		if ( intervals.equals( "MONTHLY" )) {
			if ( showIntervalNumberOnly.booleanValue() ) {
				dateFormat = new SimpleDateFormat( " MM" );
			} else {
				dateFormat = new SimpleDateFormat( " MM/yy" );
			}
		} else if ( intervals.equals( "QUARTERLY" )) {
			// The quarter is 1 + month index / 3: May has index 4, giving 1 + 1 = 2, captioned "Q
			// 02/" followed by the four-digit year.
			dateFormat = new DateFormat() {

				private Calendar calendar = Calendar.getInstance();

				public StringBuffer format( Date date, StringBuffer toAppendTo,
					FieldPosition fieldPosition ) {
					calendar.setTime( date );
					int quarter = 1 + calendar.get( Calendar.MONTH ) / 3;

					if ( showIntervalNumberOnly.booleanValue() ) {
						toAppendTo.append( "" + quarter );
					} else {
						toAppendTo.append( "Q 0" + quarter + "/" + calendar.get( Calendar.YEAR ));
					}

					return toAppendTo;
				}

				public Date parse( String text, ParsePosition pos ) {
					return null;
				}
			};
		} else {
			String cwCaption = "";

			dateFormat = new DateFormat() {

				private Calendar calendar = Calendar.getInstance();

				public StringBuffer format( Date date, StringBuffer toAppendTo,
					FieldPosition fieldPosition ) {

					calendar.setTime( date );
					int week = calendar.get( Calendar.WEEK_OF_YEAR );
					int month = calendar.get( Calendar.MONTH );
					int year = calendar.get( Calendar.YEAR );
					// Week 1 that falls in late December belongs to the next year, so that year's
					// last two digits are used.
					if ( (week == 1) && (month == 11) ) {
						// erste Kalenderwoche im Dezember gehoert zum Folgejahr
						year++;
					}

					String yearString = "" + year;
					yearString = yearString.substring( yearString.length() - 2 );

					if ( showIntervalNumberOnly.booleanValue() ) {
						toAppendTo.append( "" + week );
					} else {
						toAppendTo.append( "" + week + "/" + yearString );
					}

					return toAppendTo;
				}

				public Date parse( String text, ParsePosition pos ) {
					return null;
				}
			};
		}

		// Only the first timestamp may fall mid-period; every later one is snapped to the start of
		// a month, quarter or week.
		while ( i.compareTo( end ) <= 0 ) {

			result.add( new DateTime( i ));
			captions.add( dateFormat.format( i.getTime()));

			if ( intervals.equals( "MONTHLY" )) {
				i.add( Calendar.MONTH, 1 );
				i.set( Calendar.DATE, 1 );
			} else if ( intervals.equals( "QUARTERLY" )) {
				// Adding three months and then snapping to the quarter's first month keeps
				// boundaries on quarter starts: Feb 15 becomes May 15, then May 1, then Apr 1.
				i.add( Calendar.MONTH, 3 );
				i.set( Calendar.DATE, 1 );

				int month = i.get( Calendar.MONTH );
				if ( (month == Calendar.FEBRUARY) || (month == Calendar.MARCH) ) {
					i.set( Calendar.MONTH, Calendar.JANUARY );
				} else if ( (month == Calendar.MAY) || (month == Calendar.JUNE) ) {
					i.set( Calendar.MONTH, Calendar.APRIL );
				} else if ( (month == Calendar.AUGUST) || (month == Calendar.SEPTEMBER) ) {
					i.set( Calendar.MONTH, Calendar.JULY );
				} else if ( (month == Calendar.NOVEMBER) || (month == Calendar.DECEMBER) ) {
					i.set( Calendar.MONTH, Calendar.OCTOBER );
				}
			} else {
				// Weekly boundaries move one week ahead and then to that week's Monday.
				i.add( Calendar.WEEK_OF_YEAR, 1 );
				i.set( Calendar.DAY_OF_WEEK, Calendar.MONDAY );
			}
		}

		// The end is appended when no step hit it exactly, so the last interval always closes at
		// the end date with its own caption.
		if ( result.contains( end ) == false ) {
			result.add( new DateTime( end ));
			captions.add( dateFormat.format( end.getTime()));
		}

		return result;
	}

	/**
	 *
	 * This method creates groups of jobs. The key is a displayable string.
	 */
	public static SortedMap createJobGroups( Project project, String grouping, boolean includeParentProject ) {

		// Returns a map from group key to a list of job documents; the map type and its ordering
		// depend on the grouping.
		TreeMap result = null;

		if ( grouping.equals( "GROUP_SUB_PROJECTS" )) {

			// Subprojects are ordered by display name; two projects with the same display name
			// compare as equal, so the later one's jobs replace the earlier entry.
			result = new TreeMap( new Comparator() {

				public boolean equals( Object obj ) {
					return false;
				}

				public int compare( Object fm1, Object fm2 ) {
					String s1 = ((Project)fm1).getDocument().getDisplayName( false );
					String s2 = ((Project)fm2).getDocument().getDisplayName( false );
					return s1.compareTo( s2 );
				}

			} );

			if ( includeParentProject ) {
				result.put( project, project.getJobs( false, false ).toList() );
			}
			CollectionDocument subProjects = project.getSubprojects( false, false );
			for ( int i = 0; i < subProjects.getDocumentCount(); i++ ) {
				Project subProject = new Project( subProjects.getDocument( i ));
				result.put( subProject, subProject.getJobs( true, false ).toList());
			}

		} else {

			// Every other grouping keys the map by localized category strings in natural order,
			// and jobs without a Phase field go under the empty string.
			result = new TreeMap();

			List jobs = new ArrayList();
			if ( includeParentProject ) {
				jobs.addAll( project.getJobs( false, false ).toList() );
			}
			CollectionDocument subProjects = project.getSubprojects( false, false );
			for ( int i = 0; i < subProjects.getDocumentCount(); i++ ) {
				Project subProject = new Project( subProjects.getDocument( i ));
				jobs.addAll( subProject.getJobs( true, false ).toList());
			}

			String category;
			for ( int i = 0; i < jobs.size(); i++ ) {
				Document job = (Document)jobs.get( i );

				category = null;

				if ( grouping.equals( "GROUP_JOB_PHASE" )) {
					if ( job.hasValue( "Phase" )) {
						category = job.getLocalizedValue( "Phase" );
					} else {
						category = "";
					}
				} else if ( grouping.equals( "GROUP_JOB_OCCUPATION" )) {
					category = job.getLocalizedValue( "Occupation" );
				} else if ( grouping.equals( "GROUP_JOB_EMPLOYEE" )) {
					category = job.getLocalizedValue( "Employee" );
				} else {
					// An unknown grouping is only detected while sorting a job, so with no jobs an
					// empty map is returned instead of the exception.
					throw new RuntimeException( "Grouping type '" + grouping + "' is not implemented." );
				}

				List jobCategory = (List)result.get( category );
				if ( jobCategory == null ) {
					jobCategory = new ArrayList();
					result.put( category, jobCategory );
				}
				jobCategory.add( job );
			}

		}

		return result;
	}

	/**
	 *
	 * This method creates groups of jobs. The key is a displayable string. TODO Doppeltes Projekt Planprojekt!!
	 */
	public static SortedMap createJobGroups( PlanProject project, String grouping, boolean includeParentProject ) {

		// Same grouping as the Project variant, but it walks plan projects and orders subproject
		// groups by the plan documents' display names.
		TreeMap result = null;

		if ( grouping.equals( "GROUP_SUB_PROJECTS" )) {

			result = new TreeMap( new Comparator() {

				public boolean equals( Object obj ) {
					return false;
				}

				public int compare( Object fm1, Object fm2 ) {
					String s1 = ((PlanProject)fm1).getDocument().getDisplayName( false );
					String s2 = ((PlanProject)fm2).getDocument().getDisplayName( false );
					return s1.compareTo( s2 );
				}

			} );

			if ( includeParentProject ) {
				result.put( project, project.getJobs( false, false ).toList() );
			}
			CollectionDocument subProjects = project.getSubprojects( false, false );
			for ( int i = 0; i < subProjects.getDocumentCount(); i++ ) {
				PlanProject subProject = new PlanProject( subProjects.getDocument( i ));
				result.put( subProject, subProject.getJobs( true, false ).toList());
			}

		} else {

			result = new TreeMap();

			List jobs = new ArrayList();
			if ( includeParentProject ) {
				jobs.addAll( project.getJobs( false, false ).toList() );
			}
			CollectionDocument subProjects = project.getSubprojects( false, false );
			for ( int i = 0; i < subProjects.getDocumentCount(); i++ ) {
				PlanProject subProject = new PlanProject( subProjects.getDocument( i ));
				jobs.addAll( subProject.getJobs( true, false ).toList());
			}

			String category;
			for ( int i = 0; i < jobs.size(); i++ ) {
				Document job = (Document)jobs.get( i );

				category = null;

				if ( grouping.equals( "GROUP_JOB_PHASE" )) {
					if ( job.hasValue( "Phase" )) {
						category = job.getLocalizedValue( "Phase" );
					} else {
						category = "";
					}
				} else if ( grouping.equals( "GROUP_JOB_OCCUPATION" )) {
					category = job.getLocalizedValue( "Occupation" );
				} else if ( grouping.equals( "GROUP_JOB_EMPLOYEE" )) {
					category = job.getLocalizedValue( "Employee" );
				} else {
					throw new RuntimeException( "Grouping type '" + grouping + "' is not implemented." );
				}

				List jobCategory = (List)result.get( category );
				if ( jobCategory == null ) {
					jobCategory = new ArrayList();
					result.put( category, jobCategory );
				}
				jobCategory.add( job );
			}

		}

		return result;
	}

	/**
	 *
	 * Calculates project progresses based on the
	 * progresses of the jobs. The progresses are returned
	 * as a double array. The array has the size timeStamps.size() - 1.
	 *
	 * @param	project				The project
	 * @param	timeStamps			Date time stamps
	 *
	 * @return The progresses
	 */
	public static double[] calculateProgresses( Project project, List timeStamps ) {

		// Each entry is the change of the project's completion over one interval, not the
		// completion itself; an empty timestamp list makes the array size negative and throws.
		double[] progresses = new double[timeStamps.size() - 1];

		DateTime d0 = new DateTime( (DateTime)timeStamps.get( 0 ));
		d0.add( Calendar.DATE, -1 );
		// The baseline is the completion the day before the first timestamp, so the first
		// interval's change includes progress made on its first day.
		double lastProgress = project.getCompletion( d0 );

		for ( int i = 0; i < timeStamps.size() - 1; i++ ) {

			DateTime d2 = new DateTime( (DateTime)timeStamps.get( i + 1 ));
			if ( i < timeStamps.size() - 2 ) {
				d2.add( Calendar.DATE, -1 );
			}

			double progress = project.getCompletion( d2 );

			// Example: completion 10 before the start and 25 at the end of the first interval
			// gives 15 for that interval.
			progresses[i] = progress - lastProgress;
			lastProgress = progress;
		}

		return progresses;
	}


	/**
	 *
	 * Ermittelt den Verlauf des Status der angegebenen Jobs.
	 *
	 * @return Ein Feld [Anzahl Zeitstempel - 1], Wert in Prozent
	 */
	public static double[] getStates( List jobs, List timestamps )
	throws DatastoreException {

		// Like getTimes, this needs at least one job and two timestamps; the result holds one
		// progress value per interval.
		if ( jobs.size() == 0 ) {
			throw new IllegalArgumentException( "require at least one job" );
		}

		if ( timestamps.size() < 2 ) {
			throw new IllegalArgumentException( "require at least two dates" );
		}

		// [Zeit-Index]
		double[] progresses = new double[timestamps.size() - 1];

		double overallEstimatedTime = 0;

		for ( int i = 0; i < jobs.size(); i++ ) {
			Document job = (Document)jobs.get( i );
			overallEstimatedTime += job.doubleValue( "EstimatedTime" );
		}

		for ( int tsi = 0; tsi < timestamps.size() - 1; tsi++ ) {

			DateTime currentIntervallBegin = (DateTime)timestamps.get( tsi );
			DateTime currentIntervallEnd = new DateTime( (DateTime)timestamps.get( tsi + 1 ));
			if ( tsi < timestamps.size() - 2 ) {
				currentIntervallEnd.add( Calendar.DATE, -1 );
			}

			double overallState = 0;

			for ( int i = 0; i < jobs.size(); i++ ) {

				Document job = (Document)jobs.get( i );
				double state = 0;

				// Mode 1, the default, measures progress by booked hours; any other value credits
				// 100 in the interval containing the close date and 0 elsewhere.
				int progressCalculation = 1;
				if ( job.hasValue( "ProgressCalculation" ) == true ) {
					progressCalculation = job.intValue( "ProgressCalculation" );
				}

				if ( progressCalculation == 1 ) {
					de.norvovex.project.Job jobUtil = new de.norvovex.project.Job( job );
					double estimatedTime = job.doubleValue( "EstimatedTime" );

					// A job closed within the interval also gets its unbooked remainder credited,
					// so that its states over all intervals add up to 100.
					if ( job.getValue( "Closed" ).isNull() == false &&
						currentIntervallBegin != null && currentIntervallEnd != null &&
						currentIntervallBegin.compare( job.dateValue( "Closed" )) <= 0 &&
						job.dateValue( "Closed" ).compare( currentIntervallEnd ) <= 0 ) {

						double totalTrackedTime = jobUtil.getWorkingTime( null, true, null, false, null, false );
						double currentTime = jobUtil.getWorkingTime( currentIntervallBegin, true, currentIntervallEnd, false, null, false );

						if ( totalTrackedTime < estimatedTime ) {
							// Example: 40 h estimated, 30 h booked in total and 10 h in this
							// interval give (10 + 10) / 40 * 100 = 50.
							double restTime = estimatedTime - totalTrackedTime;
							if ( estimatedTime > 0 ) {
								state += ((restTime + currentTime) / estimatedTime) * 100;
							}
						} else {
							if ( estimatedTime > 0 ) {
								state += (currentTime / estimatedTime) * 100;
							}
						}

					} else {
						// An open job, or one closed outside this interval, earns the share of its
						// estimate booked in the interval.
						double currentTime = jobUtil.getWorkingTime( currentIntervallBegin, true, currentIntervallEnd, false, null, false );

						if ( estimatedTime > 0 ) {
							state += (currentTime / estimatedTime) * 100;
						}
					}
				} else {

					if ( currentIntervallBegin != null && currentIntervallEnd != null &&
						job.getValue( "Closed" ).isNull() == false ) {

						DateTime closed = job.dateValue( "Closed" );
						if ( currentIntervallBegin.compare( closed ) <= 0 &&
							closed.compare( currentIntervallEnd ) <= 0 ) {
							state += 100;
						}
					}

				}

				double jobEstimatedTime = job.doubleValue( "EstimatedTime" );
				double weighting = 0;

				if ( jobEstimatedTime > 0 ) {
					// Weighting by estimate times job count, then dividing by the count, yields an
					// estimate-weighted mean: jobs of 30 h and 10 h at 50 and 100 give (75 + 50) /
					// 2 = 62.5. Jobs without a positive estimate weigh 0.
					weighting = jobEstimatedTime / overallEstimatedTime * jobs.size();
				}

				state *= weighting;
				overallState += state;
			}

			progresses[tsi] = overallState / (double)jobs.size();
		}

		return progresses;
	}

	/**
	 * These getters return the values set in the constructor; getIgnoreSAKNR returns the held list
	 * itself.
	 */
	public boolean getUseBudgetAsPlan() {
		return useBudgetAsPlan;
	}

	public boolean getUseBudgetAsCost() {
		return useBudgetAsCost;
	}

	public String getForecastMode() {
		return forecastMode;
	}

	public boolean getUseTodayAsFuture() {
		return useTodayAsFuture;
	}

	public boolean getUseReceiptsAsCost() {
		return useReceiptsAsCost;
	}

	public boolean getUseTravelsAsCost() {
		return useTravelsAsCost;
	}

	public boolean getUseDrivesAsCost() {
		return useDrivesAsCost;
	}

	public boolean getUseForInvAsCost() {
		return useForInvAsCost;
	}

	public boolean getUseJobPlannings() {
		return useJobPlannings;
	}

	public ValueList getIgnoreSAKNR() {
		return ignoreSAKNR;
	}

	/**
	 * Earned hours for one job in one interval. A job closed on or before intervalEnd, or closed
	 * at all when intervalEnd is null, earns its full estimate; no booked hours earn 0; no
	 * remaining time earns the booked hours capped at the estimate; otherwise the estimate is
	 * split by the booked share.
	 */
	public static double calculateEVA_Version2183(
		Document job, DateTime intervalEnd,
		double actualTime, double estimatedTime, double remainingTime ) {

		// Example: 40 h estimated, 10 h booked and 30 h remaining give 40 * 10 / 40 = 10; 50 h
		// booked with nothing remaining give the cap of 40.
		double ret = 0.0;

		// TODO: Gegen localized ersetzen

		// TODO: gegen Job-Dokument ersetzen

		if ( job.getValue( "Closed" ).isNull() == false &&
			 ((intervalEnd == null) || (job.dateValue( "Closed" ).compare( intervalEnd ) < 1)) ) {

			// der Job gilt als geschlossen, also zu 100%
			ret = estimatedTime;

		} else if ( actualTime == 0 ) {

			// keine erfassten Zeiten -> 0%
			ret = 0.0;

		} else if ( remainingTime == 0 ) {

			// keine geschaetzte Restzeit -> erfasste Zeit, hoechstens die geschaetzte Zeit

			ret = (actualTime > estimatedTime) ? estimatedTime : actualTime;

		} else {

			// erfasste Zeiten + geschaetzte Restzeit existieren, der
			// Anteil erfasster Zeit an der Gesamt-Zeit bestimmt die
			// Wertschoepfung

			ret = estimatedTime * actualTime / (actualTime + remainingTime);
		}

		return ret;
	}
}
