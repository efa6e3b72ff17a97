/*
 * Shows a project in bold with its planned span and, through the base row, a tracked bar from its
 * first to its last tracking day, drawn in project colours.
 */
package de.norvovex.gantt.row;

import com.cyteto.v20.util.time.PersonDayTime;

import de.norvovex.gantt.GanttColors;
import de.norvovex.pmkernel.Project;

import java.awt.Color;
import java.util.Date;

/**
 * Row of a project: its planned span, drawn bold, and its tracked span.
 */
public class ProjectGanttRow extends EntityBasedGanttRow {

	public ProjectGanttRow( Project project ) {
		super( project );
	}

	/**
	 * This is the only row type shown here that returns true; the other row types inherit false.
	 */
	@Override
	public boolean getBold() {
		return true;
	}

	@Override
	public PersonDayTime getStart() {
		return ( (Project)entity ).getStartTimepoint();
	}

	@Override
	public PersonDayTime getEnd() {
		return ( (Project)entity ).getEndTimepoint();
	}

	@Override
	protected Date findFirstTracking() {
		return ( (Project)entity ).findFirstTracking();
	}

	@Override
	protected Date findLastTracking() {
		return ( (Project)entity ).findLastTracking();
	}

	/**
	 * Project colours replace the job colours that EntityBasedGanttRow returns by default.
	 */
	@Override
	public Color getColor() {
		return GanttColors.PLANNED_PROJECT;
	}

	@Override
	public Color getSecondaryColor() {
		return GanttColors.TRACKED_PROJECT;
	}

}
