/*
 * Builds the project area. The constructor hands name, caption, key, access key, icon, supported
 * types and colour to AbstractArea. It then adds child build nodes in a fixed order: the top
 * projects button, filters, queries when the QueryManager feature is present, the create-new node
 * and the chart group. One action node per chart name in the injected ProjectAreaCharts collection
 * goes under the chart group. That same collection answers getCharts and getChartDocumentType, so
 * the constructor must store it before it reads the chart type.
 */
package de.norvovex.area.project;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.action.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.RegisteredCollection;
import com.cyteto.v20.area.base.AbstractArea;
import com.cyteto.v20.area.base.AreaFiltersNode;
import com.cyteto.v20.area.gui.AreaQueryManagerNode;
import com.cyteto.v20.build.BuildKey;
import com.cyteto.v20.build.impl.ActionBuildNode;
import com.cyteto.v20.build.impl.SimpleBuildKey;
import com.cyteto.v20.build.standard.StandardApplicationBuilder;
import com.cyteto.v20.datastore.gui.QueryManagerAction;
import com.cyteto.v20.datastore.idql.IdqlQueryManager;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.access.DocumentActionKey;
import com.cyteto.v20.document.access.DocumentActionsKey;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.ActionListenerHelper;

import de.norvovex.access.acl.ProjectileAcl;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * Project area node.
 * 
 */
public class ProjectArea
	extends
	AbstractArea {

	private static final long serialVersionUID = 1L;

	/**
	 * Internal area name.
	 * 
	 */
	public static final String NAME = "projectarea";

	/**
	 * Build key of area.
	 * 
	 */
	public static final BuildKey PROJECT_AREA_KEY = 
			new SimpleBuildKey( StandardApplicationBuilder.AREAS_KEY, NAME );

	/**
	 * Build key for search.
	 * 
	 */
	public static final BuildKey PROJECT_QUERIES_KEY = 
			new SimpleBuildKey( PROJECT_AREA_KEY, "projectqueries" );

	/**
	 * Build key for filters.
	 * 
	 */
	public static final BuildKey PROJECT_FILTERS_KEY = 
			new SimpleBuildKey( PROJECT_AREA_KEY, "projectfilters" );

	/**
	 * Build key for top projects.
	 * 
	 */
	public static final BuildKey TOP_PROJECTS_KEY = 
			new SimpleBuildKey( PROJECT_AREA_KEY, "topprojects" );

	/**
	 * Build key for create-new node. 
	 * 
	 */
	public static final BuildKey PROJECTS_CREATE_NEW_KEY = 
			new SimpleBuildKey( PROJECT_AREA_KEY, "projectcreatenew" );

	/**
	 * Build key for chart group.
	 * 
	 */
	public static final BuildKey PROJECT_CHARTS_KEY = 
		new SimpleBuildKey( PROJECT_AREA_KEY, "projectcharts" );

	/**
	 * Area caption.
	 * 
	 */
	public static final LocalizedString CAPTION = Loc.name( "Projects" );

	/**
	 * Supported project types.
	 * 
	 */
	public static final List<String> SUPPORTED_TYPES = new ArrayList<String>();

	/**
	 * Tab icon.
	 * 
	 */
	private static final String ICON = "project";

	/**
	 * Project area default color.
	 * 
	 */
	private static final String COLOR = "#33648a";

	static {
		// Five document type names, filled at class load. The same list is handed to the area,
		// filter, query and create-new nodes, so they all work with one set of types.
		SUPPORTED_TYPES.add( "Project" );
		SUPPORTED_TYPES.add( "Job" );
		SUPPORTED_TYPES.add( "Process" );
		SUPPORTED_TYPES.add( "Milestone" );
		SUPPORTED_TYPES.add( "Item" );
	}


	private ActionListenerHelper actionListenerHelper =
		new ActionListenerHelper( this );

    private ProjectAreaCharts projectAreaCharts;


	public ProjectArea( 
    	Application application,
		ProjectAreaCharts projectAreaCharts
 ) {
		super( application,
			NAME,
			CAPTION,
			PROJECT_AREA_KEY,
			ProjectileAcl.PROJECT_AREA,
			ICON,
			SUPPORTED_TYPES,
			new Value( COLOR ).colorValue() );
		
		// Stored before the chart loop because getChartDocumentType, called below, reads this
		// field; assigning it later would cause a NullPointerException there.
		this.projectAreaCharts = projectAreaCharts;
		

		// Add 'top projects' button:
		ActionBuildNode topProjects = new ActionBuildNode(
				TOP_PROJECTS_KEY, ProjectActions.TOP_PROJECTS_ACTION );
		// The top projects button reuses the shared action from ProjectActions, which is bound to
		// this area's build key.
		add( topProjects );

		// Add filters to menu:
		AreaFiltersNode filters = new AreaFiltersNode(
				application,
				this,
				PROJECT_FILTERS_KEY,
				"filter",
				Loc.system( "Filter" ),
				ProjectileAcl.PROJECT_FILTERS,
				"Default",
				SUPPORTED_TYPES );
		add( filters );

		// Add queries to menu if available:
		if( application.hasFeature( "QueryManager" ) ) {

			// Both components are fetched only when the QueryManager feature is present.
			IdqlQueryManager idqlQueryManager = application.getComponentOfType(
					IdqlQueryManager.class );
			QueryManagerAction queryManagerAction =
					application.getComponentOfType( 
							QueryManagerAction.class );
			AreaQueryManagerNode queries = new AreaQueryManagerNode(
					application,
					this,
					idqlQueryManager,
					queryManagerAction,
					PROJECT_QUERIES_KEY,
					"find",
					Loc.system( "Queries" ),
					ProjectileAcl.PROJECT_QUERIES,
					SUPPORTED_TYPES );
			add( queries );
		}

		// Add create new button:
		ProjectCreateNewDocumentsNode createNew = new ProjectCreateNewDocumentsNode(
				application,
				this,
				PROJECTS_CREATE_NEW_KEY,
				"magicwand",
				new LocalizedString( "ProjectArea", "Create, import" ),
				ProjectileAcl.PROJECT_CREATE_NEW,
				"Default",
				SUPPORTED_TYPES );
		// The create-new node gets the supported types as its creatable types. It adds its own
		// import and template entries inside its constructor.
		add( createNew );

		// Add chart group:
		ProjectChartNode charts = new ProjectChartNode(
				application,
				this,
				PROJECT_CHARTS_KEY,
				"printer",
				Loc.name( "Charts" ),
				ProjectileAcl.PROJECT_CHARTS );
		add( charts );

		// Add charts:
		DocumentActionsKey chartAccessKeys = new DocumentActionsKey(
				getChartDocumentType() );
		// Each chart name becomes an action whose access key combines the chart document type with
		// the name, and whose build key sits under the chart group. For a chart named Summary, the
		// node key is the chart group key extended by Summary, and the caption is looked up as
		// Summary in the Action group.
		for( int i = 0; i < projectAreaCharts.size(); i++ ) {
			String chartName = projectAreaCharts.get( i ).stringValue();
			AccessControlKey aclKey = new DocumentActionKey(
					chartAccessKeys, chartName );
			ProjectChartAction chartAction =
					new ProjectChartAction( this, chartName, aclKey );
			ActionBuildNode chartNode = new ActionBuildNode(
					new SimpleBuildKey( PROJECT_CHARTS_KEY, chartName ),
					chartAction );
			charts.add( chartNode );
		}

    }


	@Override
	public String getChartDocumentType() {
    	// Delegates to the chart collection, so the area's chart type is the one whose template
    	// ProjectAreaCharts reads.
    	return projectAreaCharts.getChartDocumentType();
	}


	@Override
	public RegisteredCollection getCharts() {
		// Returns the injected collection itself, the same one the constructor iterated to build
		// the chart nodes.
		return projectAreaCharts;
	}


	@Override
	public void actionPerformed( ActionEvent actionEvent )
		throws
			Exception {
		// The helper built with this area as its target routes the events.
		actionListenerHelper.handle( actionEvent );
	}


	@Override
	public Action getAction() {
		// The area itself is the action run for its node.
		return this;
	}


	@Override
	protected void beforeAction() {
	}


	@Override
	public View getParamView() {
		// The area offers no parameter view of its own; the chart group node builds the Start, End
		// and Period parameters.
		return null;
	}


	@Override
	protected void beforeChildAction() {
	}


}
