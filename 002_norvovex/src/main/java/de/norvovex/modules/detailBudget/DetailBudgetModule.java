package de.norvovex.modules.detailBudget;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.impl.SimpleModule;

/**
 * Module for detail budgets.
 */
public class DetailBudgetModule extends SimpleModule {

	/**
	 * @param application
	 *          The application to which this module belongs
	 * @param config
	 *          The configuration for this module
	 */
	public DetailBudgetModule(Application application, DocumentBasedDetailBudgetConfig config) {
		// Only forwards the document-based config. All behaviour comes from SimpleModule.
		super(application, config);
	}

}
