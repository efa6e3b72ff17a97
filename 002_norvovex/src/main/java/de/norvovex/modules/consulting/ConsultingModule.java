/*
 * Registers the consulting module with the application and keeps its typed configuration, so
 * callers can read consulting settings without casting the inherited config.
 */
package de.norvovex.modules.consulting;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.impl.SimpleModule;

public class ConsultingModule extends SimpleModule {

    private DocumentBasedConsultingConfig config;

    public ConsultingModule(final Application application, final DocumentBasedConsultingConfig config) {
        super(application, config);
        this.config = config;
    }

    public DocumentBasedConsultingConfig getConsultingConfig() {
        return config;
    }

}
