package de.norvovex.modules.invoiceBilling2;

import com.cyteto.v20.application.components.ModuleConfig;

/**
 Interface for Configuration for the InvoicingEnhancements module.
 
 */
public interface InvoicingEnhancementsModuleConfig extends ModuleConfig {

}
