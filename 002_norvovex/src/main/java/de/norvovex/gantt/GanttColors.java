/*
 * Fixed colors for planned and tracked bars of projects, jobs and milestones; planned milestones
 * reuse the planned project gray.
 */
package de.norvovex.gantt;

import java.awt.Color;

public interface GanttColors {

	Color PLANNED_PROJECT = new Color( 128, 128, 128 );
	Color PLANNED_JOB = new Color( 128, 128, 255 );
	Color PLANNED_MILESTONE = PLANNED_PROJECT;
	
	Color TRACKED_PROJECT = Color.black;
	Color TRACKED_JOB = Color.black;
	Color TRACKED_MILESTONE = new Color( 132, 130, 132 );

}
