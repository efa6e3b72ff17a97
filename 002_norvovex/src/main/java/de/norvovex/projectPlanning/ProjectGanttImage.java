/*
 * Renders a Gantt preview image of a project, using gantt-preview as the file name prefix. addRows
 * builds the flat entity list lazily through reload, which turns the model's display options into
 * a FlatListConfiguration and flattens the top project with it. When the model asks for the
 * critical path, reload computes it once into the CriticalPathPlan that createGanttChart attached
 * to the chart. The chart and getCriticalPath therefore share that one object.
 */
package de.norvovex.projectPlanning;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.LocalTime;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.util.BaseIOException;

import de.norvovex.gantt.GanttChart;
import de.norvovex.gantt.GanttHelper;
import de.norvovex.gantt.chart.GanttChartImpl;
import de.norvovex.gantt.dialog.GanttDialogModel;
import de.norvovex.gantt.dialog.impl.AbstractGanttImage;
import de.norvovex.pmkernel.CriticalPathPlan;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.FlatListConfiguration;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.pmkernel.util.EntityCaptionComparator;
import de.norvovex.pmkernel.util.EntityDateComparator;
import de.norvovex.projectile.Projectile;

import java.util.Comparator;
import java.util.List;

import org.apache.commons.collections.ComparatorUtils;

public class ProjectGanttImage extends AbstractGanttImage {

	private List projectFlatList;
	private CriticalPathPlan criticalPath;
	/**
	 * Set only after a successful calculation, so after a failed load a later reload tries again.
	 */
	private boolean criticalPathCalculated = false;

	private Project topProject;
	private Application application;

	public ProjectGanttImage( Projectile projectile, Application application, GanttDialogModel model,
		Project topProject, LocalTime localTime ) throws BaseIOException {

		super( projectile, application, model, localTime );
		this.topProject = topProject;
		this.application = application;
		criticalPath = new CriticalPathPlan();
	}

	@Override
	protected String getFileNamePrefix() {
		return "gantt-preview";
	}

	@Override
	protected GanttChart createGanttChart() {

		GanttChartImpl ganttChart = new GanttChartImpl();
		ganttChart.setCriticalPathPlan( criticalPath );
		return ganttChart;
	}

	@Override
	protected void addRows() {

		// The list is built on first use only; later calls reuse it until reload runs again.
		if ( projectFlatList == null ) {
			reload();
		}
		GanttHelper.addEntities( application, getGanttChart(), projectFlatList );
	}

	@Override
	public void reload() {

		FlatListConfiguration config = new FlatListConfiguration();
		// Entities are sorted by caption; unless the model sorts descriptively, depth sorting is
		// on and dates decide first, with the caption only breaking ties.
		Comparator<Entity> sorting = new EntityCaptionComparator( false );

		config.setSortDepth( !model.getSortDescriptive() );
		if ( !model.getSortDescriptive() ) {
			EntityDateComparator byDate = new EntityDateComparator();
			sorting = ComparatorUtils.chainedComparator( byDate, sorting );
		}

		// Milestones and projects are always added, processes and jobs only when the model shows
		// them, and setIncludeProjects follows getShowProjects.
		config.addMilestones();

		if ( model.getShowProcesses() ) {
			config.addProcesses( sorting );
		}

		if ( model.getShowJobs() ) {
			config.addJobs( sorting );
		}

		config.addProjects( sorting );
		config.setIncludeProjects( model.getShowProjects() );

		config.setComparator( model.getComparator() );

		if ( model.getShowCriticalPath() && !criticalPathCalculated ) {

			// Calculate critical path
			Document configuration = projectile.getCustomization( ProjectPlanningCaptions.CATEGORY );

			// Each customization flag defaults to false when its key is absent.
			boolean usePassiveEmployees =
				configuration.hasValue( "UsePassiveEmployees" ) ? configuration.booleanValue( "UsePassiveEmployees" )
					: false;
			boolean addOnlyActiveJobs =
				configuration.hasValue( "AddOnlyActiveJobs" ) ? configuration.booleanValue( "AddOnlyActiveJobs" )
					: false;
			boolean removeClosedJobs =
				configuration.hasValue( "RemoveClosedJobs" ) ? configuration.booleanValue( "RemoveClosedJobs" )
					: false;

			double workingHoursDay = projectile.getStandardCalendar().getWorkingHoursDay();

			try {
				// The calculation runs on a ProjectDocument freshly loaded from the project's
				// link, while the date range still comes from the in-memory top project.
				Project topProjectCalculated = new ProjectDocument( application.load( topProject.createLink() ) );
				criticalPath.calculate( 
					projectile, 
					topProjectCalculated, 
					topProject.getProjectBeginDatePlanning(),
					topProject.getProjectEndDatePlanning(), 
					projectile.getDefault(),
					usePassiveEmployees, 
					addOnlyActiveJobs, 
					removeClosedJobs,
					workingHoursDay );

				criticalPathCalculated = true;
			}
			catch ( DataNotFoundException ex ) {
				// The critical path stays uncalculated
			}
		}

		// Flattening runs on every reload, even when the critical path is already calculated.
		this.projectFlatList = topProject.flatten( config );
	}

	public CriticalPathPlan getCriticalPath() {
		return criticalPath;
	}

}
