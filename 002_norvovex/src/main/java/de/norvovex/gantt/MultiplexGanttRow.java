package de.norvovex.gantt;

import java.util.Date;
import java.util.Iterator;

/**
 * A MultiplexGanttRow can hold several GanttRows.
 */
public interface MultiplexGanttRow 
extends GanttRow {
	
	/**
	 * Append row to the end of the list.
	 */
	void add( GanttRow row );
	
	/**
	 * Return an iterator of all contained rows.
	 */
	Iterator iterator();
	
	/**
	 * Clears the list of contained rows.
	 */
	void clear();
	
	/**
	 * Sets the start of the display of the row.
	 */
	void setDisplayStart( Date dateTime );
	
	/**
	 * Sets the end of the display of the row.
	 */
	void setDisplayEnd( Date dateTime );


}
