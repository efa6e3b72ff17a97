package de.norvovex.pmkernel.util;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.FlatListConfiguration;

import java.util.Iterator;
import java.util.List;

/**
 * Ready-made configurations for flattening entity trees, and a readable form of flat lists.
 */
public class FlatListUtils {

    /**
     * Processes, projects and jobs, with the root; jobs inside their processes.
     */
    public static FlatListConfiguration createConfigurationFullProcessesAndJobs() {
        // Each call builds a new configuration, so a caller may change it without affecting
        // others.
        FlatListConfiguration config = new FlatListConfiguration();
        config.setIncludeRoot( true );
        config.addProcesses();
        config.addProjects();
        config.addJobs();
        config.setIncludeProjects( true );
        // Jobs are placed inside their processes instead of standing as entries of their own.
        config.setShowJobsInsideProcesses( true );
        return config;
    }

    /**
     * One line per entry: the entity's caption with its type, or the entry as text.
     */
    public static String debugFlatList( List flatList ) {
        StringBuilder result = new StringBuilder();
        // Entries need not be entities. Anything else is written through String.valueOf, so a null
        // entry prints as "null".
        for ( Iterator i = flatList.iterator(); i.hasNext(); ) {
            Object entry = i.next();
            // With true, the caption starts with the entity type.
            result.append( entry instanceof Entity ? ( (Entity) entry ).getCaption( true ) : String.valueOf( entry ) );
            result.append( "\n" );
        }
        return result.toString();
    }

}
