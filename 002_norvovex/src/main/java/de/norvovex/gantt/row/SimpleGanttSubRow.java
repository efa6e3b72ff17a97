/*
 * Represents one coloured bar inside a combined row. It holds only a start, an end and a colour,
 * and has no caption, state, secondary bar, markers or breaks. Its id is built from those three
 * values, so two sub rows with the same span and colour get the same id.
 */
package de.norvovex.gantt.row;

import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.range.Ranges;
import com.cyteto.v20.util.range.SimpleRanges;
import com.cyteto.v20.util.time.PersonDayTime;

import de.norvovex.gantt.GanttRow;

import java.awt.Color;
import java.util.List;

/**
 * One bar of a multiplex row: a span in a colour.
 */
public class SimpleGanttSubRow implements GanttRow {

	/**
	 * Stored as given: a null value, or a start after the end, is not checked.
	 */
	private PersonDayTime start;
	private PersonDayTime end;
	private Color color;

	public SimpleGanttSubRow( PersonDayTime start, PersonDayTime end, Color color ) {
		this.start = start;
		this.end = end;
		this.color = color;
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
		return start;
	}

	@Override
	public PersonDayTime getEnd() {
		return end;
	}

	@Override
	public String getCaption( boolean forEntity ) {
		return null;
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

	/**
	 * The chart keys each bar of a multiplex row by the row's id and this id, so it is unique per
	 * span and colour.
	 */
	@Override
	public String getId() {
		// Integer.toHexString of the ARGB value gives eight digits for an opaque colour; opaque
		// red (0xFFFF0000) becomes "ffff0000", giving "S-E-ffff0000". A null colour leaves a
		// trailing "-", and a null start or end appears as "null".
		return start + "-" + end + "-" + ( color == null ? "" : Integer.toHexString( color.getRGB() ) );
	}

	@Override
	public Color getColor() {
		return color;
	}

	/**
	 * Returns the main colour again, although getShowSecondaryLine is always false here.
	 */
	@Override
	public Color getSecondaryColor() {
		return color;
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

	/**
	 * Returns a new empty range set on each call, since a sub row never has breaks.
	 */
	@Override
	public Ranges<PersonDayTime> getBreaks() {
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

	@Override
	public String getLocalizedValue( String valuePath ) {
		return null;
	}

}
