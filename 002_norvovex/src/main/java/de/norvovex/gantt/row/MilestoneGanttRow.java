/*
 * Shows a milestone as a single point. Start and end are both the beginning (fraction 0.0) of its
 * date, and both are null when it has no date.
 */
package de.norvovex.gantt.row;

import com.cyteto.v20.util.time.PersonDayTime;

import de.norvovex.gantt.GanttColors;
import de.norvovex.pmkernel.Milestone;

import java.awt.Color;

/**
 * Row of a milestone: a point at the start of its date.
 */
public class MilestoneGanttRow extends EntityBasedGanttRow {

	public MilestoneGanttRow( Milestone milestone ) {
		super( milestone );
	}

	@Override
	public PersonDayTime getStart() {
		return ( (Milestone)entity ).getDate() == null ? null : new PersonDayTime( ( (Milestone)entity ).getDate(), 0.0 );
	}

	@Override
	public PersonDayTime getEnd() {
		return getStart();
	}

	/**
	 * Milestone colours replace the job colours that EntityBasedGanttRow returns by default.
	 */
	@Override
	public Color getColor() {
		return GanttColors.PLANNED_MILESTONE;
	}

	@Override
	public Color getSecondaryColor() {
		return GanttColors.TRACKED_MILESTONE;
	}

}
