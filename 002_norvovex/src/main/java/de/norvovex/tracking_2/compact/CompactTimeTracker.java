/*
 * Module wrapper that passes the application and a DocumentBasedCompactTimeTrackerConfig to
 * SimpleModule and adds no behaviour of its own.
 */
package de.norvovex.tracking_2.compact;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.impl.SimpleModule;

public class CompactTimeTracker extends SimpleModule {

    private static final long serialVersionUID = 1L;


    public CompactTimeTracker ( Application application, DocumentBasedCompactTimeTrackerConfig config ) {

        super(application, config);

    }


}
