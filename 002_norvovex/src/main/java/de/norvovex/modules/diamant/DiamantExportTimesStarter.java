/*
 * Opens the Diamant time export page: perform builds a new DiamantExportTimes view for the
 * application and shows it.
 */
package de.norvovex.modules.diamant;

import com.cyteto.v20.application.GeneralAction;

/** Starter for the <tt>DiamantExportTimes</tt> page. */
public class DiamantExportTimesStarter extends GeneralAction {

	/** @see com.cyteto.v20.application.GeneralAction#perform(java.lang.Object) */
	@Override
	public void perform(Object source) {
		application.show(new DiamantExportTimes(application));
	}

}
