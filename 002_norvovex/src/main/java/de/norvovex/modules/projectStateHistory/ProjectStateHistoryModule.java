/*
 * Defines the project state history module under a fixed name, built from the application and its
 * document-based config, with every behaviour inherited from the simple module base.
 */
package de.norvovex.modules.projectStateHistory;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.impl.SimpleModule;

public class ProjectStateHistoryModule extends SimpleModule {
    
    
    public static String MODULE_NAME = "ProjectStateHistory";
    
    
    public ProjectStateHistoryModule( Application application,
            DocumentBasedProjectStateHistoryConfig config ) {
        super( application, config );
    }

}
