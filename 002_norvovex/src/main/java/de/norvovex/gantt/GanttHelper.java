/*
 * Factory helpers for the Gantt package that build the default chart and configuration objects and
 * turn pmkernel entities into chart rows. addEntities walks a raw list, maps each entity through
 * createGanttRow, and adds only rows of a known type.
 */
package de.norvovex.gantt;

import com.cyteto.v20.application.Application;

import de.norvovex.gantt.chart.GanttChartImpl;
import de.norvovex.gantt.impl.SimpleGanttConfiguration;
import de.norvovex.gantt.row.JobGanttRow;
import de.norvovex.gantt.row.MilestoneGanttRow;
import de.norvovex.gantt.row.ProcessGanttRow;
import de.norvovex.gantt.row.ProjectGanttRow;
import de.norvovex.gantt.row.UnknownEntityGanttRow;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Milestone;
import de.norvovex.pmkernel.Project;

import java.util.Iterator;
import java.util.List;

/**
 * Helper class for Gantt.
 */
public class GanttHelper {
	
	public static GanttChart createGanttChart() {
		return new GanttChartImpl();
	}
	
	public static SimpleGanttConfiguration createSimpleGanttConfiguration() {
		return new SimpleGanttConfiguration();
	}
	
	
	/**
	 * Each element is cast to Entity, so any other element throws ClassCastException. Rows are
	 * added in list order, and entities of unsupported types are dropped silently.
	 */
	public static void addEntities( Application application, Gantt gantt, List list ) {
		Iterator i = list.iterator();
		while ( i.hasNext() ) {
			Entity entity = (Entity)i.next();
			GanttRow ganttRow = createGanttRow( application, entity );
			if ( !(ganttRow instanceof UnknownEntityGanttRow) ) {
				gantt.add( ganttRow );
			}
		}
	}

	
	/**
	 * Dispatches on the entity type, not the Java class. Jobs and processes also receive the
	 * application, and any other type yields an UnknownEntityGanttRow, which addEntities filters
	 * out.
	 */
	public static GanttRow createGanttRow( Application application, Entity entity ) {
		EntityType type = entity.getEntityType();
		if ( type==EntityType.PROJECT ) {
			return new ProjectGanttRow( (Project)entity );
		} else if ( type==EntityType.JOB ) {
			return new JobGanttRow( application, (Job)entity );
		} else if ( type==EntityType.PROCESS ) {
			return new ProcessGanttRow( application, (de.norvovex.pmkernel.Process)entity );
		} else if ( type==EntityType.MILESTONE ) {
			return new MilestoneGanttRow( (Milestone)entity );
		} 
		return new UnknownEntityGanttRow( entity );
	}	
	
	
}
