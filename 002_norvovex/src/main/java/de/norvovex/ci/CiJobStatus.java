/*
 * Declaration order matters: CiJob.getStatus tests RUNNING first, then FINISHED, then ERROR.
 */
package de.norvovex.ci;

public enum CiJobStatus {

	RUNNING,
	FINISHED,
	ERROR
	
}
