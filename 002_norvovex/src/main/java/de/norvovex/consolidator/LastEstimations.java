/*
 * Stores a LastEstimation per client and job, keyed by joining both with a colon; for example,
 * client 0 and job J7 give "0:J7".
 */
package de.norvovex.consolidator;

import com.cyteto.v20.consolidator2.Result;

import java.util.HashMap;
import java.util.Map;

public class LastEstimations implements Result {

	private Map<String, LastEstimation> results = new HashMap<String, LastEstimation>();


	/**
	 * Null when nothing was stored for that pair; a repeated set replaces the earlier entry.
	 */
	public LastEstimation get( String clientId, String jobId ) {
		return results.get( clientId + ":" + jobId );
	}


	public void setLastEstimation( String clientId, String jobId, LastEstimation lastEstimation ) {
		results.put( clientId + ":" + jobId, lastEstimation );
	}


	@Override
	public String toString() {
		return "Last estimations: " + results.size();
	}


	@Override
	public Result createNewInitialResult() {
		return new LastEstimations();
	}

}
