package de.norvovex.modules.warehouseManagement;

import com.cyteto.v20.application.components.ModuleConfig;

/**
 * Configuration for the {@link WarehouseManagementModule}.
 * 
 */
public interface WarehouseManagementModuleConfig extends ModuleConfig
{
	/**
	 * Returns true, if the default batch should be used, false otherwise.
	 */
	boolean useDefaultBatch();

}
