package de.norvovex.modules.enterTravelsDialog;

import com.cyteto.v20.application.GeneralAction;

/**
 * Opens {@link EnterTravelDataView} for data entry.
 */
public class EnterTravelDataLegacyStarter extends GeneralAction {

	
	
	/*=====================================================================
	 * Methods
	 *=====================================================================*/

	public void perform (Object source) {
		// Use the legacy version of the view:
		application.showView (new EnterTravelDataView (application, false));
	}
	
}
