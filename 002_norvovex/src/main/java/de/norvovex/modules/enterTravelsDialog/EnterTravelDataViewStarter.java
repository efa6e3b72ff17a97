package de.norvovex.modules.enterTravelsDialog;

import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.document.Document;

/**
 * Opens {@link EnterTravelDataView} or {@link EnterTravelDataView2} for data entry.
 */
public class EnterTravelDataViewStarter extends GeneralAction {

	
	
	/*=====================================================================
	 * Methods
	 *=====================================================================*/

	public void perform (Object source) {
		
		// Use the extended view only if it is configured and the GUI supports it:
		boolean extendView = false;

		// Same selection as the single-employee starter, but both views get false, so all drivers
		// are shown.
		EnterTravelsDialog module = (EnterTravelsDialog)Server.getServer ().getModule ("EnterTravels");
		if (module != null) {
			Document config = ((DocumentBasedEnterTravelsConfig)module.getConfig ()).getDocument ();
	  // Without an ExtendView entry the classic view is used.
	  if (config.hasValue ("ExtendView")) {
	  	 extendView = (config.booleanValue ("ExtendView") && application.gui4 ());
	  }
		}
				
		if (extendView) {
		 application.showView (new EnterTravelDataView2 (application, false));
		} else {
			application.showView (new EnterTravelDataView (application, false));
		}
	}
	
}
