package de.norvovex.modules.enterTravelsDialog;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.impl.SimpleModule;

/**
 * Module implementation for enter travels dialogs.
 */
public class EnterTravelsDialog extends SimpleModule {

	
	
	/*=====================================================================
	 * Methods
	 *=====================================================================*/

	/**
	 * Constructor.
	 * @param config The configuration.
	 */
	public EnterTravelsDialog (Application application, 
			DocumentBasedEnterTravelsConfig config) {
		// The config is expected to be the document-based type, because the view starters cast
		// getConfig() to it.
		super (application, config);
	}
	
}
