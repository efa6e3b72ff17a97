/*
 * Describes a TRACKED consolidation request for a client, with no bound, a single date, or a start
 * and end date.
 */
package de.norvovex.consolidator;

import com.cyteto.v20.consolidator2.Request;
import com.cyteto.v20.consolidator2.Result;
import com.cyteto.v20.util.DateTime;

public class TrackedTimeRequest extends Request {

	private static final long serialVersionUID = 1L;


	public TrackedTimeRequest( String clientId ) {
		super( clientId, "TRACKED", new Object[] {} );
	}


	public TrackedTimeRequest( String clientId, DateTime date ) {
		super( clientId, "TRACKED", new Object[] { date } );
	}


	public TrackedTimeRequest( String clientId, DateTime start, DateTime end ) {
		super( clientId, "TRACKED", new Object[] { start, end } );
	}


	/**
	 * Date keys follow the first two request keys: index 2 holds the start or single date and
	 * index 3 the end, and each reads null when absent.
	 */
	public DateTime getDate1() {
		return size() > 2 ? (DateTime)getKey( 2 ) : null;
	}


	public DateTime getDate2() {
		return size() > 3 ? (DateTime)getKey( 3 ) : null;
	}


	@Override
	public Result createInitialResult() {
		return new TrackedTimes();
	}
}
