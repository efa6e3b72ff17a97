/*
 * Fills a ComputationCache with, for each job, the span from the earliest to the latest date found
 * on its time tracking documents. cacheJobTrackingPeriods queries time tracking documents whose
 * Date is greater than zero and hands the query and a TimeTrackingIterator to the current
 * datastore. After the query call it marks all job tracking periods as cached.
 */
package de.norvovex.projectile;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryResultIterator;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.cache.ComputationCache;

import java.util.Date;

public class PreCaching {
	
	public static void cacheJobTrackingPeriods( Application application, ComputationCache recalculateCache ) {
		
		Query query = Query.create( false, DocumentType.TIME_TRACKING );
		query.add( Query.exp( "Date", ">", new Value( 0 ) ) );
		
		TimeTrackingIterator jtti = new TimeTrackingIterator( application, recalculateCache );

		application.getCurrentDatastore().query( query, jtti );
		
		recalculateCache.setAllJobTrackingPeriodsCached();
	}

	
	/**
	 * Widens the cached tracking period of each job to include the date
	 * of every time tracking document.
	 */
	private static class TimeTrackingIterator extends QueryResultIterator {
		
		private ComputationCache recalculateCache;

		public TimeTrackingIterator( Application application, ComputationCache recalculateCache ) {
			super( application, false );
			this.recalculateCache = recalculateCache;
		}
		
		public boolean iterateImpl( Document document ) {
			
			// The job's string value is the key under which its period is cached.
			String jobId = document.stringValue( "Job" );
			
			Date date = document.dateValue( "Date" ).getTime();
			
			TimePeriod period = recalculateCache.getTrackingPeriod( jobId );
			// The first document of a job creates a period that starts and ends on its date; with
			// later dates the 5th, the 2nd and the 9th, the period ends as the 2nd to the 9th.
			if( period == null ) {
				recalculateCache.putTrackingPeriod( jobId, new TimePeriod( date, date ) );
			} else {
				// Later documents only widen the period: an earlier date moves the start, a later
				// date moves the end, and a date inside leaves it as is.
				if( date.before( period.getStart().getTime() ) ) {
					period.setStart( new DateTime( date ) );
				}
				if( date.after( period.getEnd().getTime() ) ) {
					period.setEnd( new DateTime( date ) );
				}
			}

			return true;
		}
		
	}

}
