/*
 * Declares a single no-argument callback, dataHasChanged, with no return value, for implementers
 * to provide.
 */
package de.norvovex.views.job;

public interface SplitJobCaller {
	
	void dataHasChanged();

}
