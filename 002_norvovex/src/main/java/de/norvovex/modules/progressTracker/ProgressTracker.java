/*
 * Declares a module under the name ProgressTracker that adds no behaviour of its own and hands the
 * application and its document-based config to SimpleModule.
 */
package de.norvovex.modules.progressTracker;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.impl.SimpleModule;

public class ProgressTracker extends SimpleModule {

    public final static String MODULE_NAME = "ProgressTracker";


    public ProgressTracker( Application application, DocumentBasedProgressTrackerConfig config ) {
        super( application, config );
    }

}
