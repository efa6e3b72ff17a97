/*
 * Declares the product management area as an AbstractArea whose name, nested build keys, caption,
 * item types and colour are fixed at class load and passed to the superclass constructor. Unlike
 * the project area, its constructor adds no child nodes, and it reports no chart type and no chart
 * collection. Action events go through an ActionListenerHelper, and the area serves as its own
 * action.
 */
package de.norvovex.area.productmanagement;

import com.cyteto.v20.action.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.RegisteredCollection;
import com.cyteto.v20.area.base.AbstractArea;
import com.cyteto.v20.build.BuildKey;
import com.cyteto.v20.build.impl.SimpleBuildKey;
import com.cyteto.v20.build.standard.StandardApplicationBuilder;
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
 * Product management area node.
 * 
 */
public class ProductmanagementArea extends AbstractArea implements ProjectileAcl {

	private static final long serialVersionUID = 1L;

	/**
	 * Internal area name.
	 * 
	 */
	public static final String NAME = "productmanagementarea";

	/**
	 * Build key of area.
	 * 
	 */
	public static final BuildKey PRODUCTMANAGEMENT_AREA_KEY = 
		new SimpleBuildKey( StandardApplicationBuilder.AREAS_KEY, NAME );

	/**
	 * Build key for filters.
	 * 
	 */
	public static final BuildKey PRODUCTMANAGEMENT_FILTERS_KEY = 
		new SimpleBuildKey( PRODUCTMANAGEMENT_AREA_KEY, "productmanagementfilters" );

	/**
	 * Area caption.
	 * 
	 */
	public static final LocalizedString CAPTION = Loc.name( "Products" );

	/**
	 * Supported item types.
	 * 
	 */
	public static final List<String> SUPPORTED_TYPES = new ArrayList<String>();

	/**
	 * Product management area default color.
	 * 
	 */
	private static final String COLOR = "#8546ac";

	static {
		// The list is filled once in the static initializer, before any constructor can pass it
		// on. Its seven entries are the item type names this area accepts.
		SUPPORTED_TYPES.add( "ModuleHead" );
		SUPPORTED_TYPES.add( "ModuleVersion" );
		SUPPORTED_TYPES.add( "ProductChart" );
		SUPPORTED_TYPES.add( "ReleaseHead" );
		SUPPORTED_TYPES.add( "ReleaseVersion" );
		SUPPORTED_TYPES.add( "RequirementList" );
		SUPPORTED_TYPES.add( "Ticket" );
	}


	private ActionListenerHelper actionListenerHelper =
		new ActionListenerHelper( this );


	public ProductmanagementArea( Application application ) {
		// PRODUCTMANAGEMENT_AREA is the access key inherited from the implemented ProjectileAcl
		// interface. The hex colour string is turned into a colour value here.
		super( application,
			NAME,
			CAPTION,
			PRODUCTMANAGEMENT_AREA_KEY,
			PRODUCTMANAGEMENT_AREA,
			"blocks",
			SUPPORTED_TYPES,
			new Value( COLOR ).colorValue() );
	}


	@Override
	public String getChartDocumentType() {
		// Null because this area has no chart document type, which matches the null chart
		// collection below.
		return null;
	}


	@Override
	public RegisteredCollection getCharts() {
		return null;
	}


	@Override
	public void actionPerformed( ActionEvent actionEvent ) throws Exception {
		// The helper was built with this area as its target and does the dispatching.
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
		return null;
	}


	@Override
	protected void beforeChildAction() {
	}


}
