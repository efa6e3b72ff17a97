/*
 * Opens ViewTicketsView from several entry points. The two-argument constructor shows it at once;
 * perform shows it as a view using the UserPreferences component; createView builds one for the
 * Gui5 framework using that application's preferences. The other overrides supply a fixed name,
 * icon, caption and area regardless of their arguments.
 */
package de.norvovex.modules.productManagement;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.InstantiatingComponent;
import com.cyteto.v20.area2.Area;
import com.cyteto.v20.area2.Areas;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.timelineaction.TimelineViewAction;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.userpref.UserPreferences;

import de.norvovex.projectile.ProjectileAreas;

public class ViewTicketsViewStarter extends GeneralAction
	implements ApplicationComponent, InstantiatingComponent, TimelineViewAction {


	public final static String ICON = "blocks";
	public final static LocalizedString CAPTION = Loc.name( "ProductManagement" );

	
	/**
	 * No-argument form; perform relies on the inherited application field, which this constructor
	 * does not set.
	 */
	public ViewTicketsViewStarter() {
	}
	
	
	public ViewTicketsViewStarter( Application application, UserPreferences userPreferences ) {
		// The view is shown as a side effect of construction, and the object keeps no reference to
		// it.
		application.show( new ViewTicketsView( application, userPreferences ) );
	}
	
	
	@Override
	public void perform( Object source ) {
		UserPreferences userPreferences = application.getComponentOfType( UserPreferences.class );
		// Preferences come from the application's component registry here, whereas createView
		// takes them from the Gui5Application.
		application.showView( new ViewTicketsView( application, userPreferences ) );
	}
	
	
	@Override
	public Gui5Ref getName() {
		// Returns the view's REF, which ties this action to the view it opens.
		return ViewTicketsView.REF;
	}
	
	
	@Override
	public String getIcon( ActionString actionString ) {
		return ICON;
	}


	@Override
	public LocalizeableObject getCaption( Application application, ActionString actionString ) {
		return CAPTION;
	}

	
	@Override
	public Area getArea( Areas areas, ActionString actionString ) {
		// Always places the action in the product-management area, whatever areas and actionString
		// hold.
		return ProjectileAreas.getProductManagementArea();
	}

	
    @Override
    public Gui5EnabledView createView( Gui5Application application, Gui5Ref name ) {
        return new ViewTicketsView( application, application.getUserPreferences() );
    }
	
	
}
