/*
 * Wraps the external day rate configuration in a SimpleModule bound to the given application.
 * MODULE_NAME is a public, non-final static holding the module's name.
 */
package de.norvovex.modules.externalDayRate;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.impl.SimpleModule;

/**
 * Class ExternalDayRateModule
 */
public class ExternalDayRateModule extends SimpleModule {

	public static String MODULE_NAME = "ExternalDayRate";

	/**
	 * @see com.cyteto.v20.application.components.impl.SimpleModule#SimpleModule(Application,
	 *      DocumentBasedModuleConfig)
	 */
	public ExternalDayRateModule( Application application, DocumentBasedExternalDayRateConfig config ) {

		super( application, config );

	}
}
