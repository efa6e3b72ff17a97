/*
 * Registers the credit note module with the application using its document-based configuration;
 * the module adds no behaviour of its own.
 */
package de.norvovex.modules.creditNote;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.impl.SimpleModule;

/**
 * Module for credit notes.
 *
 */
public class CreditNoteModule extends SimpleModule {

    public CreditNoteModule(final Application application, final DocumentBasedCreditNoteConfig config) {
        super(application, config);
    }

}
