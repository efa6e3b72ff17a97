/*
 * Wires the project-related areas and menus into the application's build tree. The constructor
 * does all the work by calling build once, and reload does nothing. build looks up the main menu,
 * the areas node, the areas menu and the team menu under the root. It adds each area's build node
 * to both the areas node and the areas menu, wraps legacy menu entries found by name as build
 * nodes, and puts a team calendar into the team menu. Without a GUI nothing is built, and any
 * Throwable is logged rather than thrown.
 */
package de.norvovex.build;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.area.base.AreaFiltersNode;
import com.cyteto.v20.area.gui.AreaQueryManagerNode;
import com.cyteto.v20.build.ApplicationBuilding;
import com.cyteto.v20.build.BuildKey;
import com.cyteto.v20.build.impl.AbstractBuildNode;
import com.cyteto.v20.build.impl.ActionBuildNode;
import com.cyteto.v20.build.impl.LegacyMenuEntryBuildNode;
import com.cyteto.v20.build.impl.RootBuildNode;
import com.cyteto.v20.build.impl.SimpleBuildKey;
import com.cyteto.v20.build.standard.StandardApplicationBuilder;
import com.cyteto.v20.datastore.gui.QueryManagerAction;
import com.cyteto.v20.datastore.idql.IdqlQueryManager;
import com.cyteto.v20.gui.MenuEntry;
import com.cyteto.v20.gui.access.MenuAccessManager;
import com.cyteto.v20.locale.Loc;

import de.norvovex.access.acl.ProjectileAcl;
import de.norvovex.area.contract.ContractArea;
import de.norvovex.area.crm.CrmArea;
import de.norvovex.area.employee.EmployeeArea;
import de.norvovex.area.invoice.InvoiceArea;
import de.norvovex.area.offer.OfferArea;
import de.norvovex.area.productmanagement.ProductmanagementArea;
import de.norvovex.area.project.ProjectArea;
import de.norvovex.modules.appointments.TeamCalendarAction;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles the building part of the setup every {@link Application} needs to
 * run.
 * 
 */
public class StandardProjectileBuilder
implements ApplicationComponent {

	/**
	 * Each key is a SimpleBuildKey under a parent key, so the productmanagement queries and
	 * filters keys sit below PRODUCTMANAGEMENT_AREA_KEY, and TIME_TRACKER_KEY sits below
	 * TRACKING_MENU_KEY.
	 */
	public static final BuildKey EMPLOYEE_AREA_KEY =
		new SimpleBuildKey( StandardApplicationBuilder.AREAS_KEY, "employeearea" );

	public static final BuildKey CRM_AREA_KEY =
		new SimpleBuildKey( StandardApplicationBuilder.AREAS_KEY, "crmarea" );

	public static final BuildKey PRODUCTMANAGEMENT_AREA_KEY =
		new SimpleBuildKey( StandardApplicationBuilder.AREAS_KEY, "Produktmanagement" );

	public static final BuildKey PRODUCTMANAGEMENT_QUERIES_KEY =
		new SimpleBuildKey( PRODUCTMANAGEMENT_AREA_KEY, "productmanagementqueries" );

	public static final BuildKey PRODUCTMANAGEMENT_FILTERS_KEY =
		new SimpleBuildKey( PRODUCTMANAGEMENT_AREA_KEY, "productmanagementfilters" );

	/**
	 * TRACKING_MENU_NAME is the name used to find the tracking entry in the old menu tree, and
	 * TRACKING_MENU_KEY is the key that entry gets in the new tree.
	 */
	public static final String TRACKING_MENU_NAME = "Erfassung";
	public static final BuildKey TRACKING_MENU_KEY =
		new SimpleBuildKey( StandardApplicationBuilder.MAIN_MENU_KEY, "trackingmenu" );

	public static final BuildKey TIME_TRACKER_KEY =
		new SimpleBuildKey( TRACKING_MENU_KEY, "timetracker" );

	public static final BuildKey TEAM_CALENDAR_KEY =
		new SimpleBuildKey( StandardApplicationBuilder.TEAM_MENU_KEY, "teamcalendar" );

	/**
	 * Document types passed to both the productmanagement filters node and the queries node; the
	 * static block fills the list with Ticket only.
	 */
	public final static List<String> SUPPORTED_TYPES_PRODUCTMANAGEMENT = new ArrayList<String>();

	static {
		SUPPORTED_TYPES_PRODUCTMANAGEMENT.add( "Ticket" );
	}

	public StandardProjectileBuilder(
		Application application,
		ApplicationBuilding applicationBuilding,
		MenuAccessManager menuAccessManager ) {

		build( application, applicationBuilding, menuAccessManager );
	}

	/**
	 * Nothing is rebuilt here, so the tree is built only once, from the constructor.
	 */
	public void reload() {

	}

	private void build( Application application, ApplicationBuilding applicationBuilding,
		MenuAccessManager menuAccessManager ) {

		try {

			if ( application.hasGui() ) {

				RootBuildNode root = applicationBuilding.getRoot();
				AbstractBuildNode mainMenu =
					(AbstractBuildNode) root.getChild( StandardApplicationBuilder.MAIN_MENU_KEY
						.getName() );
				AbstractBuildNode areas =
					(AbstractBuildNode) root.getChild( StandardApplicationBuilder.AREAS_KEY
						.getName() );
				AbstractBuildNode areasMenu =
					(AbstractBuildNode) mainMenu
						.getChild( StandardApplicationBuilder.AREAS_MENU_KEY.getName() );
				AbstractBuildNode teamMenu =
					(AbstractBuildNode) mainMenu
						.getChild( StandardApplicationBuilder.TEAM_MENU_KEY.getName() );

				// All area nodes depend on the areas menu: when it is absent, no area is added,
				// not even to areas.
				if ( areasMenu != null ) {

					ProjectArea projectArea =
						application.getComponentOfType( ProjectArea.class );
					// The same build node goes into areas and into the areas menu, so each area is
					// listed in both places.
					areas.add( projectArea.getBuildNode() );
					areasMenu.add( projectArea.getBuildNode() );

					// The productmanagement area exists only as an old menu entry looked up by its
					// name. It is wrapped in a LegacyMenuEntryBuildNode and then given filter and
					// query children.
					MenuEntry legacyDevelopmentMenu =
						(MenuEntry) application.getMenu().getRoot().find(
							"Produktmanagement" );
					if ( legacyDevelopmentMenu != null ) {

						LegacyMenuEntryBuildNode developmentArea =
							new LegacyMenuEntryBuildNode( PRODUCTMANAGEMENT_AREA_KEY,
								legacyDevelopmentMenu );
						areas.add( developmentArea );
						areasMenu.add( developmentArea );

						ProductmanagementArea productmanagementArea =
							application
								.getComponentOfType( ProductmanagementArea.class );

						// The filters are limited to SUPPORTED_TYPES_PRODUCTMANAGEMENT and guarded
						// by the PRODUCTMANAGEMENT_FILTERS ACL key.
						AreaFiltersNode filters = new AreaFiltersNode( application,
							productmanagementArea, PRODUCTMANAGEMENT_FILTERS_KEY, "filter",
							Loc.system( "Filter" ), ProjectileAcl.PRODUCTMANAGEMENT_FILTERS,
							"Default", SUPPORTED_TYPES_PRODUCTMANAGEMENT );
						developmentArea.add( filters );

						// The queries node is added only when the QueryManager feature is on, and
						// it is built from the IDQL query manager and QueryManagerAction
						// components.
						if ( application.hasFeature( "QueryManager" ) ) {
							IdqlQueryManager idqlQueryManager =
								application
									.getComponentOfType( IdqlQueryManager.class );
							QueryManagerAction queryManagerAction =
								application
									.getComponentOfType( QueryManagerAction.class );

							AreaQueryManagerNode queries =
								new AreaQueryManagerNode( application, productmanagementArea,
									idqlQueryManager, queryManagerAction,
									PRODUCTMANAGEMENT_QUERIES_KEY, "find", Loc.system( "Queries" ),
									ProjectileAcl.PRODUCTMANAGEMENT_QUERIES,
									SUPPORTED_TYPES_PRODUCTMANAGEMENT );
							developmentArea.add( queries );

						}

					}

					// The remaining areas follow in a fixed order: employee, CRM, offer, invoice,
					// contract.
					EmployeeArea employeeArea =
						application.getComponentOfType( EmployeeArea.class );
					areas.add( employeeArea.getBuildNode() );
					areasMenu.add( employeeArea.getBuildNode() );

					CrmArea crmArea =
						application.getComponentOfType( CrmArea.class );
					areas.add( crmArea.getBuildNode() );
					areasMenu.add( crmArea.getBuildNode() );

					OfferArea offerArea =
						application.getComponentOfType( OfferArea.class );
					areas.add( offerArea.getBuildNode() );
					areasMenu.add( offerArea.getBuildNode() );

					InvoiceArea invoiceArea =
						application.getComponentOfType( InvoiceArea.class );
					areas.add( invoiceArea.getBuildNode() );
					areasMenu.add( invoiceArea.getBuildNode() );

					ContractArea contractArea =
						application.getComponentOfType( ContractArea.class );
					areas.add( contractArea.getBuildNode() );
					areasMenu.add( contractArea.getBuildNode() );

				}

				// The team calendar needs both a team menu and the Appointments module; index 0
				// puts it first in the team menu.
				if ( teamMenu != null && application.hasModule( "Appointments" ) ) {

					TeamCalendarAction teamCalendarAction =
						application
							.getComponentOfType( TeamCalendarAction.class );
					teamMenu.add( new ActionBuildNode( TEAM_CALENDAR_KEY, teamCalendarAction ), 0 );

				}

				//
				// We take the time tracker legacy menu entry and add it to the new menu
				//

				MenuEntry menuEntry = (MenuEntry) application.getMenu().getRoot().find(
					TRACKING_MENU_NAME );

				// The tracking entry moves from the old menu into the new main menu after the view
				// menu, and in gui4 mode it is also listed in the areas menu.
				if ( menuEntry != null ) {

					LegacyMenuEntryBuildNode trackingMenu =
						new LegacyMenuEntryBuildNode( TRACKING_MENU_KEY, menuEntry );
					mainMenu.addAfter( trackingMenu,
						StandardApplicationBuilder.VIEW_MENU_KEY.getName() );

					if ( application.gui4() ) {
						areasMenu.add( trackingMenu );
					}

				}

			}
		} catch ( Throwable ex ) {
			// Catching Throwable keeps a failed setup from escaping the constructor; the error is
			// logged as fatal, and any nodes already added stay in the tree.
			BsmLogger.logger.fatal( "Error setting up projectile building", ex );
		}

	}

}
