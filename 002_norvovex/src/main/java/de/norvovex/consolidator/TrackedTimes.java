/*
 * Holds one TrackedTime per client and job under a "client:job" key; createNewInitialResult gives
 * an empty instance.
 */
package de.norvovex.consolidator;

import com.cyteto.v20.consolidator2.Result;

import java.util.HashMap;
import java.util.Map;

public class TrackedTimes implements Result {

	private Map<String, TrackedTime> results = new HashMap<String, TrackedTime>();


	/**
	 * Returns null for a pair never stored; a null jobId maps to the key ending in "null".
	 */
	public TrackedTime get( String clientId, String jobId ) {
		return results.get( clientId + ":" + jobId );
	}


	public void setTrackedTime( String clientId, String jobId, TrackedTime trackedTime ) {
		results.put( clientId + ":" + jobId, trackedTime );
	}


	@Override
	public String toString() {
		return "Tracked times: " + results.size();
	}


	@Override
	public Result createNewInitialResult() {
		return new TrackedTimes();
	}

}
