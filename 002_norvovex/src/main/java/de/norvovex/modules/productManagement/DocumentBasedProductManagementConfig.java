/*
 * Product-management module configuration with no logic of its own; the constructor only hands the
 * document to DefaultDocumentBasedModuleConfig.
 */
package de.norvovex.modules.productManagement;

import com.cyteto.v20.application.components.impl.DefaultDocumentBasedModuleConfig;
import com.cyteto.v20.document.Document;

public class DocumentBasedProductManagementConfig extends DefaultDocumentBasedModuleConfig
{

	
	
	public DocumentBasedProductManagementConfig( Document document )
	{
		super( document );
	}

	
	
}
