/*
 * Marker interface that makes receipt-of-goods configurations a ModuleConfig without adding any
 * members.
 */
package de.norvovex.modules.receiptOfGoods;

import com.cyteto.v20.application.components.ModuleConfig;

public interface ReceiptOfGoodsModuleConfig extends ModuleConfig {

}
