/*
 * Defines the project currency module under a fixed name, built from the application and its
 * document-based config, with no setup of its own.
 */
package de.norvovex.modules.projectCurrency;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.impl.SimpleModule;

public class ProjectCurrencyModule extends SimpleModule {
    
    
    public static String MODULE_NAME = "ProjectCurrency";
    
    
    public ProjectCurrencyModule( Application application,
            DocumentBasedProjectCurrencyConfig config ) {
        super( application, config );
    }

}
