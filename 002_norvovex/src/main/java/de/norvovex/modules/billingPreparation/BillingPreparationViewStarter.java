/*
 * Opens the billing preparation selection form without a preselected project.
 */
package de.norvovex.modules.billingPreparation;

import com.cyteto.v20.application.GeneralAction;

public class BillingPreparationViewStarter extends GeneralAction
{
	
	public void perform (Object source)
	{
		application.show (new BillingPreparationSelect (application));
	}

}
