package de.norvovex.gantt;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Translator;

import java.awt.Color;

/**
 * Basic interface for a Gantt chart.
 */
public interface Gantt {

	// Captions used in charts
	LocalizedString HOLIDAY_CAPTION = new LocalizedString( "Chart", "Holiday" );
	/**
	 * Captions are looked up by section and key through the chart's translator.
	 */
	LocalizedString HALF_HOLIDAY_CAPTION = new LocalizedString( "Chart", "Half Holiday" );
	LocalizedString ABSENCE_CAPTION = new LocalizedString( "Value.Presence", "Absent" );
	LocalizedString PARTIAL_ABSENCE_CAPTION = new LocalizedString( "Gantt", "Partial Absence" );

	// Colors used in charts
	Color HOLIDAY_COLOR = new Color( (int)Value.parseHex( "#45B1E8" ) );
	Color HALF_HOLIDAY_COLOR = new Color( (int)Value.parseHex( "#ABDAF2" ) );
	Color ABSENCE_COLOR = new Color( (int)Value.parseHex( "#FF91A4" ) );
	Color PARTIAL_ABSENCE_COLOR = new Color( (int)Value.parseHex( "#FAD6DC" ) );

	/**
	 * There is one constant for each caption and colour pair above.
	 */
	public static enum ColorType {
		Holiday, HalfHoliday, Absence, PartialAbsence
	}

	/**
	 * Append a row
	 */
	void add( GanttRow ganttRow );

	/**
	 * Return the configuration that determines the details of this chart.
	 */
	GanttConfiguration getConfiguration();

	/**
	 * Set the configuration for this chart.
	 */
	void setConfiguration( GanttConfiguration configuration );

	/**
	 * Return the translator for this chart.
	 */
	Translator getTranslator();
	
	/**
	 * Set the translator for this chart.
	 */
	void setTranslator( Translator translator );
	
	/**
	 * Return the row located at index.
	 */
	GanttRow getRow( int index );
	
}
