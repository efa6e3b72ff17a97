package de.norvovex.gantt;

import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.range.Ranges;
import com.cyteto.v20.util.time.PersonDayTime;

import java.awt.Color;
import java.util.List;

/**
 * Interface for a row in a gantt chart.
 */
public interface GanttRow {
	
	/**
	 * These two flags describe how the row is drawn.
	 */
	boolean getIsLine();
	
	boolean getBold();
	
	/**
	 * Return the start of the bar.
	 */
	PersonDayTime getStart();

	/**
	 * Return the end of the bar.
	 */
	PersonDayTime getEnd();

	/**
	 * Return the row's caption.
	 */
	String getCaption(boolean forEntity);

	/**
	 * When this is true, the secondary bar (the baseline) is drawn.
	 */
	boolean getShowSecondaryLine();
	
	/**
	 * Return the start of the secondary bar, a.k.a. the baseline. 
	 * Depending on the configuration, this returns the planned or the tracked
	 * values.
	 */
	PersonDayTime getStartSecondary();

	/**
	 * Return the end of the secondary bar, a.k.a. the baseline.
	 * Depending on the configuration, this returns the planned or the tracked
	 * values.
	 */
	PersonDayTime getEndSecondary();

	/**
	 * Return the ID of the entity, i.e. the document ID of the
	 * wrapped project, process, job, etc.
	 */
	String getId();
	
	/**
	 * The primary bar colour, and the colour of the secondary bar.
	 */
	Color getColor();
	Color getSecondaryColor();
	
	/**
	 * Extra markers are points in time drawn with the marker colour when this flag is set.
	 */
	boolean getShowExtraMarkers();
	Color getExtraMarkerColor();
	List<PersonDayTime> getExtraMarkers();
	
	/**
	 * Breaks are time ranges within the bar.
	 */
	Ranges<PersonDayTime> getBreaks();
	
	LocalizedString getState();
	Color getStateColor();
	
	/**
	 * Returns a localized value for a value path.
	 */
	String getLocalizedValue(String valuePath);
	
}
