package de.norvovex.modules.invoiceBilling2;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.impl.SimpleModule;

/**
 * Module implementation.
 *
 */
public class InvoicingEnhancementsModule extends SimpleModule {

    /**
     * Public static field that is not final, so other code can reassign it.
     */
    public static String MODULE_NAME = "InvoicingEnhancements";


    /**
     * Constructor.
     *
     * @param application - for this module.
     * @param configuration - module configuration.
     */
    public InvoicingEnhancementsModule( Application application, DocumentBasedInvoicingEnhancementsConfig configuration ) {

        // The module is wired to the document-based configuration type, which the shown config
        // class implements.
        super( application, configuration );
    }
}
