/*
 * Builds the CRM work area for customers, contacts, actions, campaigns, sales pipelines and
 * meetings. The constructor passes a fixed key, caption, icon, type list and color to
 * AbstractArea. It then adds child nodes in turn: the all-contacts action, filters, an optional
 * query manager, document creation, the mailing action, customer duplicate search and the action
 * queue. The contacts and mailing actions are taken from the application's registered components,
 * so both must be registered before this area is built. Events go to an ActionListenerHelper bound
 * to this instance, and the area serves as its own Action.
 */
package de.norvovex.area.crm;

import com.cyteto.v20.action.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.RegisteredCollection;
import com.cyteto.v20.area.base.AbstractArea;
import com.cyteto.v20.area.base.AreaFiltersNode;
import com.cyteto.v20.area.base.CreateDocumentsNode;
import com.cyteto.v20.area.base.SearchDuplicatesNode;
import com.cyteto.v20.area.gui.AreaQueryManagerNode;
import com.cyteto.v20.build.BuildKey;
import com.cyteto.v20.build.impl.ActionBuildNode;
import com.cyteto.v20.build.impl.SimpleBuildKey;
import com.cyteto.v20.build.standard.StandardApplicationBuilder;
import com.cyteto.v20.datastore.gui.QueryManagerAction;
import com.cyteto.v20.datastore.idql.IdqlQueryManager;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.ActionListenerHelper;

import de.norvovex.access.acl.ProjectileAcl;
import de.norvovex.modules.crm.ActionQueueNode;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * A work area for managing customers, contacts and other CRM related stuff.
 */
public class CrmArea extends AbstractArea
implements ProjectileAcl {

	private static final long serialVersionUID = 1L;
	
	public static final String NAME = "crmarea";
	/**
	 * Every other key here nests under this one; AllContactsAction and MailingAction also use it,
	 * the first as its parent key and the second to find this area's browse view.
	 */
	public static final BuildKey CRM_AREA_KEY = 
			new SimpleBuildKey( StandardApplicationBuilder.AREAS_KEY, NAME );
	public static final BuildKey CRM_QUERIES_KEY = 
			new SimpleBuildKey( CRM_AREA_KEY, "crmqueries" );
	public static final BuildKey CONTACTS_KEY = 
			new SimpleBuildKey( CRM_AREA_KEY, "contacts" );
	public static final BuildKey MAILING_KEY = 
			new SimpleBuildKey( CRM_AREA_KEY, "mailing" );
	public static final BuildKey CRM_CREATE_NEW_KEY =
			new SimpleBuildKey( CRM_AREA_KEY, "crmcreatenew" );
	public static final BuildKey CRM_FILTERS_KEY = 
			new SimpleBuildKey( CRM_AREA_KEY, "crmfilters" );
	public static final BuildKey CRM_DUPLICATES_KEY = 
			new SimpleBuildKey( CRM_AREA_KEY, "crmduplicates" );
	public static final BuildKey CRM_ACTION_QUEUE_KEY = 
			new SimpleBuildKey( CRM_AREA_KEY, "crmactionqueue" );
	
	public static final LocalizedString CAPTION =
		new LocalizedString( "Menu", "Contacts" );
	/**
	 * Static and shared; the static block fills it at class initialization, so the full six-type
	 * list is ready when the constructor passes it to the superclass and to the filter, query and
	 * create nodes.
	 */
	public static final List<String> SUPPORTED_TYPES =
		new ArrayList<String>();
	
	static {
		SUPPORTED_TYPES.add( "Customer" );
		SUPPORTED_TYPES.add( "Contact" );
		SUPPORTED_TYPES.add( "Action" );
		SUPPORTED_TYPES.add( "Campaign" );
		SUPPORTED_TYPES.add( "SalesPipeline" );
		SUPPORTED_TYPES.add( "Meeting" );
	}

	private static final String COLOR = "#f7b843";

	private ActionListenerHelper actionListenerHelper = 
		new ActionListenerHelper( this );
	
	
	
	public CrmArea( Application application ) {
		super( application, NAME, CAPTION, CRM_AREA_KEY,
			CRM_AREA, "handshake", SUPPORTED_TYPES, 
			new Value( COLOR ).colorValue() );
		
		// The fetched action is wrapped in a build node under CONTACTS_KEY, so the query action
		// appears as a child of this area.
		AllContactsAction contactsAction = (AllContactsAction)
				application.getComponentOfType( AllContactsAction.class );
		ActionBuildNode contacts = new ActionBuildNode( 
				CONTACTS_KEY, contactsAction );
		add( contacts );
		
		AreaFiltersNode filters = new AreaFiltersNode( 
			application, this, CRM_FILTERS_KEY, "filter",
			new LocalizedString( "System", "Filter" ), 
			CRM_FILTERS, "Default", SUPPORTED_TYPES );
		add( filters );

		// Only with the QueryManager feature are the IDQL query manager and its action looked up
		// and the query node added.
		if ( application.hasFeature( "QueryManager" ) ) {

			IdqlQueryManager idqlQueryManager =
					application.getComponentOfType( IdqlQueryManager.class );
			QueryManagerAction queryManagerAction =
				application.getComponentOfType( QueryManagerAction.class );
			AreaQueryManagerNode queries = new AreaQueryManagerNode(
				application,
				this,
				idqlQueryManager,
				queryManagerAction,
				CRM_QUERIES_KEY,
				"find",
				new LocalizedString( "System", "Queries" ),
				CRM_QUERIES,
				SUPPORTED_TYPES );
			add( queries );

		}
				
		CreateDocumentsNode createNew = new CreateDocumentsNode(
			application,
			this,
			CRM_CREATE_NEW_KEY,
			"new",
			new LocalizedString( "Intro", "Create" ),
			CRM_CREATE_NEW,
			"Default",
			SUPPORTED_TYPES );
		add( createNew );
		

		MailingAction mailingAction = (MailingAction)
				application.getComponentOfType( MailingAction.class );
		ActionBuildNode mailings = new ActionBuildNode( MAILING_KEY,
				mailingAction );
		add( mailings );
		
		// The template is dereferenced for its icon, so a null here would throw
		// NullPointerException; duplicate search covers the Customer template only, not the other
		// supported types.
		DocumentTemplate customerTemplate = application.getTemplate( "Customer" );
		SearchDuplicatesNode search = new SearchDuplicatesNode( application, this,
				customerTemplate, CRM_DUPLICATES_KEY, customerTemplate.getIcon(),
				new LocalizedString( "System", "Search duplicates" ), 
				CRM_DUPLICATES );
		add( search );
		
		ActionQueueNode actionQueue = new ActionQueueNode();
		add( actionQueue );
	}
	

	@Override
	public String getChartDocumentType() {
		return null;
	}


	@Override
	public RegisteredCollection getCharts() {
		return null;
	}





	@Override
	public void actionPerformed( ActionEvent actionEvent ) throws Exception {
		actionListenerHelper.handle( actionEvent );
	}


	@Override
	public Action getAction() {
		return this;
	}


	@Override
	public View getParamView() {
		return null;
	}


	@Override
	protected void beforeAction() {
	}


	@Override
	protected void beforeChildAction() {
	}
}
