/*
 * Module configuration for receipt of goods that is read from a Document and handed unchanged to
 * the inherited document-based configuration.
 */
package de.norvovex.modules.receiptOfGoods;

import com.cyteto.v20.application.components.impl.DefaultDocumentBasedModuleConfig;
import com.cyteto.v20.document.Document;

public class DocumentBasedReceiptOfGoodsConfig
	extends DefaultDocumentBasedModuleConfig
	implements ReceiptOfGoodsModuleConfig {
	
	public DocumentBasedReceiptOfGoodsConfig( Document module ) {
		super( module );
	}
	
}
