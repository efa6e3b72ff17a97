package de.norvovex.modules.enterTravelsDialog;

import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.document.Document;

/**
 * Opens {@link EnterTravelDataView} or {@link EnterTravelDataView2} for data entry for one driver.
 */
public class EnterTravelDataSingleEmployeeViewStarter extends GeneralAction {

	
	
	/*=====================================================================
	 * Methods
	 *=====================================================================*/

	public void perform (Object source) {
		
		// Use the extended view only if it is configured and the GUI supports it:
		boolean extendView = false;
		// A missing module leaves extendView false, so the classic view opens.
		EnterTravelsDialog module = (EnterTravelsDialog)Server.getServer ().getModule ("EnterTravels");
		if (module != null) {
			// The cast assumes the module was built with a DocumentBasedEnterTravelsConfig;
			// another config type throws ClassCastException here.
			Document config = ((DocumentBasedEnterTravelsConfig)module.getConfig ()).getDocument ();
	  if (config.hasValue ("ExtendView")) {
	  	 // Both the ExtendView flag and gui4 support are required; either one false falls back to
	  	 // EnterTravelDataView.
	  	 extendView = (config.booleanValue ("ExtendView") && application.gui4 ());
	  }
		}
		
		if (extendView) {
		 application.showView (new EnterTravelDataView2 (application, true));
		} else {
		 application.showView (new EnterTravelDataView (application, true));
		}
	}
	
}
