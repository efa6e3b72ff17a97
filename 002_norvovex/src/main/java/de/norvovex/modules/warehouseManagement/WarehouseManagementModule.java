/*
 * Registers the warehouse management module with the application and holds fixed string values for
 * it. WarehouseManagementUtils checks MODULE_NAME with hasModule before it changes any
 * ChangeInStock record.
 */
package de.norvovex.modules.warehouseManagement;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.impl.SimpleModule;

/**
 * The WarehouseManagementModule.
 * 
 */
public class WarehouseManagementModule extends SimpleModule
{
	public static String MODULE_NAME = "WarehouseManagement";

	public static final String CHANGE_IN_STOCK = "change in stock";
	public static final String INVENTORY_BOOKING = "inventory booking";

	public static final String STATUS_OPEN = "open";
	public static final String STATUS_INCLUDED = "included";
	public static final String STATUS_CANCELLED = "cancelled";


	public WarehouseManagementModule( Application application, DocumentBasedWarehouseManagementConfig config )
	{
		super( application, config );
	}
}
