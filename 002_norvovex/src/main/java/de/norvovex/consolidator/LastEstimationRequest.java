/*
 * Describes a LAST_ESTIMATION consolidation request for a client, optionally fixed to a date; its
 * results collect in a LastEstimations.
 */
package de.norvovex.consolidator;

import com.cyteto.v20.consolidator2.Request;
import com.cyteto.v20.consolidator2.Result;
import com.cyteto.v20.util.DateTime;

public class LastEstimationRequest extends Request {


	private static final long serialVersionUID = 1L;


	public LastEstimationRequest( String clientId ) {
		super( clientId, "LAST_ESTIMATION", new Object[] {} );
	}


	public LastEstimationRequest( String clientId, DateTime date ) {
		super( clientId, "LAST_ESTIMATION", new Object[] { date } );
	}


	/**
	 * Null unless a date key follows the first two keys, as the two-argument constructor adds.
	 */
	public DateTime getDate() {
		return size() > 2 ? (DateTime)getKey( 2 ) : null;
	}


	@Override
	public Result createInitialResult() {
		return new LastEstimations();
	}

}
