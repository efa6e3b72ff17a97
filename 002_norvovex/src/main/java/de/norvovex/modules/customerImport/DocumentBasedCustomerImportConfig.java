/*
 * Thin module configuration that hands its document to the base class; CustomerImport reads the
 * CustomDatastore key from it.
 */
package de.norvovex.modules.customerImport;

import com.cyteto.v20.application.components.impl.DefaultDocumentBasedModuleConfig;
import com.cyteto.v20.document.Document;

public class DocumentBasedCustomerImportConfig extends DefaultDocumentBasedModuleConfig 
{

	public DocumentBasedCustomerImportConfig(Document document)
	{
		super(document);
	}
	
	

}
