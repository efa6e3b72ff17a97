package de.norvovex.modules.projectStateHistory;

import com.cyteto.v20.application.components.ModuleConfig;

/**
 * Configuration of the project state history module. Currently empty.
 */
public interface ProjectStateHistoryModuleConfig extends ModuleConfig {
    // empty
}
