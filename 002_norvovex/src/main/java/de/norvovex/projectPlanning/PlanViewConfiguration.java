/*
 * Groups the settings of a plan view, mostly as getter and setter pairs that an implementation
 * keeps as state; the column list holds PlanViewColumn objects.
 */
package de.norvovex.projectPlanning;

import java.util.List;

public interface PlanViewConfiguration {

	List<PlanViewColumn> getColumns();

	void setColumns( List<PlanViewColumn> columns );

	byte getDetailLevel();

	void setDetailLevel( byte level );

	String getOrder();

	void setOrder( String order );

	int getNewEntityRowsCount();

	void setNewEntityRows( int newEntityRows );

	byte getDurationFormat();

	void setDurationFormat( byte durationFormat );

	public byte getViewMode();

	public void setViewMode( byte viewMode );

	byte getDateRange();

	void setDateRange( byte dateRange );

	public boolean getJobMode();

	public void setJobMode( boolean onlyJobs );

	TimingEditMode getTimingEditMode();

	void setTimingEditMode( TimingEditMode mode );

	TimingColorMode getTimingColorMode();

	void setTimingColorMode( TimingColorMode mode );

	/**
	 * Unlike most settings here, this one has no setter in the interface, so callers can only read
	 * it.
	 */
	boolean getSortDescriptive();

}
