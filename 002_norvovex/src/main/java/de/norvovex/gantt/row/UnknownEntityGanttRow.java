package de.norvovex.gantt.row;

import com.cyteto.v20.util.time.PersonDayTime;

import de.norvovex.pmkernel.Entity;

/**
 * Row of an entity of a type the chart does not show; it has no span and is left out of charts.
 */
public class UnknownEntityGanttRow extends EntityBasedGanttRow {

	public UnknownEntityGanttRow( Entity entity ) {
		super( entity );
	}

	@Override
	public PersonDayTime getStart() {
		// A null start and end give the row no span.
		return null;
	}

	@Override
	public PersonDayTime getEnd() {
		return null;
	}

}
