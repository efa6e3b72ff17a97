/*
 * Opens a new EnterDriveDataView for the current application each time the action is performed,
 * not limited to one driver.
 */
package de.norvovex.modules.enterTravelsDialog;

import com.cyteto.v20.application.GeneralAction;

/**
 * Opens {@link EnterDriveDataView} for data entry.
 */
public class EnterDriveDataViewStarter extends GeneralAction {

	
	
	/*=====================================================================
	 * Methods
	 *=====================================================================*/

	public void perform (Object source) {
		// Passes false where the single-employee starter passes true.
		application.showView (new EnterDriveDataView (application, false));
	}
	
}
