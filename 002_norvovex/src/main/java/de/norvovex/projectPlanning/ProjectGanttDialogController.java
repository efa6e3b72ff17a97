/*
 * Controls the project planning Gantt dialog on top of the standard controller. It keeps the Gantt
 * configuration the dialog was opened with. On confirm, a different configuration chosen in the
 * Config field replaces it, its settings are copied onto the model, and the change is committed.
 */
package de.norvovex.projectPlanning;

import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.gui.View;

import de.norvovex.gantt.GanttConfiguration;
import de.norvovex.gantt.dialog.GanttDialogModel;
import de.norvovex.gantt.dialog.impl.StandardGanttDialogController;
import de.norvovex.pmkernel.Entity;

import java.awt.event.ActionEvent;
import java.util.Comparator;

public class ProjectGanttDialogController extends StandardGanttDialogController {

	private static final long serialVersionUID = 1L;

	/**
	 * Replaced on confirm whenever the user picks another configuration link.
	 */
	private GanttConfiguration ganttConfiguration;

	/**
	 * Creates a new controller for the given model.
	 */
	public ProjectGanttDialogController( WebBasedApplication application, GanttDialogModel model,
		GanttConfiguration ganttConfiguration, de.norvovex.gantt.dialog.GanttDialog dialog ) {

		super( application, model, dialog );

		this.ganttConfiguration = ganttConfiguration;
	}

	// --------------------------------------------------------------------------
	// Basic operations
	// --------------------------------------------------------------------------

	@Override
	public void confirm( ActionEvent actionEvent, View source ) throws BsmException {

		DocumentLink newGanttConfigLink =
			source.getFieldValue( "Config" ).documentLinkValue();

		// Nothing happens when the field is empty or still points to the current configuration, so
		// confirming without a change neither reloads nor commits.
		if ( newGanttConfigLink != null && !newGanttConfigLink.equals( ganttConfiguration.getConfig() ) ) {

			// The current comparator is carried over into the newly created configuration, so the
			// sort order survives the switch.
			Comparator<Entity> comparator = ganttConfiguration.getComparator();
			ganttConfiguration = GanttDialog.createGanttConfig( newGanttConfigLink, application );
			ganttConfiguration.setComparator( comparator );
			model.setComparator( ganttConfiguration.getComparator() );
			model.setChartColumns( ganttConfiguration.getChartColumns() );
			model.setLineHeight( ganttConfiguration.getLineHeight() );
			model.setWidth( ganttConfiguration.getWidth() );
			model.setShowAbsences( ganttConfiguration.getShowAbsences() );
			model.setShowCriticalPath( ganttConfiguration.getShowCriticalPath() );
			model.setShowJobs( ganttConfiguration.getShowJobs() );
			model.setShowLinks( ganttConfiguration.getShowLinks() );
			model.setShowMilestones( ganttConfiguration.getShowMilestones() );
			model.setShowPlanned( ganttConfiguration.getShowPlanned() );
			model.setShowProcesses( ganttConfiguration.getShowProcesses() );
			model.setShowProjects( ganttConfiguration.getShowProjects() );
			model.setShowTracked( ganttConfiguration.getShowTracked() );
			// These display options are always switched off, whatever the new configuration holds.
			model.setShowDates( false );
			model.setShowEmployees( false );
			model.setShowStates( false );
			model.setShowTopProjectsOnly( false );
			model.setShowInteractiveHandles( false );

			commit();
		}
	}

}
