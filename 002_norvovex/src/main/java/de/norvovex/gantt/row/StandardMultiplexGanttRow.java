/*
 * Groups several Gantt rows so they are drawn on one line: sub rows are collected in order by add,
 * handed out by iterator and dropped by clear. Start and end are recomputed from the current sub
 * rows on every call, so they follow later adds without any cached value. The display period is
 * stored on its own and is only set and returned. The secondary line, extra markers, state and
 * bold styling are switched off by fixed return values.
 */
package de.norvovex.gantt.row;

import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.ComparableUtils;
import com.cyteto.v20.util.range.Ranges;
import com.cyteto.v20.util.range.SimpleRanges;
import com.cyteto.v20.util.time.PersonDayTime;

import de.norvovex.gantt.GanttColors;
import de.norvovex.gantt.GanttRow;
import de.norvovex.gantt.MultiplexGanttRow;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * A row that shows several bars (its sub rows) on one line, within a display period. Its span runs
 * from the earliest start to the latest end of its sub rows.
 */
public class StandardMultiplexGanttRow implements MultiplexGanttRow {

	private String id;
	private String caption;
	private Date displayStart;
	private Date displayEnd;
	/**
	 * Sub rows in insertion order; the list exists from construction on, so add works at once and
	 * clear keeps the same list.
	 */
	private List<GanttRow> rows = new ArrayList<GanttRow>();

	public StandardMultiplexGanttRow( String id, String caption, Date displayStart, Date displayEnd ) {
		this.id = id;
		this.caption = caption;
		this.displayStart = displayStart;
		this.displayEnd = displayEnd;
	}

	@Override
	public void add( GanttRow row ) {
		rows.add( row );
	}

	@Override
	public Iterator iterator() {
		// Hands out the live list's iterator, so removing through it changes the sub rows, and an
		// add during iteration makes the iterator fail on its next step.
		return rows.iterator();
	}

	@Override
	public void clear() {
		rows.clear();
	}

	public Date getDisplayStart() {
		return displayStart;
	}

	@Override
	public void setDisplayStart( Date dateTime ) {
		displayStart = dateTime;
	}

	public Date getDisplayEnd() {
		return displayEnd;
	}

	@Override
	public void setDisplayEnd( Date dateTime ) {
		displayEnd = dateTime;
	}

	@Override
	public boolean getIsLine() {
		return false;
	}

	@Override
	public boolean getBold() {
		return false;
	}

	@Override
	public PersonDayTime getStart() {
		// Starts at null and folds each sub row's start in with getMin; with no sub rows the
		// result stays null.
		PersonDayTime start = null;
		for ( GanttRow row : rows ) {
			start = ComparableUtils.getMin( start, row.getStart() );
		}
		return start;
	}

	@Override
	public PersonDayTime getEnd() {
		// The same fold as getStart but with getMax, so the end is the latest sub row end; it is
		// null when there are no sub rows.
		PersonDayTime end = null;
		for ( GanttRow row : rows ) {
			end = ComparableUtils.getMax( end, row.getEnd() );
		}
		return end;
	}

	@Override
	public String getCaption( boolean forEntity ) {
		return caption;
	}

	@Override
	public boolean getShowSecondaryLine() {
		return false;
	}

	@Override
	public PersonDayTime getStartSecondary() {
		return null;
	}

	@Override
	public PersonDayTime getEndSecondary() {
		return null;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public Color getColor() {
		return GanttColors.PLANNED_JOB;
	}

	@Override
	public Color getSecondaryColor() {
		return GanttColors.TRACKED_JOB;
	}

	@Override
	public boolean getShowExtraMarkers() {
		return false;
	}

	@Override
	public Color getExtraMarkerColor() {
		return null;
	}

	@Override
	public List<PersonDayTime> getExtraMarkers() {
		return null;
	}

	@Override
	public Ranges<PersonDayTime> getBreaks() {
		// Each call returns a new empty range set, so no breaks are drawn and changes to the
		// returned set never reach this row.
		return new SimpleRanges<PersonDayTime>();
	}

	@Override
	public LocalizedString getState() {
		return null;
	}

	@Override
	public Color getStateColor() {
		return null;
	}

	/**
	 * The caption is the only value of a multiplex row.
	 */
	@Override
	public String getLocalizedValue( String valuePath ) {
		return caption;
	}

}
