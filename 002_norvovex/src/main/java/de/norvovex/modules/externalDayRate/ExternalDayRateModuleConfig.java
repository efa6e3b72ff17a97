/*
 * Declares the default half-day and whole-day hour counts a day-rate configuration supplies.
 */
package de.norvovex.modules.externalDayRate;

import com.cyteto.v20.application.components.ModuleConfig;

public interface ExternalDayRateModuleConfig extends ModuleConfig {

	double getDefaultHalfDayHours();

	double getDefaultWholeDayHours();

}
