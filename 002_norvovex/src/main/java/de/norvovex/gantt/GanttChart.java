package de.norvovex.gantt;

import com.cyteto.v20.application.LocalTime;
import com.cyteto.v20.util.ImageMap;

import de.norvovex.projectile.Projectile;

import java.awt.Image;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Interface for a gantt chart implementation.
 */
public interface GanttChart extends Gantt {


    /**
     * Draw gantt chart.
     */
	public Image draw( 
			Projectile projectile,
			Date displayStart,
			Date displayEnd,
			int widthAvailable,
			int heightLimit,
			List<GanttColumn> chartColumns,
			ImageMap mapArea,
			LocalTime localTime );



	/**
	 * In order to show interactive handles (e.g., when mouse-overing
	 * job bars) or not. 
	 */
	public boolean getShowInteractiveHandles();
	/**
	 * Controls whether interactive handles, such as mouse-over handles on job bars, are drawn.
	 */
	public void setShowInteractiveHandles( boolean value );
	
	/**
	 * Sort the rows with the given comparator.
	 */
	public void sort( Comparator<GanttRow> comparator );

}
