/*
 * Defines the contracts work area, which covers Contract and PaymentPlan documents, and registers
 * itself under the application's areas build key. Its constructor passes the static key, caption,
 * icon, type list and color to AbstractArea. It then adds a query manager child node, but only
 * when the application has the QueryManager feature. The area acts as its own Action, and events
 * are passed to an ActionListenerHelper bound to this instance.
 */
package de.norvovex.area.contract;

import com.cyteto.v20.action.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.RegisteredCollection;
import com.cyteto.v20.area.base.AbstractArea;
import com.cyteto.v20.area.gui.AreaQueryManagerNode;
import com.cyteto.v20.build.BuildKey;
import com.cyteto.v20.build.impl.SimpleBuildKey;
import com.cyteto.v20.build.standard.StandardApplicationBuilder;
import com.cyteto.v20.datastore.gui.QueryManagerAction;
import com.cyteto.v20.datastore.idql.IdqlQueryManager;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.ActionListenerHelper;

import de.norvovex.access.acl.ProjectileAcl;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * A work area for managing contracts and payment plans.
 */
public class ContractArea extends AbstractArea 
	implements ProjectileAcl {

	private static final long serialVersionUID = 1L;


	public static final String NAME = "contractarea";
	/**
	 * Child of the shared areas key; the queries key below nests under it, so the query node sits
	 * inside this area's part of the build tree.
	 */
	public static final BuildKey CONTRACT_AREA_KEY = 
			new SimpleBuildKey( StandardApplicationBuilder.AREAS_KEY, NAME );
	public static final BuildKey CONTRACT_QUERIES_KEY = 
			new SimpleBuildKey( CONTRACT_AREA_KEY, "contractqueries" );
	public static final BuildKey CONTRACT_FILTERS_KEY = 
			new SimpleBuildKey( CONTRACT_AREA_KEY, "contractfilters" );
	
	public static final LocalizedString CAPTION = Loc.name( "Contracts" );
	/**
	 * Shared by every instance and filled by the static block below, which runs at class
	 * initialization, so the list is complete before any constructor passes it to the superclass
	 * and to the query node.
	 */
	public static final List<String> SUPPORTED_TYPES = 
			new ArrayList<String>();

	static {
		SUPPORTED_TYPES.add( "Contract" );
		SUPPORTED_TYPES.add( "PaymentPlan" );
	}

	private static final String ICON = "bill";
	private static final String COLOR = "#255622";

	private ActionListenerHelper actionListenerHelper = 
			new ActionListenerHelper( this );

	
	
	public ContractArea( Application application ) {
		// The hex color string is turned into a color value through Value before being handed to
		// the area.
		super( application, NAME, CAPTION, CONTRACT_AREA_KEY,
			CONTRACT_AREA, ICON, SUPPORTED_TYPES, new Value( COLOR ).colorValue() );

		
		
		
		// Without the QueryManager feature neither query component is looked up and no query node
		// is added.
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
				CONTRACT_QUERIES_KEY,
				"find",
				Loc.system( "Queries" ),
				ProjectileAcl.CONTRACT_QUERIES,
				SUPPORTED_TYPES );
			add( queries );

		}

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
	public void actionPerformed(ActionEvent actionEvent) throws Exception {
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
