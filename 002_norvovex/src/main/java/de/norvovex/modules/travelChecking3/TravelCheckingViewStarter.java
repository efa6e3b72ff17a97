package de.norvovex.modules.travelChecking3;

import com.cyteto.v20.application.GeneralAction;

/**
 * Klicker, to use the TravelCheckingModule.
 * 
 */
public class TravelCheckingViewStarter extends GeneralAction
{
	/**
	 * Opens a TravelCheckView.
	 */
	public void perform( Object source )
	{
		// The view is built with the action's application and handed to it to show; nothing else
		// is done on perform.
		TravelCheckView view = new TravelCheckView( application );

		application.show( view );
	}
}
