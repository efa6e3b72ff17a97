/*
 * Fixed set of eight constants naming the time tracker toolbar actions.
 */
package de.norvovex.tracking_2.gui5;

public enum TimeTrackerToolbarActions
{
	AllJobs,
	Favorites,
	MostRecent,
	FilterCustomer,
	FilterProject,
	FilterSubProject,
	FilterReleaseStart,
	FilterReleaseEnd
}
