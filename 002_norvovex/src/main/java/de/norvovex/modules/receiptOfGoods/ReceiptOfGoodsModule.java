/*
 * Receipt-of-goods module that adds only a public name constant and a constructor to SimpleModule,
 * and requires the document-based configuration.
 */
package de.norvovex.modules.receiptOfGoods;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.impl.SimpleModule;

public class ReceiptOfGoodsModule extends SimpleModule {

	public static String MODULE_NAME = "ReceiptOfGoods";

	
	public ReceiptOfGoodsModule( Application application, DocumentBasedReceiptOfGoodsConfig config ) {
		super( application, config );
	}

}
