package de.norvovex.modules.enterTravelsDialog;

import com.cyteto.v20.application.GeneralAction;

/**
 * Opens {@link EnterDriveDataView} for data entry for one driver.
 */
public class EnterDriveDataSingleEmployeeViewStarter extends GeneralAction {

	
	
	/*=====================================================================
	 * Methods
	 *=====================================================================*/

	public void perform (Object source) {
		// The true flag restricts data entry to a single driver; the plain starter passes false
		// for all drivers.
		application.showView (new EnterDriveDataView (application, true));
	}
	
}
