/*
 * Presents the outcome of a background project calculation when the action is performed. The
 * constructor stores the calculated project, view configuration, columns, protocol and a version
 * byte. perform first rebinds the project to the current application, and then the version picks
 * one of three presenters. The main-view path reuses an open MainView for the same top project and
 * opens a GanttDialog over it. The project-table path reuses or creates a Gantt grid view, and the
 * GUI5 path reuses or creates a planning view and attaches the protocol's log. Where an already
 * open view blocks the result, removeResult is cleared.
 */
package de.norvovex.projectPlanning;

import com.cyteto.v20.J;
import com.cyteto.v20.ajax.Severity;
import com.cyteto.v20.ajax.extjs.plugin.ExtPlugin;
import com.cyteto.v20.ajax.extjs.plugin.ExtPlugins;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.background.SimplePresentResultAction;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.buffer.CommitBufferEntry;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.NumberUtils;

import de.norvovex.gantt.GanttConfiguration;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.Project;
import de.norvovex.projectPlanning.column.PlanningColumns;
import de.norvovex.projectPlanning.grid.GanttExtPlugin;
import de.norvovex.projectPlanning.grid.GanttObjectView;
import de.norvovex.projectPlanning.grid.ProjectTable;
import de.norvovex.projectPlanning.gui5.Gui5ProjectPlanning;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.ProjectileImpl;

import java.util.Collection;
import java.util.Set;

public class PresentCalculationResult extends SimplePresentResultAction {

	private static final long serialVersionUID = 1L;

	private Project project;

	private PlanViewConfiguration configuration;
	private PlanningColumns planningColumns;
	private CalculationProtocol protocol;

	private byte version;

	public PresentCalculationResult( String projectName, Project project,
		PlanViewConfiguration configuration, PlanningColumns planningColumns,
		CalculationProtocol protocol, byte version ) {

		// The title is the localized word Result, a colon and the project name; for a project
		// named Alpha it reads "Result: Alpha".
		super( Phrase.show( Loc.name( "Result" ).append( ": ", projectName ) ) );
		this.project = project;
		this.configuration = configuration;
		this.planningColumns = planningColumns;
		this.protocol = protocol;

		this.version = version;
	}

	@Override
	public void perform( Application application ) {

		// Binds the project to the application that performs this action before any view uses it.
		project.resetApplication( application );

		// A version that matches none of the three constants leaves this method without any
		// effect.
		if ( version == ProjectPlanningConstants.MAINVIEW ) {
			showMainView( application );
		}
		else if ( version == ProjectPlanningConstants.PROJECTTABLE ) {
			showProjectTable( application );
		}
		else if ( version == ProjectPlanningConstants.GUI5 ) {
			showGui5ProjectPlanning( application );
		}
	}

	private void showMainView( Application application ) {

		// The cast requires a servlet-based application, and only the first MainView found in the
		// history is examined.
		Collection<View> views = ( (ServletApplication)application ).getGuiHistoryManager().getViewsImplementing(
			MainView.class );

		MainView mainView = null;
		MainView otherMainView = null;

		if ( J.notEmpty( views ) ) {
			mainView = (MainView)views.iterator().next();
			// An open MainView with a different top project blocks the result: it is kept in
			// otherMainView and mainView is cleared, so the else branch below runs.
			if ( !mainView.getTopProject().equals( project ) ) {
				otherMainView = mainView;
				mainView = null;
			}
		}
		else {
			// No MainView is open, so one is built for the project document and shown; if
			// construction throws, the exception is shown instead.
			DocumentLink projectLink = new DocumentLink( "Default", "Project", new Value( project.getId() ) );
			try {
				mainView = new MainView( application, projectLink, planningColumns );
				application.show( mainView );
			}
			catch ( BsmException ex ) {
				application.show( ex );
			}
		}

		if ( mainView != null ) {

			application.show( mainView );
			try {
				// The set returned by getChangedEntities is extended with every entity of the
				// view's flat list before it is handed to the dialog.
				Set<Entity> changedEntities = mainView.getChangedEntities();
				changedEntities.addAll( mainView.getFlatList() );

				Projectile projectile = ProjectileImpl.getInstance( application );
				// The configuration is cast to GanttConfiguration, so this path needs an object
				// that implements both interfaces.
				View dialog = new GanttDialog( projectile,
					mainView, project, (GanttConfiguration)configuration, changedEntities, protocol, true );
				application.showView( dialog, true );
			}
			catch ( BsmException ex ) {
				application.show( ex );
			}
		}
		else {
			// Keeps the result, shows the other project's view and asks the user to close it
			// first.
			removeResult = false;
			application.show( otherMainView );
			application.getCurrentView().showMessage(
				new LocalizedString( "ProjectPlanning",
					"Please close this view first before displaying results for other project" ) );
		}
	}

	private void showProjectTable( Application application ) {

		try {
			DocumentLink link = new DocumentLink( "Default", "Project", new Value( project.getId() ) );
			Document document = application.load( link );

			// Stays true unless an open Gantt view already holds the same project document.
			boolean showBackgroundCalculated = true;
			Collection<View> views =
				( (ServletApplication)application ).getGuiHistoryManager().getViewsImplementing(
					GanttObjectView.class );
			for ( View view : views ) {
				// A matching view blocks the result: removeResult is cleared, the view's
				// ProjectTable gets a message asking to close it, and that view is shown.
				if ( view.getDocument().equalKeys( document ) ) {
					removeResult = false;
					showBackgroundCalculated = false;

					ExtPlugin backend =
						ExtPlugins.getBackend( "gantt", application, view.getExtPluginId(), link );
					GanttExtPlugin plugin = (GanttExtPlugin)backend;
					ProjectTable projectTable = (ProjectTable)plugin.getGanttObject();

					projectTable.setMessage( new LocalizedString( "ProjectPlanning",
						"Please close this view first before displaying results for this project" )
							.toString( application ) );
					application.show( view );
				}
			}
			if ( showBackgroundCalculated ) {

				removeResult = true;

				GanttObjectView view = new GanttObjectView( document );

				// Passes null instead of an existing view's plugin id; the backend's JSON id,
				// formatted as a string, becomes the new view's plugin id, and its ProjectTable
				// receives the calculated project.
				ExtPlugin backend =
					ExtPlugins.getBackend( "gantt", application, null, link );
				view.setExtPluginId( NumberUtils.formatInt( backend.getJsonId() ) );
				GanttExtPlugin plugin = (GanttExtPlugin)backend;
				ProjectTable projectTable = (ProjectTable)plugin.getGanttObject();

				projectTable.setCalculatedProject( project );

				application.show( view );
			}
		}
		catch ( BsmException ex ) {
			// A failed load is only logged, and no view is shown.
			application.log( ex );
		}
	}

	private void showGui5ProjectPlanning( Application application ) {

		// Looks up an open planning view in the GUI5 commit buffer, keyed by a reference built
		// from the ProjectPlanning name and the project link.
		DocumentLink link = new DocumentLink( "Default", "Project", new Value( project.getId() ) );
		Gui5Ref ref = new Gui5Ref( "ProjectPlanning", link );
		CommitBufferEntry entry = ( (Gui5Application)application ).getCommitBuffer().get( ref );

		Gui5ProjectPlanning view = null;

		if ( entry != null ) {
			view = (Gui5ProjectPlanning)entry.getView();
		}
		else {
			// With no buffered view, the document is loaded and a new view is built; a missing
			// document is logged and leaves view null, so nothing is shown.
			try {
				Document document = application.load( link );
				view = new Gui5ProjectPlanning( (Gui5Application)application, document );
			}
			catch ( DataNotFoundException ex ) {
				application.log( ex );
			}
		}

		if ( view != null ) {

			// The view receives the calculated project before it is shown.
			view.updateProject( project );

			application.show( view );

			// With a log report present, an info bubble offers a click that runs the ShowLog
			// action on the view, and the report is stored on the view through setLastLog.
			if ( protocol != null && protocol.getLogReport() != null ) {
				( (Gui5Application)application ).bubble( Severity.Info,
					Phrase.clickHere( Phrase.show( Loc.name( "Log" ) ) ).capital(),
					ActionString.action( view.getRef(), null, "ShowLog" ) );
				view.setLastLog( protocol.getLogReport() );
			}
		}
	}

}
