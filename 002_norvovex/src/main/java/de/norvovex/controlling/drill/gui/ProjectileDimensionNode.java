/*
 * Provides the common base for the drill dimension nodes, which pass name, icon, caption, access
 * key and dimension straight to the framework node and share one kind of parameter view. That view
 * is built from the Dimension.rav definition the first time it is asked for.
 */
package de.norvovex.controlling.drill.gui;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.area.impl.AreaNode;
import com.cyteto.v20.controlling.drill.DrillDimension;
import com.cyteto.v20.controlling.drill.gui.AbstractDrillDimensionNode;
import com.cyteto.v20.gui.BasicView;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.LocalizedString;

import java.io.IOException;

public abstract class ProjectileDimensionNode extends AbstractDrillDimensionNode {
	
	
	private final static String RAV_FILE = "Dimension.rav";

	
	public ProjectileDimensionNode( Application application, AreaNode parent, String name, 
			String icon, LocalizedString caption, 
			AccessControlKey accessControlKey, DrillDimension dimension ) {
		
		super( application, parent, name, icon, caption, accessControlKey, dimension );
	}

	
	/**
	 * Create the parameter view on first use and return it.
	 */
	public View createParamView() {
		
		// Builds the view only when none exists yet, so repeat calls return the same instance.
		if ( paramView == null ) {
			paramView = new BasicView( application );
			try {
				RapidView rapidView = new RapidView( application, this, RAV_FILE );
				rapidView.install( paramView );
			} catch ( IOException ex ) {
				application.log( ex );
				// The IOException is logged, then rethrown as an unchecked exception because the
				// method declares none.
				throw new RuntimeException( "Cannot load view definition file '" + RAV_FILE + "'" );
			}
		}
		
		return paramView;
		
	}

	
	protected void beforeAction() {
				
	}

	
	protected void beforeChildAction() {
		
	}
	


}
