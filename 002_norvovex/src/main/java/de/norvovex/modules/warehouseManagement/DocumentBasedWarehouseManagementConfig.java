/*
 * Reads the warehouse module's settings from a configuration document held by the inherited base
 * class. useDefaultBatch returns the UseDefaultBatch flag, and false when there is no document or
 * the field is missing or null.
 */
package de.norvovex.modules.warehouseManagement;

import com.cyteto.v20.application.components.impl.DefaultDocumentBasedModuleConfig;
import com.cyteto.v20.document.Document;

/**
 * Default implementation of a {@link WarehouseManagementModuleConfig}.
 * 
 */
public class DocumentBasedWarehouseManagementConfig extends DefaultDocumentBasedModuleConfig
										implements WarehouseManagementModuleConfig
{
	public DocumentBasedWarehouseManagementConfig( Document document )
	{
		super( document );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean useDefaultBatch()
	{
		boolean ret = false;
		if ( document != null )
		{
			if ( document.hasValue( "UseDefaultBatch" ) )
			{
				if ( !document.getValue( "UseDefaultBatch" ).isNull() )
				{
					ret = document.booleanValue( "UseDefaultBatch" );
				}
			}
		}
		return ret;
	}
}
